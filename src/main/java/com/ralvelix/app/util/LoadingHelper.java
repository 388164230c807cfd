package com.ralvelix.app.util;

import android.app.Dialog;

/**
 * Keeps the loading dialog of a running task; release closes it.
 */
public class LoadingHelper {
    private Dialog dialog;

    public LoadingHelper(Dialog dialog) {
        this.dialog = dialog;
    }

    public void release() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
