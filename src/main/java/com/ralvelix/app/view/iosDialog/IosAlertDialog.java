/*
 * Builds a dialog around one inflated layout and fills it through chained setters. builder must
 * run first: every setter and show use the views and dialog it creates and throw
 * NullPointerException before it, while isShowing alone tolerates the missing dialog. Parts keep
 * the layout's own visibility until setGone hides them all.
 */
package com.ralvelix.app.view.iosDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvelix.app.R;

/**
 * iOS-style alert: a title, a message and up to three buttons (negative, middle, positive). Each
 * part shows only once it is set; a button runs its listener, then closes the dialog.
 */
public class IosAlertDialog {
    private final Context context;
    /**
     * Null until builder runs.
     */
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private Button btnNeg;
    private Button btnM;
    private Button btnPos;

    public IosAlertDialog(Context context) {
        this.context = context;
    }

    public IosAlertDialog builder() {
        // Inflated with no parent, so the layout root's own layout parameters are dropped and the
        // dialog's window sizes the view.
        View view = LayoutInflater.from(context).inflate(R.layout.view_alert_dialog, null);
        txtTitle = view.findViewById(R.id.txt_title);
        txtMsg = view.findViewById(R.id.txt_msg);
        btnNeg = view.findViewById(R.id.btn_neg);
        btnM = view.findViewById(R.id.btn_m);
        btnPos = view.findViewById(R.id.btn_pos);
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        return this;
    }

    /**
     * Hides every part, so only what is set afterwards shows.
     */
    public IosAlertDialog setGone() {
        txtTitle.setVisibility(View.GONE);
        txtMsg.setVisibility(View.GONE);
        btnNeg.setVisibility(View.GONE);
        btnM.setVisibility(View.GONE);
        btnPos.setVisibility(View.GONE);
        return this;
    }

    public IosAlertDialog setTitle(String title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public IosAlertDialog setMsg(String msg) {
        txtMsg.setText(msg);
        txtMsg.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * When false, neither the back key nor a touch outside closes the dialog; only a button or
     * dismiss does.
     */
    public IosAlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public IosAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        return button(btnPos, text, listener);
    }

    public IosAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        return button(btnNeg, text, listener);
    }

    public IosAlertDialog setMButton(String text, View.OnClickListener listener) {
        return button(btnM, text, listener);
    }

    /**
     * Shared by the three button setters; calling one again replaces its text and listener. A null
     * listener makes the button only close the dialog.
     */
    private IosAlertDialog button(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Dismissed after the listener runs, so a listener that throws leaves the dialog
                // open.
                dialog.dismiss();
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
