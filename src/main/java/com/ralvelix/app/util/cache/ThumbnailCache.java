package com.ralvelix.app.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

/**
 * Decoded video thumbnails in memory, keyed by the video's device path, within an eighth of the
 * app's memory; the least recently used go first.
 */
public class ThumbnailCache {
    private final LruCache<String, Bitmap> cache;

    public ThumbnailCache(Context context) {
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Bitmap get(ImageView imageView, String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
