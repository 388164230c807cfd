/*
 * Draws YUV 4:2:0 frames through GLProgram on the GLSurfaceView render thread, scaled to keep the
 * video's aspect ratio. Other threads call updateWindow to set the frame size, which allocates the
 * three plane buffers and fits the quad to the screen. They then call updateYUV to copy each frame
 * into those planes and request a render. onDrawFrame uploads the planes as textures and draws
 * them. The plane buffers and the video size are shared between threads and changed only under the
 * renderer's own monitor, which onDrawFrame also takes.
 */
package com.evvalia.player.view;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer
{
    /**
     * Luma plane of width*height bytes; the two chroma planes are a quarter of that each. All
     * three stay null until updateWindow gets a positive size.
     */
    private ByteBuffer yPlaneBuffer;
    private ByteBuffer uPlaneBuffer;
    private ByteBuffer vPlaneBuffer ;
    private GLProgram prog = new GLProgram(0);
    private GLSurfaceView mTargetSurface;
    /**
     * Screen size used for the aspect fit; updateWindow fits the quad only while both values are
     * positive.
     */
    private int mScreenWidth, mScreenHeight;
    private int mVideoWidth, mVideoHeight;

    private static final String TAG = "GLFrameRenderer";

    public GLFrameRenderer(GLSurfaceView surface)
    {
        mTargetSurface = surface;

        // Both are 0 if the view has not been laid out yet.
        mScreenWidth = surface.getWidth();
        mScreenHeight = surface.getHeight();
    }

    public GLFrameRenderer(GLSurfaceView surface, int screenWidth, int screenHeight)
    {
        mTargetSurface = surface;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }
    
    public void create()
    {
    	Log.d(TAG, "GLFrameRenderer :: onSurfaceCreated");
        // The program is built only once, so repeated onSurfaceCreated calls keep the existing
        // one.
        if (!prog.isProgramBuilt()) {
            prog.buildProgram();
            Log.d(TAG, "GLFrameRenderer :: buildProgram done");
        }
    }
    
    public void change(int width, int height)
    {
    	Log.d(TAG, "GLFrameRenderer :: onSurfaceChanged");
        mScreenWidth = width;
        mScreenHeight = height;
        // Only the viewport follows the new size here; the quad is refit by updateScreenSize or
        // updateWindow.
        GLES20.glViewport(0, 0, width, height);
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        create();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        change(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        synchronized (this) 
        {
            // Nothing is drawn until updateWindow has allocated the planes; the chroma planes are
            // created together with the luma one.
            if(yPlaneBuffer != null){
                // put leaves each position after the written bytes, so the planes are rewound
                // before they are handed to buildTextures.
                yPlaneBuffer.position(0);
                uPlaneBuffer.position(0);
                vPlaneBuffer.position(0);
                
                prog.buildTextures(yPlaneBuffer, uPlaneBuffer, vPlaneBuffer, mVideoWidth, mVideoHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                prog.drawFrame();
            }
        }
    }

    /**
     * Refits the quad when the screen size changes, using the same three branches as updateWindow
     * but with the stored video size.
     */
    public void updateScreenSize(int screenWidth, int screenHeight) 
    {
        if (mScreenWidth != screenWidth || mScreenHeight != screenHeight) {
            synchronized (this) 
            {
                mScreenWidth = screenWidth;
                mScreenHeight = screenHeight;

                float videoRatio = 1.0f * mVideoHeight / mVideoWidth;
                float screenRatio = 1.0f * mScreenHeight / mScreenWidth;
                if (screenRatio == videoRatio) {
                    this.prog.createBuffers(GLProgram.squareVertices);
                } else if (screenRatio < videoRatio) {
                    float ratio = screenRatio / videoRatio;
                    this.prog.createBuffers(new float[] { -ratio, -1.0f, ratio, -1.0f, -ratio, 1.0f, ratio, 1.0f });
                } else {
                    float ratio = videoRatio / screenRatio;
                    this.prog.createBuffers(new float[] { -1.0f, -ratio, 1.0f, -ratio, -1.0f, ratio, 1.0f, ratio });
                }
            }
        }
    }

    public void updateWindow(int w, int h)
    {
        // An unchanged or non-positive size does nothing, so the existing planes and their
        // contents are kept.
        if (w != mVideoWidth || h != mVideoHeight) {
            if (w > 0 && h > 0) {
                if (mScreenWidth > 0 && mScreenHeight > 0) {
                    float videoRatio = 1.0f * h / w;
                    float screenRatio = 1.0f * mScreenHeight / mScreenWidth;
                    // Ratios are height over width. A 640x480 video (0.75) on a 1920x1080 screen
                    // (0.5625) takes the next branch with ratio 0.75, so the quad spans x from
                    // -0.75 to 0.75 at full height, leaving bars left and right.
                    if (screenRatio == videoRatio) {
                        this.prog.createBuffers(GLProgram.squareVertices);
                    } else if (screenRatio < videoRatio) {
                        float ratio = screenRatio / videoRatio;
                        this.prog.createBuffers(new float[] { -ratio, -1.0f, ratio, -1.0f, -ratio, 1.0f, ratio, 1.0f });
                    } else {
                        // A 1920x1080 video (0.5625) on a 1080x1920 screen (about 1.78) gives
                        // ratio about 0.32, a full-width quad from y -0.32 to 0.32.
                        float ratio = videoRatio / screenRatio;
                        this.prog.createBuffers(new float[] { -1.0f, -ratio, 1.0f, -ratio, -1.0f, ratio, 1.0f, ratio });
                    }
                }

                if (w != mVideoWidth || h != mVideoHeight) {

                    // A 640x480 frame gets 307200 luma bytes and 76800 for each chroma plane;
                    // integer division drops any remainder.
                    int yarraySize = w * h;
                    int uvsize = yarraySize/4;
                    // The size and the planes are swapped under the lock, so onDrawFrame never
                    // sees a mix of old and new sizes.
                    synchronized (this) {
                        mVideoWidth = w;
                        mVideoHeight = h;
                        yPlaneBuffer = ByteBuffer.allocate(yarraySize);
                        uPlaneBuffer = ByteBuffer.allocate(uvsize);
                        vPlaneBuffer = ByteBuffer.allocate(uvsize);
                    }
                }
            }
        }
    }

    /**
     * Each array must fit its plane, or put throws BufferOverflowException. clear resets position
     * and limit so every frame is written from the start. With RENDERMODE_WHEN_DIRTY, the
     * requestRender at the end is what gets the frame drawn.
     */
    public void updateYUV(byte[] yData, byte[] uData, byte[] vData)
    {
        synchronized (this) {
            if (yPlaneBuffer != null) {
                yPlaneBuffer.clear();
                yPlaneBuffer.put(yData, 0, yData.length);
            }
            if (uPlaneBuffer != null) {
                uPlaneBuffer.clear();
                uPlaneBuffer.put(uData, 0, uData.length);
            }
            if (vPlaneBuffer != null) {
                vPlaneBuffer.clear();
                vPlaneBuffer.put(vData, 0, vData.length);
            }
        }
        mTargetSurface.requestRender();
    }

    /**
     * Only logs the state value.
     */
    public void updateState(int state){
        Log.d(TAG, "updateState E = " + state);
        Log.d(TAG, "updateState X");
    }
    
    /**
     * Clears the bound framebuffer to opaque black; this needs a current GL context, as on the
     * render thread.
     */
    public void clearColor(){
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
    
    /**
     * Fills the planes with a black frame of the current video size: luma 0 and both chroma planes
     * 128, the neutral chroma value. Before updateWindow the size is 0, so the arrays are empty.
     */
    public void clearShowView() 
    {
    	int ySize = mVideoWidth * mVideoHeight;
    	byte[] yData = new byte[ySize];
    	int uvSize = ySize / 4;
    	byte[] uData = new byte[uvSize];
    	byte[] vData = new byte[uvSize];
        Arrays.fill(uData, (byte)0x80); // clean up u,v plane buffer with 128
        Arrays.fill(vData, (byte)0x80);
        updateYUV(yData, vData, uData);
    }
}
