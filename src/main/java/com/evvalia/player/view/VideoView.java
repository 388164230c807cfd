/*
 * A TextureView that draws YUV frames on a dedicated render thread using EGLManager and
 * OpenGLYUVProgram. It registers itself as its own SurfaceTextureListener, forwards every callback
 * to an optional outer listener, and stops the render thread when the texture is destroyed. The
 * render thread keeps a weak reference to the view, sets up EGL once the texture is available,
 * then waits on a RenderManager monitor. Each updateYUVData or cancel wakes it to draw one frame
 * at the size from the view's last layout. stopRenderThread cancels and joins, so EGL is released
 * before it returns.
 */
package com.evvalia.player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.evvalia.player.opengl.EGLManager;
import com.evvalia.player.opengl.OpenGLYUVProgram;

import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
public class VideoView extends TextureView
    implements TextureView.SurfaceTextureListener{

    /**
     * At most one thread runs at a time: startRenderThread starts one only when none exists, and
     * stopRenderThread clears it after joining.
     */
    private RenderThread mRenderThread = null;

    /**
     * View size from the last layout, or -1 before any; the render thread passes it to draw.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    /**
     * When set, a size change restarts the render thread.
     */
    private boolean mSoftRender = false;

    private Surface mSurface = null;

    private SurfaceTextureListener mSurfaceTextureListener = null;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Calls the superclass because the override below only stores an outer listener.
        super.setSurfaceTextureListener(this);
    }

    public Surface getSurface() {
        // Built lazily from the current SurfaceTexture and cached until that texture is destroyed.
        // Null while the view has no texture.
        if (mSurface == null && isAvailable()) {
            mSurface = new Surface(getSurfaceTexture());
        }

        return mSurface;
    }

    // Keeps this view as the real listener and forwards the callbacks to the given one.
    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        mSurfaceTextureListener = listener;
    }

    public void setSoftRender(boolean softRender) {
        mSoftRender = softRender;
    }

    public void startRenderThread() {
        if (mRenderThread == null) {
            mRenderThread = new RenderThread(this);
            mRenderThread.start();
        }
    }

    public void stopRenderThread() {
        if (mRenderThread != null) {
            // cancel wakes the thread, and join waits until it has released EGL and exited.
            mRenderThread.cancel();
            try {
                mRenderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRenderThread = null;
        }
    }

    public void clear() {
    }

    public int getVideoViewWidth() {
        return mWidth;
    }

    public int getVideoViewHeight() {
        return mHeight;
    }

    /**
     * Ignored while no render thread runs. The arrays are kept by reference, so later writes to
     * them can show up in the frame that gets drawn.
     */
    public void updateYUVData(byte[] y, byte[] u, byte[] v, int width, int height) {
        if (mRenderThread != null) {
            mRenderThread.updateYUV(y, u, v, width, height);
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        // Bounds from 0,0 to 1080,607 give a 1080x607 view.
        mWidth = r - l;
        mHeight = b - t;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        stopRenderThread();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
            int height) {
        if (mSurfaceTextureListener != null) {
            mSurfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {

        // The new thread builds its own EGL setup on the current texture.
        if (mSoftRender) {
            stopRenderThread();
            startRenderThread();
        }

        if (mSurfaceTextureListener != null) {
            mSurfaceTextureListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Stopped first, so EGL is released before the texture and the Surface go away.
        stopRenderThread();
        if (mSurfaceTextureListener != null) {
            mSurfaceTextureListener.onSurfaceTextureDestroyed(surface);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        // With true, TextureView releases the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (mSurfaceTextureListener != null) {
            mSurfaceTextureListener.onSurfaceTextureUpdated(surface);
        }
    }

    private static class RenderManager {
        public RenderManager() {
        }

        /**
         * Setting the flag and notifying under the manager's monitor orders both with the flag
         * check that runImpl makes before wait.
         */
        public synchronized void exitRenderThread(RenderThread rt) {
            rt.mThreadExited = true;
            this.notifyAll();
        }
    }

    private static class RenderThread extends Thread {

        private final RenderManager mRenderManager = new RenderManager();

        private WeakReference<VideoView> mVideoViewRef = null;
        /**
         * Volatile because runImpl also reads it outside any lock.
         */
        private volatile boolean mThreadExited = false;
        private EGLManager mEGLManager = null;
        private OpenGLYUVProgram mYUVProgram = null;
        /**
         * The frame size and planes are guarded by this thread object's monitor.
         */
        private int mYUVWidth = 0;
        private int mYUVHeight = 0;

        private byte[] mYData = null;
        private byte[] mUData = null;
        private byte[] mVData = null;

        public RenderThread(VideoView videoView) {
            mVideoViewRef = new WeakReference<VideoView>(videoView);
        }

        /**
         * Stores the frame under the thread's own lock, then wakes the waiting loop under the
         * manager's lock; the two locks are taken one after the other.
         */
        public void updateYUV(byte[] y, byte[] u, byte[] v, int width, int height) {
            synchronized (this) {
                mYUVWidth = width;
                mYUVHeight = height;
                mYData = y;
                mUData = u;
                mVData = v;
            }

            synchronized (mRenderManager) {
                mRenderManager.notifyAll();
            }
        }

        public void cancel() {
            mRenderManager.exitRenderThread(this);
        }

        private void runImpl() throws InterruptedException {
            while (!mThreadExited) {
                // A weak reference, so the thread does not keep the view alive; once the view is
                // collected, the loop stops.
                final VideoView videoView = mVideoViewRef.get();
                if (videoView == null) {
                    break;
                }

                if (mEGLManager == null) {
                    // Polls every millisecond for the texture. If cancelled first, no EGL is
                    // created, and makeCurrent and swapBuffer are skipped.
                    while (!videoView.isAvailable() && !mThreadExited) {
                        sleep(1);
                    }

                    if (videoView.isAvailable()) {
                        mEGLManager = new EGLManager(videoView.getSurfaceTexture());
                        mEGLManager.createEGL();
                    }
                }

                if (mYUVProgram == null) {
                    mYUVProgram = new OpenGLYUVProgram();
                }

                // wait releases the lock. One frame is drawn per wake-up, whether from updateYUV
                // or cancel. The flag is checked under the lock cancel takes, so a cancel that
                // came before the wait is not missed.
                synchronized (mRenderManager) {
                    mRenderManager.notifyAll();
                    if (!mThreadExited) {
                        mRenderManager.wait();
                    }
                }

                // Drawing holds the frame lock, so updateYUV waits until the draw finishes, and a
                // frame cannot change mid-draw.
                synchronized (this) {
                    if (mEGLManager != null) {
                        mEGLManager.makeCurrent();
                    }
                    if (mYUVProgram != null) {
                        mYUVProgram.updateYUV(mYData, mUData, mVData, mYUVWidth, mYUVHeight);
                        mYUVProgram.draw(videoView.getVideoViewWidth(), videoView.getVideoViewHeight());
                    }
                    if (mEGLManager != null) {
                        mEGLManager.swapBuffer();
                    }
                }
            }
            if (mEGLManager != null) {
                try {
                    // An exception from the release is printed, so run's finally still marks the
                    // thread as exited.
                    mEGLManager.releaseEGL();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            try {
                runImpl();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Runs however runImpl ends, including a collected view or an interrupt, and wakes
                // any thread waiting on the manager.
                mRenderManager.exitRenderThread(this);
            }
        }
    }
}
