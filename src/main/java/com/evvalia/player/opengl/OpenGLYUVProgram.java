package com.evvalia.player.opengl;

import android.opengl.GLES20;

import com.evvalia.player.view.GLProgram;

import java.nio.ByteBuffer;

/**
 * Draws the latest YUV 4:2:0 frame (separate Y, U and V planes) into the current EGL surface,
 * scaled to fit the view with its aspect kept and black bars around it. All calls run on the render
 * thread that owns the context; the GL program is built on the first draw.
 */
public class OpenGLYUVProgram {

    private final GLProgram mProgram = new GLProgram(0);

    private byte[] mY;
    private byte[] mU;
    private byte[] mV;
    private int mWidth;
    private int mHeight;

    /**
     * The frame and view sizes the quad was last fitted for.
     */
    private int mFitWidth;
    private int mFitHeight;
    private int mFitViewWidth;
    private int mFitViewHeight;

    /**
     * Keeps the arrays, not copies; they are uploaded on the next draw.
     */
    public void updateYUV(byte[] y, byte[] u, byte[] v, int width, int height) {
        mY = y;
        mU = u;
        mV = v;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Clears the view to black and draws the frame on it. With no frame yet (null planes or a 0
     * size) only the clear is done. A view size of 0 or less (not laid out yet) keeps the current
     * viewport.
     */
    public void draw(int viewWidth, int viewHeight) {
        if (!mProgram.isProgramBuilt()) {
            mProgram.buildProgram();
        }
        boolean laidOut = viewWidth > 0 && viewHeight > 0;
        if (laidOut) {
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mY == null || mU == null || mV == null || mWidth <= 0 || mHeight <= 0) {
            return;
        }
        if (laidOut && (mWidth != mFitWidth || mHeight != mFitHeight
                || viewWidth != mFitViewWidth || viewHeight != mFitViewHeight)) {
            fit(viewWidth, viewHeight);
        }
        mProgram.buildTextures(ByteBuffer.wrap(mY), ByteBuffer.wrap(mU), ByteBuffer.wrap(mV), mWidth, mHeight);
        mProgram.drawFrame();
    }

    /**
     * Shrinks the quad on one axis so the frame keeps its aspect: 1920x1080 in a 1080x1080 view
     * keeps the full width and spans y to +-0.5625.
     */
    private void fit(int viewWidth, int viewHeight) {
        float frameRatio = 1.0f * mHeight / mWidth;
        float viewRatio = 1.0f * viewHeight / viewWidth;
        float x = 1.0f;
        float y = 1.0f;
        if (viewRatio < frameRatio) {
            x = viewRatio / frameRatio;
        } else {
            y = frameRatio / viewRatio;
        }
        mProgram.createBuffers(new float[] { -x, -y, x, -y, -x, y, x, y });
        mFitWidth = mWidth;
        mFitHeight = mHeight;
        mFitViewWidth = viewWidth;
        mFitViewHeight = viewHeight;
    }
}
