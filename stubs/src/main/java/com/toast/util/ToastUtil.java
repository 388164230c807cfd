/*
 * Replacement for the toast helper library (not served), under the names the app calls:
 * init(Application) keeps the application, show(String) shows a short Toast. Callers run on
 * worker threads too, so the Toast is posted to the main looper unless already on it.
 */
package com.toast.util;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtil {

    private static Application app;

    private ToastUtil() {
    }

    public static void init(Application application) {
        app = application;
    }

    public static void show(final String message) {
        if (app == null) throw new IllegalStateException("ToastUtil.init(Application) was not called");
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }
}
