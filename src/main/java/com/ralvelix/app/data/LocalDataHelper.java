package com.ralvelix.app.data;

import android.content.Context;

import com.ralvelix.app.database.VideoFileStore;

/**
 * The app's local data about downloaded camera files.
 */
public class LocalDataHelper {
    private final Context context;

    public LocalDataHelper(Context context) {
        this.context = context;
    }

    /**
     * Forgets every stored photo and downloaded video.
     */
    public boolean clearAll() {
        return context != null && new VideoFileStore(context).deleteAll();
    }
}
