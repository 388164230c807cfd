/*
 * Relative layout that forces its height to match its measured width.
 */
package com.ralvelix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // A second measure pass keeps the width spec but fixes the height to the width, so a first
        // pass of 300 by 500 becomes 300 by 300.
        if (height != width){
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        }
    }
}
