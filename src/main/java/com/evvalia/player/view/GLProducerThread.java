/*
 * Runs a render loop on its own thread against an EGL window surface built on a SurfaceTexture,
 * with a caller-supplied GLRenderer doing the drawing. run sets up EGL, makes its context current
 * and calls init. It then draws and swaps while the shared render flag is true, and sleeps 1 ms
 * while it is false, until the thread is interrupted. After the loop it calls destroy and tears
 * EGL down, so init, drawFrame and destroy all run on this thread with the context current.
 * onSizeChanged, unlike these, runs on whatever thread calls it.
 */
package com.evvalia.player.view;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

@TargetApi(14)
public class GLProducerThread extends Thread {

    /**
     * EGL10 does not define these two constants, so they are declared here with their EGL values.
     */
    private static final int EGL_OPENGL_ES2_BIT = 0x0004;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private GL mGL;
    /**
     * Shared with other threads; rendering is paused or resumed with set, without a lock.
     */
    private AtomicBoolean mShouldRender;
    private SurfaceTexture mSurfaceTexture;
    private GLRenderer mRenderer;
    /**
     * Guards initGL and destroyGL so each does its work once per setup.
     */
    private boolean mHasInit = false;

    public interface GLRenderer {
        void init();
        void drawFrame();
        void onSizeChanged(int width, int height);
        void destroy();
    }

    public GLProducerThread(SurfaceTexture surfaceTexture, GLRenderer renderer) {
        mSurfaceTexture = surfaceTexture;
        mRenderer = renderer;
        mShouldRender = new AtomicBoolean(true);
    }

    /**
     * Returns the live flag rather than a copy, so callers can change it directly.
     */
    public AtomicBoolean getShouldRender() {
        return mShouldRender;
    }

    public void setShouldRender(boolean should) {
        mShouldRender.set(should);
    }

    private void initGL() {
        if(mHasInit) {
            return;
        }
        mHasInit = true;
        mEgl = (EGL10) EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if(mEglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetdisplay failed : " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
        // Receives the major and minor EGL version; only the call's success is checked.
        int[] version = new int[2];
        if(!mEgl.eglInitialize(mEglDisplay, version)) {
            throw new RuntimeException("eglInitialize failed : " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
        // Asks for 8 bits per RGBA channel, ES 2 rendering and window surfaces; the list ends with
        // EGL_NONE.
        int attributer[] = new int[] { 
                EGL10.EGL_BUFFER_SIZE, 32, 
                EGL10.EGL_RED_SIZE, 8, 
                EGL10.EGL_GREEN_SIZE, 8, 
                EGL10.EGL_BLUE_SIZE, 8, 
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,  
                EGL10.EGL_NONE };
        int[] configNum = new int[1];
        EGLConfig[] config = new EGLConfig[1];
        // At most one matching config is written into config[0].
        if(!mEgl.eglChooseConfig(mEglDisplay, attributer, config, 1, configNum)) {
            throw new RuntimeException("eglChooseConfig failed : " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
        // Client version 2 selects an OpenGL ES 2 context.
        int[] contextAttributes = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        mEglContext = mEgl.eglCreateContext(mEglDisplay, config[0], EGL10.EGL_NO_CONTEXT, contextAttributes);
        // On Android, EGL10 accepts a SurfaceTexture as the native window here.
        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, config[0], mSurfaceTexture, null);
        
        if(mEglSurface == EGL10.EGL_NO_SURFACE || mEglContext == EGL10.EGL_NO_CONTEXT) {
            if(mEgl.eglGetError() == EGL10.EGL_BAD_NATIVE_WINDOW) {
                throw new RuntimeException("eglCreateWindowSurface returned  EGL_BAD_NATIVE_WINDOW. ");
            } else {
                throw new RuntimeException("eglCreateWindowSurface failed : " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
            }
        }
        // Binds the context to this thread, so later GL calls for this surface must come from run.
        if(!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed : " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
        mGL = mEglContext.getGL();
    }

    private void destroyGL() {
        if(!mHasInit) {
            return;
        }
        mHasInit = false;
        // The context is unbound from this thread before it is destroyed, and the display
        // initialized in initGL is terminated after.
        mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        // Both return values are only logged.
        boolean content = mEgl.eglDestroyContext(mEglDisplay, mEglContext);
        boolean surface = mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
        Log.d("destroyGL", "contentRet = " + content + ", surfaceRet = " + surface);
        mEgl.eglTerminate(mEglDisplay);
        mEglDisplay = EGL10.EGL_NO_DISPLAY;
        mEglContext = EGL10.EGL_NO_CONTEXT;
        mEglSurface = EGL10.EGL_NO_SURFACE;
    }

    @Override
    public void run() {
        initGL();
        if(mRenderer != null) {
            mRenderer.init();
        }
        // The loop ends only through interruption.
        while(!this.isInterrupted()) {
            if(mShouldRender != null && mShouldRender.get()) {
                if(mRenderer != null) {
                    mRenderer.drawFrame();
                }
                // Posts the frame to the SurfaceTexture; the swap happens even when there is no
                // renderer.
                mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
            } else {
                try {
                    // The short sleep while paused keeps the loop from spinning.
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // sleep cleared the flag; set it again so the loop ends.
                    interrupt();
                }
            }
        }
        if(mRenderer != null) {
            // The renderer is torn down before destroyGL, while its context is still current.
            mRenderer.destroy();
        }
        destroyGL();
    }

    public void onSizeChanged(int width, int height) {
        if(mRenderer != null) {
            mRenderer.onSizeChanged(width, height);
        }
    }
}
