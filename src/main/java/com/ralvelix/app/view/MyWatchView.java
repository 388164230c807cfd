/*
 * Draws a gauge made of a wheel background at the top-left and a needle bitmap rotated by an angle
 * taken from speed. The speed is read from the first MyWatchView styled attribute when the view is
 * created, and setSpeed changes it later and redraws the view. When the parent leaves the size
 * open, the background bitmap's size decides the measured size.
 */
package com.ralvelix.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralvelix.app.R;

public class MyWatchView extends View {

    private Bitmap back;
    private Bitmap center;
    private Bitmap arrow;
    private Paint paint;
    private int mWidth;
    private int mHeight;
    //当前速度
    int speed=100;

    public MyWatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MyWatchView, defStyleAttr, 0);
        // Reads index 0 of the styleable with a default of 0, so a view without that attribute
        // starts at speed 0 rather than at the field's 100.
        speed=a.getInt(0,0);
        a.recycle();
        init();
    }

    public MyWatchView(Context context) {
        this(context, null);
    }

    public MyWatchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        center = BitmapFactory.decodeResource(getResources(), R.mipmap.home_camera_off);
        back = BitmapFactory.decodeResource(getResources(), R.mipmap.wheel_bg);
        arrow = BitmapFactory.decodeResource(getResources(), R.mipmap.wheel_pin);
        mWidth = back.getWidth();
        mHeight = back.getHeight();

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = widthSpecSize;
        int height = heightSpecSize;


        // For AT_MOST or UNSPECIFIED modes the view asks for the background bitmap's size plus
        // padding; an EXACTLY spec is used as given.
        if (widthSpecMode != MeasureSpec.EXACTLY) {
            width = back.getWidth() + getPaddingLeft() + getPaddingRight();
        }
        if (heightSpecMode != MeasureSpec.EXACTLY) {
            height = back.getHeight() + getPaddingTop() + getPaddingBottom();
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int mWidth = back.getWidth();
        int mHeight = back.getHeight();
        canvas.drawBitmap(back, 0, 0, paint);
        float startAngle=-135+25;
        // Each speed step turns the needle 25 degrees on from -110; for example, speed 0 gives
        // -110 degrees and speed 4 gives -10 degrees.
        float rotate = startAngle+speed*25;//旋转角度
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        // A rotated copy of the needle is made on each draw, with filtering turned on to smooth
        // its edges.
        Bitmap temp = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);

        // Moves the rotated needle along the angle. At rotate 0, sin is 0 and cos is 1, so x is
        // half the needle width and y is the background height minus a quarter of the needle width
        // minus the needle height.
        int x = arrow.getWidth() / 2 + (int) (arrow.getWidth() * Math.sin(rotate * Math.PI / 180));
        int y = (int) (mHeight - arrow.getWidth() / 4 - (arrow.getHeight() * Math.cos(rotate * Math.PI / 180)));
        canvas.drawBitmap(temp, x, y, null);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        invalidate();
    }
}
