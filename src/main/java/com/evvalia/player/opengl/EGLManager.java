package com.evvalia.player.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL display, OpenGL ES 2 context and window surface on a TextureView's SurfaceTexture. Every
 * call must come from the thread that called createEGL, because the context is current only there.
 */
public class EGLManager {

    /**
     * EGL10 lacks these, so they are declared with their standard EGL values.
     */
    private static final int EGL_OPENGL_ES2_BIT = 0x0004;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private final SurfaceTexture mSurfaceTexture;
    private EGL10 mEgl;
    private EGLDisplay mEglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;

    public EGLManager(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    /**
     * Creates the context and the window surface and makes them current. Throws on any EGL error.
     */
    public void createEGL() {
        mEgl = (EGL10) EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed: " + eglError());
        }
        int[] version = new int[2];
        if (!mEgl.eglInitialize(mEglDisplay, version)) {
            throw new RuntimeException("eglInitialize failed: " + eglError());
        }
        int[] attributes = new int[] {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        if (!mEgl.eglChooseConfig(mEglDisplay, attributes, configs, 1, configCount) || configCount[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed: " + eglError());
        }
        int[] contextAttributes = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        mEglContext = mEgl.eglCreateContext(mEglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, contextAttributes);
        if (mEglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + eglError());
        }
        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, configs[0], mSurfaceTexture, null);
        if (mEglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: " + eglError());
        }
        makeCurrent();
    }

    public void makeCurrent() {
        if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: " + eglError());
        }
    }

    /**
     * Posts the frame drawn since the last swap to the SurfaceTexture.
     */
    public void swapBuffer() {
        mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    /**
     * Detaches the context from this thread and destroys the surface and the context. The display
     * stays initialized, since other EGL users in the process share it.
     */
    public void releaseEGL() {
        if (mEgl == null) {
            return;
        }
        mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }
        if (mEglContext != EGL10.EGL_NO_CONTEXT) {
            mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = EGL10.EGL_NO_CONTEXT;
        }
    }

    private String eglError() {
        return GLUtils.getEGLErrorString(mEgl.eglGetError());
    }
}
