/*
 * Bottom-aligned dialog that shows one line of text and is not dismissed by touches outside it.
 */
package com.ralvelix.app.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvelix.app.R;

public class WaitDialog extends Dialog {

    private TextView waitText;

    public WaitDialog(Context context) {
        super(context, R.style.AlertDialogStyle);

        setCanceledOnTouchOutside(false);
        getWindow().setGravity(Gravity.BOTTOM);
        // The layout must be set before findViewById is called, or waitText would be null and
        // setText would fail.
        setContentView(R.layout.bottom_item_layout);
        waitText = findViewById(R.id.tv_item);
    }
    
    public void setText(CharSequence text) {
        waitText.setText(text);
    }

    public void setText(int resid) {
        waitText.setText(resid);
    }

}
