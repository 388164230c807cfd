package com.ralvelix.app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The main looper's handler, shared by the whole app, for work that must run on the UI thread.
 */
public class MainHandler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return handler;
    }

    public static boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    /**
     * Runs at once when already on the main thread, otherwise posts.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
