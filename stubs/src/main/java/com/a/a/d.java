/*
 * Replacement for the obfuscated toast helper library (not served), under the names the app
 * calls: d.a(Application) keeps the application, d.a(String) shows a short Toast. Callers run on
 * worker threads too, so the Toast is posted to the main looper unless already on it.
 */
package com.a.a;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class d {

    private static Application app;

    private d() {
    }

    public static void a(Application application) {
        app = application;
    }

    public static void a(final String message) {
        if (app == null) throw new IllegalStateException("d.a(Application) was not called");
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
