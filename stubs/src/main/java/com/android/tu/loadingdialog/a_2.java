/*
 * Replacement for the loading-dialog library (not served), under the obfuscated names the app
 * calls: a_2 is the dialog (a spinner beside a message), a_2.a_3 its builder:
 * a_3(context).a(message).a(cancelable).b(cancelOnTouchOutside).a() makes the dialog.
 */
package com.android.tu.loadingdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class a_2 extends Dialog {

    private a_2(Context context) {
        super(context);
    }

    public static class a_3 {

        private final Context context;
        private String message;
        private boolean cancelable = true;
        private boolean cancelOutside = true;

        public a_3(Context context) {
            this.context = context;
        }

        public a_3 a(String message) {
            this.message = message;
            return this;
        }

        public a_3 a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public a_3 b(boolean cancelOutside) {
            this.cancelOutside = cancelOutside;
            return this;
        }

        public a_2 a() {
            a_2 dialog = new a_2(context);
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout content = new LinearLayout(context);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(pad, pad, pad, pad);
            content.addView(new ProgressBar(context));
            TextView text = new TextView(context);
            text.setText(message);
            text.setPadding(pad, 0, 0, 0);
            content.addView(text);
            dialog.setContentView(content);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelOutside);
            return dialog;
        }
    }
}
