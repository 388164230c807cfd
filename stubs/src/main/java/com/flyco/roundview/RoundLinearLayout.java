/*
 * Replacement for FlycoRoundView's RoundLinearLayout (not served): a LinearLayout with the same
 * rounded background as RoundTextView (rv_backgroundColor, rv_cornerRadius).
 */
package com.flyco.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundLinearLayout extends LinearLayout {

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        RoundTextView.roundBackground(this, attrs);
    }
}
