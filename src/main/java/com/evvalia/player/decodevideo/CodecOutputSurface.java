package com.evvalia.player.decodevideo;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Offscreen output for a video decoder: an EGL pbuffer of the output size, with a SurfaceTexture on
 * STextureRender's external texture. The decoder renders into getSurface(); awaitNewImage latches
 * that frame, drawImage draws it through the filter into the pbuffer and getRGBAData reads the
 * pixels back. Create, use and release it on one thread: its EGL context is current there.
 */
@SuppressLint("NewApi")
public class CodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * How long awaitNewImage waits for the decoder's frame before it gives up.
     */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private final int mWidth;
    private final int mHeight;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    private STextureRender mTextureRender;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private final ByteBuffer mPixelBuffer;

    private final Object mFrameSyncObject = new Object();
    private boolean mFrameAvailable;

    public CodecOutputSurface(int width, int height) {
        mWidth = width;
        mHeight = height;
        eglSetup();

        mTextureRender = new STextureRender(width, height);
        mTextureRender.surfaceCreated();
        // Frame callbacks come on the looper of this thread, or the main looper when it has none.
        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);

        mPixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    }

    /**
     * An ES 2 context and a width x height pbuffer, made current on this thread.
     */
    private void eglSetup() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed: " + eglError());
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: " + eglError());
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, attributes, 0, configs, 0, 1, configCount, 0) || configCount[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed: " + eglError());
        }
        int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + eglError());
        }
        int[] surfaceAttributes = { EGL14.EGL_WIDTH, mWidth, EGL14.EGL_HEIGHT, mHeight, EGL14.EGL_NONE };
        mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttributes, 0);
        if (mEGLSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed: " + eglError());
        }
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed: " + eglError());
        }
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Frees the GL objects, the EGL context and surface, and the decoder's Surface.
     */
    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            mTextureRender.destroy();
            GLES20.glDeleteTextures(1, new int[] { mTextureRender.getTextureId() }, 0);
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
        }
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        mSurface.release();
        mSurfaceTexture.release();
        mTextureRender = null;
        mSurface = null;
        mSurfaceTexture = null;
    }

    /**
     * Waits for the frame the decoder released with render set, then latches it into the texture.
     * Throws when none arrives in time.
     */
    public void awaitNewImage() {
        synchronized (mFrameSyncObject) {
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!mFrameAvailable) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    mFrameSyncObject.wait(wait);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            mFrameAvailable = false;
        }
        mSurfaceTexture.updateTexImage();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSyncObject) {
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }

    /**
     * Draws the latched frame through the filter into the pbuffer.
     */
    public void drawImage(boolean invert) {
        mTextureRender.drawFrame(mSurfaceTexture, invert);
    }

    /**
     * The drawn frame as width x height RGBA bytes, top row first. The buffer is reused by the next
     * call.
     */
    public ByteBuffer getRGBAData() {
        mPixelBuffer.rewind();
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
        mPixelBuffer.rewind();
        return mPixelBuffer;
    }

    public void initFilter() {
        mTextureRender.initFilter();
    }

    public void setBitmap(Bitmap bitmap) {
        mTextureRender.setBitmap(bitmap);
    }

    public void setMixPercent(float mix) {
        mTextureRender.setMixPercent(mix);
    }

    public void setRgb(int[] rgb) {
        mTextureRender.setRgb(rgb);
    }

    public void setColorMatrix(int filter) {
        mTextureRender.setColorMatrix(filter);
    }

    private static String eglError() {
        return GLUtils.getEGLErrorString(EGL14.eglGetError());
    }
}
