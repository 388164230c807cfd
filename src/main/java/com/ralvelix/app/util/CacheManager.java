package com.ralvelix.app.util;

import android.content.Context;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * The app's caches: Glide's images in memory and the cache folder.
 */
public class CacheManager {
    private static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * Runs on the main thread, as Glide's memory cache asks.
     */
    public void clearCache(Context context) {
        if (context == null) {
            return;
        }
        Glide.get(context).clearMemory();
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!FileUtils.deleteFile(file)) {
                    FileUtils.deleteRecursively(file);
                }
            }
        }
    }
}
