/*
 * A GLSurfaceView that shows YUV frames through a GLFrameRenderer on an OpenGL ES 2 context and
 * renders only when asked. Its public methods forward to the renderer. A frame appears after
 * updateWindow sets the size and updateYUV supplies the data and requests a render.
 * saveCurrentPicture redraws the current frame on the GL thread and reads it back as a bitmap.
 */
package com.evvalia.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GLFrameSurface extends GLSurfaceView {

    private static final String TAG = "GLFrameSurface";
    private GLFrameRenderer mRenderer = null;

    public GLFrameSurface(Context context) {
        this(context, null, 0);
    }

    public GLFrameSurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GLFrameSurface(Context context, AttributeSet attrs, int defStyle) {
        // GLSurfaceView has no constructor that takes a style, so defStyle goes unused.
        super(context, attrs);
        init();
    }

    private void init() {
        // GLSurfaceView needs the client version set before setRenderer, and accepts setRenderMode
        // only after it.
        setEGLContextClientVersion(2);
        // The renderer starts with a 1920x1080 screen size, which onSurfaceChanged or
        // updateScreenSize later replace.
        mRenderer = new GLFrameRenderer(this, 1920, 1080);
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setZOrderOnTop(false);
    }
    
    public void updateWindow(int w, int h)
    {
        if (mRenderer != null) {
            mRenderer.updateWindow(w, h);
        }
    }
    
    public void updateYUV(byte[] yData, byte[] uData, byte[] vData)
    {
        if (mRenderer != null) {
            mRenderer.updateYUV(yData, uData, vData);
        }
    }
    
    public void clearShowView() 
    {
        if (mRenderer != null) {
            mRenderer.clearShowView();
        }
    }

    public void clearColor(){
        if(mRenderer != null){
            mRenderer.clearColor();
        }
    }

    public void updateScreenSize(int w, int h)
    {
        if (mRenderer != null) {
            mRenderer.updateScreenSize(w, h);
        }
    }
    
    /**
     * The drawing cache holds no GL content, so the current frame is drawn again and read back on
     * the GL thread. Null when the GL thread does not answer within a second.
     */
    public Bitmap saveCurrentPicture() {
        // The one-element array lets the GL-thread Runnable hand its bitmap back to this thread.
        final Bitmap[] picture = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The size is read on the calling thread, and the pixel read covers this whole area.
        final int w = getWidth();
        final int h = getHeight();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    mRenderer.onDrawFrame(null);
                    // Four bytes per RGBA pixel, so 1920x1080 needs 8,294,400 bytes.
                    ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4)
                            .order(ByteOrder.nativeOrder());
                    GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                    Bitmap bottomUp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bottomUp.copyPixelsFromBuffer(pixels);
                    // GL rows start at the bottom.
                    Matrix flip = new Matrix();
                    flip.preScale(1.0f, -1.0f);
                    picture[0] = Bitmap.createBitmap(bottomUp, 0, 0, w, h, flip, false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Counted down in finally, so the caller stops waiting even if drawing or
                    // reading fails.
                    done.countDown();
                }
            }
        });
        try {
            // await gives up after one second, and picture[0] is then still null.
            done.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return picture[0];
    }
}
