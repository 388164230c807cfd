package com.joanzapata.pdfview.d;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns raw touches into drag, pinch and double-tap callbacks. Every event is consumed, since
 * onTouch always returns true.
 */
public class c implements View.OnTouchListener {

    public interface b_2 {

        void a(float dx, float dy);

        void b(float dx, float dy);

        void c(float dx, float dy);
    }

    public interface c_2 {

        void a(float factor, PointF pivot);
    }

    public interface a_2 {

        void d(float x, float y);

    }

    enum d {
        NONE, ZOOM, DRAG
    }

    private d a = d.NONE;
    /**
     * Last position of pointer 0. Each drag callback gets the movement since this point.
     */
    private float b, c_3;
    /**
     * Where the gesture started, kept for the tap test on release.
     */
    private float j, k;
    /**
     * Last position kept for the other finger. It becomes the drag origin when a pointer lifts.
     */
    private float d_3, e;
    /**
     * Pinch span at the previous step, the base of each zoom ratio.
     */
    private float f;
    private c_2 h;
    private b_2 g;
    /**
     * Time of the last single tap in ms. It is 0 after a double tap, so a third tap starts a new
     * pair.
     */
    private long l;
    private a_2 i;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction() keeps the pointer index bits, so POINTER_DOWN and POINTER_UP match pointer 0
        // and the _2_ cases match pointer 1.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                c(event);
                a = d.DRAG;
                j = event.getX();
                k = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                d_3 = event.getX(0);
                e = event.getY(0);
                c(event);
                a(event);
                a = d.ZOOM;
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                c(event);
                a(event);
                a = d.ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                switch(a) {
                    case ZOOM:
                        d_3 = event.getX(1);
                        e = event.getY(1);
                        // Ratio of the new span to the last one, e.g. 200 px to 220 px gives 1.1.
                        // f then moves on, so each factor is relative to the previous step.
                        b(event);
                        break;
                    case DRAG:
                        break;
                    default:
                        // With no gesture active, moves are ignored.
                        return true;
                }
                d(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue dragging from the position of the remaining pointer
                b = d_3;
                c_3 = e;
                a = d.DRAG;
                break;
            case MotionEvent.ACTION_POINTER_2_UP:
                a = d.DRAG;
                break;
            case MotionEvent.ACTION_UP:
                a = d.NONE;
                a();
                boolean tap = a(event, j, k, event.getX(), event.getY());
                if (tap) {
                    long time = System.currentTimeMillis();
                    // A second tap within 280 ms counts as a double tap
                    if (time - l < 280.0F) {
                        if (i != null) {
                            i.d(event.getX(), event.getY());
                        }
                        l = 0;
                    } else {
                        l = time;
                    }
                }
                break;
        }
        return true;
    }

    private void a() {
        g.c(b, c_3);
    }

    private void a(MotionEvent event) {
        f = e(event);
    }

    private void b(MotionEvent event) {
        float pinchSpan = e(event);
        if (h != null)
            h.a(pinchSpan / f,
                    new PointF(event.getX(0), event.getY(0)));
        f = pinchSpan;
    }

    private void c(MotionEvent event) {
        b = event.getX(0);
        c_3 = event.getY(0);
        g.a(b, c_3);
    }

    private void d(MotionEvent event) {
        float x = event.getX(0);
        float y = event.getY(0);

        if (g != null)
            g.b(x - b, y - c_3);

        b = x;
        c_3 = y;
    }

    // Distance between the first two pointers, 0 if fewer than two are down
    private float e(MotionEvent event) {
        if (event.getPointerCount() < 2)
            return 0;
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return PointF.length(x, y);
    }

    // A tap is a touch shorter than 500 ms that moved less than 5 pixels
    private boolean a(MotionEvent event, float ax, float ay, float bx, float by) {
        if (event == null) return false;
        boolean timeUnder = (event.getEventTime() - event.getDownTime()) < 500L;
        boolean distanceUnder = PointF.length(ax - bx, ay - by) < 5.0F;
        return timeUnder && distanceUnder;
    }

    public void setOnDragListener(b_2 dragListener) {
        this.g = dragListener;
    }

    public void setOnPinchListener(c_2 pinchListener) {
        this.h = pinchListener;
    }

    public void setOnDoubleTapListener(a_2 doubleTapListener) {
        this.i = doubleTapListener;
    }

}
