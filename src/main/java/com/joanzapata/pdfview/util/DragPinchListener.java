/*
 * Turns a view's raw touch events into drag, pinch and double-tap callbacks. onTouch keeps a state
 * (NONE, DRAG, ZOOM) that decides whether moves give drag deltas only or also pinch factors. lastX
 * and lastY carry pointer 0's last position between events so each drag call gets a delta, and
 * lastPinchSpan does the same for pinch ratios. A gesture starts the drag on down and ends it on
 * up, where a short, still touch also counts toward a double tap. A drag listener must be set
 * before touches arrive, since startDrag and endDrag call it with no null check.
 */
package com.joanzapata.pdfview.util;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class DragPinchListener implements View.OnTouchListener {

    public interface OnDragListener {

        void startDrag(float x, float y);

        void drag(float dx, float dy);

        void endDrag(float x, float y);
    }

    public interface OnPinchListener {

        void onPinch(float factor, PointF pivot);
    }

    public interface OnDoubleTapListener {

        void onDoubleTap(float x, float y);

    }

    /**
     * DRAG follows pointer 0; ZOOM also reports pinches; NONE drops moves until the next down.
     */
    enum State {
        NONE, ZOOM, DRAG
    }

    private State state = State.NONE;
    private float lastX, lastY;
    private float startX, startY;
    private float secondX, secondY;
    private float lastPinchSpan;
    private OnPinchListener onPinchListener;
    private OnDragListener onDragListener;
    private long lastTapTime;
    private OnDoubleTapListener onDoubleTapListener;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is not masked, so pointer-index bits stay in the value: ACTION_POINTER_DOWN
        // matches pointer index 0 going down and ACTION_POINTER_2_DOWN index 1.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                state = State.DRAG;
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Keeps pointer 0's position so ACTION_POINTER_UP can resume the drag there.
                secondX = event.getX(0);
                secondY = event.getY(0);
                // Drag and pinch restart from the current pointers, so the first move after a new
                // finger gives no jump.
                startDrag(event);
                startZoom(event);
                state = State.ZOOM;
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                startDrag(event);
                startZoom(event);
                state = State.ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                // In ZOOM the pinch is reported first, then the drag delta of pointer 0 like in
                // DRAG.
                switch(state) {
                    case ZOOM:
                        secondX = event.getX(1);
                        secondY = event.getY(1);
                        // Ratio of the new span to the last one, e.g. 200 px to 220 px gives 1.1.
                        // The span then moves on, so each factor is relative to the previous step.
                        zoom(event);
                        break;
                    case DRAG:
                        break;
                    default:
                        return true;
                }
                drag(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue dragging from the position of the remaining pointer
                lastX = secondX;
                lastY = secondY;
                state = State.DRAG;
                break;
            case MotionEvent.ACTION_POINTER_2_UP:
                state = State.DRAG;
                break;
            case MotionEvent.ACTION_UP:
                state = State.NONE;
                endDrag();
                // The tap distance runs from the ACTION_DOWN position to the up position, not from
                // lastX and lastY.
                if (isTap(event, startX, startY, event.getX(), event.getY())) {
                    long time = System.currentTimeMillis();
                    // A second tap within 280 ms counts as a double tap
                    if (time - lastTapTime < 280.0F) {
                        if (onDoubleTapListener != null) {
                            onDoubleTapListener.onDoubleTap(event.getX(), event.getY());
                        }
                        // Resetting to 0 makes a third quick tap start a new pair instead of a
                        // second double tap.
                        lastTapTime = 0;
                    } else {
                        lastTapTime = time;
                    }
                }
                break;
        }
        return true;
    }

    private void endDrag() {
        // Reports pointer 0's last tracked position, not the up event's own coordinates.
        onDragListener.endDrag(lastX, lastY);
    }

    private void startZoom(MotionEvent event) {
        lastPinchSpan = distance(event);
    }

    private void zoom(MotionEvent event) {
        float pinchSpan = distance(event);
        if (onPinchListener != null)
            onPinchListener.onPinch(pinchSpan / lastPinchSpan,
                    new PointF(event.getX(0), event.getY(0)));
        lastPinchSpan = pinchSpan;
    }

    private void startDrag(MotionEvent event) {
        lastX = event.getX(0);
        lastY = event.getY(0);
        onDragListener.startDrag(lastX, lastY);
    }

    private void drag(MotionEvent event) {
        float x = event.getX(0);
        float y = event.getY(0);

        // With no listener the delta is dropped but lastX and lastY still advance, so later deltas
        // stay relative to the latest move.
        if (onDragListener != null)
            onDragListener.drag(x - lastX, y - lastY);

        lastX = x;
        lastY = y;
    }

    // Distance between the first two pointers, 0 if fewer than two are down
    private float distance(MotionEvent event) {
        if (event.getPointerCount() < 2)
            return 0;
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return PointF.length(x, y);
    }

    // A tap is a touch shorter than 500 ms that moved less than 5 pixels
    private boolean isTap(MotionEvent event, float ax, float ay, float bx, float by) {
        if (event == null) return false;
        boolean timeUnder = (event.getEventTime() - event.getDownTime()) < 500L;
        boolean distanceUnder = PointF.length(ax - bx, ay - by) < 5.0F;
        return timeUnder && distanceUnder;
    }

    public void setOnDragListener(OnDragListener dragListener) {
        this.onDragListener = dragListener;
    }

    public void setOnPinchListener(OnPinchListener pinchListener) {
        this.onPinchListener = pinchListener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener doubleTapListener) {
        this.onDoubleTapListener = doubleTapListener;
    }

}
