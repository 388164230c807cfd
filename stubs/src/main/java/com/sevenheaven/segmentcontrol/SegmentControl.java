/*
 * Replacement for the SegmentControl widget library (not served): a row of segments labelled
 * from the layout attribute "texts" ("a|b|c", res/values/attrs.xml). One segment is selected
 * (filled); a click selects the clicked segment and tells the listener its index.
 * setSelectedIndex only selects.
 */
package com.sevenheaven.segmentcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvelix.app.R;

public class SegmentControl extends LinearLayout {

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    private static final int COLOR = 0xFF1E88E5;

    private OnSegmentControlClickListener listener;

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentControl);
        // Unlike the library widget, which also reads layout attributes for colors, corner radius
        // and sizes, this stub reads only texts and paints every segment in the fixed COLOR.
        String texts = a.getString(R.styleable.SegmentControl_texts);
        a.recycle();
        if (texts == null) return;
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (String text : texts.split("\\|")) {
            final int index = getChildCount();
            TextView segment = new TextView(context);
            segment.setText(text);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(0, pad, 0, pad);
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index);
                    if (listener != null) listener.onSegmentControlClick(index);
                }
            });
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setSelectedIndex(0);
    }

    public void setSelectedIndex(int index) {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            GradientDrawable background = new GradientDrawable();
            background.setStroke((int) density, COLOR);
            background.setColor(i == index ? COLOR : Color.TRANSPARENT);
            segment.setBackground(background);
            segment.setTextColor(i == index ? Color.WHITE : COLOR);
            segment.setSelected(i == index);
        }
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        this.listener = listener;
    }
}
