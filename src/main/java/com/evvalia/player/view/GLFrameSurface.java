package com.evvalia.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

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
        super(context, attrs);
        init();
    }

    private void init() {
        // Must come before setRenderer. GLProgram needs an OpenGL ES 2 context.
        setEGLContextClientVersion(2);
        // 1920x1080 is only the starting screen size. onSurfaceChanged replaces it with the real
        // one.
        mRenderer = new GLFrameRenderer(this, 1920, 1080);
        setRenderer(mRenderer);
        // Frames are drawn only when updateYUV calls requestRender.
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
    
    public Bitmap saveCurrentPicture() {
    	buildDrawingCache();
    	return getDrawingCache();
    }
}
