/*
 * Replacement for FlycoRoundView's RoundTextView (not served): a TextView whose background is a
 * rounded rectangle, from the layout attributes rv_backgroundColor and rv_cornerRadius
 * (res/values/attrs.xml).
 */
package com.flyco.roundview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralvelix.app.R;

public class RoundTextView extends TextView {

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        roundBackground(this, attrs);
    }

    /** Sets the rounded background when the layout gives a colour or a radius. */
    static void roundBackground(View view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.RoundView);
        if (a.hasValue(R.styleable.RoundView_rv_backgroundColor) || a.hasValue(R.styleable.RoundView_rv_cornerRadius)) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(a.getColor(R.styleable.RoundView_rv_backgroundColor, 0));
            background.setCornerRadius(a.getDimension(R.styleable.RoundView_rv_cornerRadius, 0));
            view.setBackground(background);
        }
        a.recycle();
    }
}
