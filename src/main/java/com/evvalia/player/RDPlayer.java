/*
 * Wraps a native media player, reached through the long handle in mJni, and connects it to Android
 * video and audio output. Public methods mostly forward to native calls that take that handle.
 * Video goes one of two ways. Software decoding sends YUV planes through onYUVCallback to the
 * VideoView's render thread. Hardware decoding feeds an H.264 MediaCodec through startMediaCodec,
 * decodeMediaCodec and renderMediaCodec, which draw onto a Surface made from the view's texture.
 * PCM audio goes through onAudioCallback to a single AudioTrack, guarded by mAudioLock. Integer
 * event flags are turned into calls on the four optional listener interfaces.
 */
package com.evvalia.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.evvalia.player.view.VideoView;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class RDPlayer {

    //------------------------------------------------------------------------

    private static final int PLAY_BEGAN                 =   0;
    private static final int PLAY_ENDED                 =   1;
    private static final int PLAY_BUFFER_BEGAN          =   5;
    private static final int PLAY_BUFFER_ENDED          =   6;

    /**
     * onPlayCallback checks for 0, 1, 4, 5 and 6, so any other flag value, 2 or 3 included,
     * reaches no listener method.
     */
    private static final int PLAYING                    =   4;

    /**
     * These reuse the values 0 to 2 that the play and stream flags also use; they don't clash
     * because each group goes to its own dispatcher method.
     */
    private static final int FILE_OPENED                =   0;
    private static final int FILE_OPEN_FAILED           =   1;
    private static final int FILE_CLOSED                =   2;

    private static final int STREAM_CAPTURE_ENDED       =   0;
    private static final int STREAM_CAPTURE_FAILED      =   1;
    private static final int STREAM_RECORD_BEGAN        =   2;
    private static final int STREAM_RECORD_ENDED        =   3;
    private static final int STREAM_RECORD_FAILED       =   4;

    //------------------------------------------------------------------------

    public static final int RDPLAYER_OPEN_FLAG_NOBUFFER             =   (1 << 0);
    public static final int RDPLAYER_OPEN_FLAG_TCP                  =   (1 << 1);
    public static final int RDPLAYER_OPEN_FLAG_NO_FIND_INFO         =   (1 << 2);

    /**
     * The open flags are single bits that can be ORed together; ALL is 1 | 2 | 4 = 7.
     */
    public static final int RDPLAYER_OPEN_FLAG_ALL                  =   (RDPLAYER_OPEN_FLAG_NOBUFFER | RDPLAYER_OPEN_FLAG_TCP | RDPLAYER_OPEN_FLAG_NO_FIND_INFO);

    /**
     * getDecodeType returns one of these, and startVideoViewRender checks it: SOFTWARE turns on
     * soft rendering, and any other value turns it off.
     */
    public static final int RDPLAYER_DECODE_SOFTWARE                =   0;
    public static final int RDPLAYER_DECODE_HARDWARE                =   1;

    //------------------------------------------------------------------------

    public static final String RDPLAYER_TAG_PIONEER                 =   "PIONEER";
    public static final String RDPLAYER_TAG_XPLORE                  =   "XPLORE";

    //------------------------------------------------------------------------

    static {
        // Runs once when the class initialises, so the native library is loaded before any native
        // method, initNative included, can be called.
        System.loadLibrary("Player");
    }

    //------------------------------------------------------------------------

    private long                    mJni                        =   0;

    /**
     * Set only by setVideoView. startMediaCodec reads it without a null check, so a hardware
     * decoder can start only after a view has been set.
     */
    private VideoView               mVideoView                  =   null;

    /**
     * Null whenever no hardware decoder is running; decodeMediaCodec and renderMediaCodec then
     * return -1, and stopMediaCodec and flushMediaCodec do nothing.
     */
    private MediaCodec              mMediaCodec                 =   null;
    /**
     * The decoder's last reported output format. getVideoWidth and getVideoHeight fall back to it,
     * and open resets it so a size from an earlier file is not reported.
     */
    private MediaFormat             mMediaFormat                =   null;

    /**
     * The Surfaces handed to native code (setVideoView) and to the decoder (startMediaCodec),
     * released when replaced or when the decoder stops.
     */
    private Surface                 mSurface                    =   null;
    private Surface                 mMediaCodecSurface          =   null;

    /**
     * Guards mAudioTrack and mVolume across setVolume, open, close and onAudioCallback, so a track
     * is never written to while it is being replaced or released.
     */
    private ReentrantLock           mAudioLock                  =   new ReentrantLock();

    /**
     * A volume of exactly 0.0 means no AudioTrack exists; createAudioTrack then builds none, and
     * onAudioCallback drops incoming samples.
     */
    private float                   mVolume                     =   1.0f;
    private AudioTrack              mAudioTrack                 =   null;

    /**
     * Each listener may be null, and each dispatcher returns early in that case, so events with no
     * listener are simply dropped.
     */
    private OnOpenFileCallback      mOnOpenFileCallback         =   null;
    private OnPlayCallback          mOnPlayCallback             =   null;
    private OnSubtitleCallback      mOnSubtitleCallback         =   null;
    private OnStreamCallback        mOnStreamCallback           =   null;

    public interface OnOpenFileCallback {
        void    onFileOpened(String url);
        void    onFileOpenFailed(String url);
        void    onFileClosed(String url);
    }

    public interface OnPlayCallback {
        void    onPlayBegan();
        void    onPlayEnded();
        void    onBufferBegan();
        void    onBufferEnded();
        void    onPlaying(double time, double duration);
    }

    public interface OnSubtitleCallback {
        void    onPlaySubtitle(String subtitle);
    }

    public interface OnStreamCallback {
        void    onCaptureSuccess(String url);
        void    onCaptureFailed(String url);
        void    onRecordBegan(String url);
        void    onRecordEnded(String url);
        void    onRecordFailed(String url);
    }

    //------------------------------------------------------------------------

    private native long     initNative(String tag);
    private native void     uninitNative(long jni);

    private native void     setSurfaceNative(long jni, Surface surface);

    private native void     updateVideoResolutionNative(long jni, int width, int height);

    /**
     * The int it returns is passed back unchanged by open.
     */
    private native int      openNative(long jni, String url, int flags);

    private native void     closeNative(long jni, boolean quit);

    private native void     playNative(long jni);

    private native void     pauseNative(long jni);

    private native void     seekNative(long jni, double time);

    private native boolean  isOpenFileNative(long jni);

    private native boolean  isPlayingNative(long jni);

    private native double   getCurrentTimeNative(long jni);

    private native double   getDurationNative(long jni);

    private native boolean  isRecordingNative(long jni);

    private native void     captureStreamNative(long jni, String path);

    private native void     recordStreamNative(long jni, String path, String format, double duration);

    private native void     recordStopNative(long jni);

    private native int      getVideoWidthNative(long jni);

    private native int      getVideoHeightNative(long jni);

    private native int      getDecodeTypeNative(long jni);

    private native void     setDecodeTypeNative(long jni, int type);

    private native void     setPacketCacheCountNative(long jni, int count);

    private native void     setVideoDropCountNative(long jni, int count);

    private native void     setVideoIntervalNative(long jni, long interval);

    private native void     setBufferTimesMaxNative(long jni, int times);

    private native void     setLiveNative(long jni, boolean live);

    private native void     setDenoiseNative(long jni, boolean denoise);

    //------------------------------------------------------------------------

    public RDPlayer(String tag) {
        // Every native call after this passes the handle returned here; the tag is handed to
        // native code as is.
        mJni = initNative(tag);
    }

    public RDPlayer() {
        // Passes a null tag to the native initialiser.
        this(null);
    }

    //------------------------------------------------------------------------

    public synchronized void setVideoView(VideoView view) {
        mVideoView = view;

        // The new Surface is given to native code before the old one is released, so native code
        // is never left holding a released Surface. A null view throws here.
        Surface surface = new Surface(mVideoView.getSurfaceTexture());
        setSurfaceNative(mJni, surface);
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = surface;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Frees the native player when the object is collected, then zeroes the handle.
        uninitNative(mJni);
        mJni = 0;
    }

    //------------------------------------------------------------------------

    private synchronized void startMediaCodec(int width, int height) {
        // If either dimension is unknown, both are replaced: for example 1280 x 0 becomes 1920 x
        // 1080.
        if (width == 0 || height == 0) {
            width = 1920;
            height = 1080;
        }

        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            String mediaMime = mediaFormat.getString(MediaFormat.KEY_MIME);

            // Any exception from here on, including a null mVideoView at the Surface creation,
            // lands in the catch block below.
            mMediaCodec = MediaCodec.createDecoderByType(mediaMime);
            if (mMediaCodec == null) {
                return;
            }

            // This Surface is separate from mSurface and is given only to the decoder, so decoded
            // frames render straight onto the view's texture.
            mMediaCodecSurface = new Surface(mVideoView.getSurfaceTexture());

            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
            mMediaCodec.configure(mediaFormat, mMediaCodecSurface, null, 0);

            mMediaCodec.start();

        } catch (Exception e) {
            e.printStackTrace();
            // A decoder that fails to configure or start is released and cleared with its
            // Surface, so decodeMediaCodec returns -1 and stopMediaCodec has nothing to stop.
            if (mMediaCodec != null) {
                mMediaCodec.release();
                mMediaCodec = null;
            }
            if (mMediaCodecSurface != null) {
                mMediaCodecSurface.release();
            }
        }
    }

    private void stopMediaCodec() {
        // Calling this with no decoder running is a no-op, so it can be called more than once.
        if (mMediaCodec == null) {
            return;
        }

        mMediaCodec.stop();
        mMediaCodec.release();
        mMediaCodec = null;
        if (mMediaCodecSurface != null) {
            mMediaCodecSurface.release();
        }
    }

    private int decodeMediaCodec(byte[] data, long pts) {
        if (mMediaCodec == null) {
            return -1;
        }

        int index = -1;

        try {
            // A zero timeout makes this non-blocking: if no input buffer is free it returns a
            // negative value, which goes back to the caller at once and leaves the data not
            // queued.
            index = mMediaCodec.dequeueInputBuffer(0);
            if (index < 0) {
                return index;
            }

            if (data != null) {
                // The whole array is copied into the buffer in one put, so data must fit within
                // the buffer's capacity.
                ByteBuffer byteBuffer = mMediaCodec.getInputBuffers()[index];
                byteBuffer.clear();
                byteBuffer.put(data, 0, data.length);
                mMediaCodec.queueInputBuffer(index, 0, data.length, pts, 0);
            } else {
                // no data: signal end of stream to the decoder
                mMediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure tears the decoder down, so later calls return -1. The index returned is
            // whatever was dequeued before the failure, so it may be non-negative.
            stopMediaCodec();
        }

        return index;
    }

    private long renderMediaCodec(boolean render) {
        if (mMediaCodec == null) {
            return  -1;
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Preset to -1 so that a failed call, or one that leaves the buffer info unfilled, reports
        // -1 instead of a timestamp.
        bufferInfo.presentationTimeUs = -1;

        try {
            int index = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);

            switch (index) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // A format change carries the decoder's real frame size; it is stored for
                    // getVideoWidth and getVideoHeight and passed on to native code.
                    mMediaFormat = mMediaCodec.getOutputFormat();
                    if (mMediaFormat != null) {
                        int _width = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                        int _height = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        updateVideoResolutionNative(mJni, _width, _height);
                    }
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    if (index >= 0) {
                        // A buffer is rendered to the codec's surface only when the render argument
                        // is true and it holds data; otherwise it is just returned to the codec.
                        mMediaCodec.releaseOutputBuffer(index, render && (bufferInfo.size != 0));
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // For a released output buffer this is that buffer's presentation time, in microseconds.
        return bufferInfo.presentationTimeUs;
    }

    private void flushMediaCodec() {
        if (mMediaCodec == null) {
            return;
        }

        try {
            // Drops all queued input and pending output, for example after a seek. A failure is
            // only logged, and the decoder is kept.
            mMediaCodec.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------------

    private synchronized void startVideoViewRender() {
        // Stops any running render thread first, so repeated calls never leave two threads drawing
        // to the view.
        stopVideoViewRender();

        if (mVideoView != null) {
            // Asks native code for the decode type. In hardware mode the view starts no render
            // thread, because MediaCodec draws to the Surface itself.
            if (getDecodeType() == RDPLAYER_DECODE_SOFTWARE) {
                mVideoView.setSoftRender(true);
                mVideoView.startRenderThread();
            } else {
                mVideoView.setSoftRender(false);
            }
        }
    }

    private synchronized void stopVideoViewRender() {
        if (mVideoView != null) {
            mVideoView.stopRenderThread();
        }
    }

    //------------------------------------------------------------------------

    private void lockAudio() {
        mAudioLock.lock();
    }

    private void unlockAudio() {
        mAudioLock.unlock();
    }

    private void createAudioTrack() {
        // Any existing track is released first, so calling this again on a new open replaces the
        // track instead of leaking it.
        destroyAudioTrack();

        // With volume at zero no track is made, and audio stays silent until setVolume raises the
        // volume.
        if (mVolume == 0.0f) {
            return;
        }

        // 32000 Hz mono 16-bit PCM is 32000 × 2 = 64000 bytes per second, and the native audio
        // passed to onAudioCallback must be in this format.
        int sampleRate = 32000;
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        // The track's buffer is the smallest size the platform allows for this format.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, minBufferSize, AudioTrack.MODE_STREAM);

        mAudioTrack.setStereoVolume(mVolume, mVolume);
        mAudioTrack.play();
    }

    private void destroyAudioTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    public float getVolume() {
        return mVolume;
    }

    public void setVolume(float volume) {
        lockAudio();

        try {
            mVolume = volume;

            // Muting releases the track entirely instead of setting its volume to zero.
            if (mVolume == 0.0f) {
                destroyAudioTrack();
            } else {
                // Raising the volume from zero creates a track on the spot, even if no file is
                // open.
                if (mAudioTrack != null) {
                    mAudioTrack.setStereoVolume(mVolume, mVolume);
                } else {
                    createAudioTrack();
                }
            }
        } finally {
            // Released also when the track fails to be made or started.
            unlockAudio();
        }
    }

    //------------------------------------------------------------------------

    public int open(String url, int flags) {
        // The renderer and audio track are set up before openNative, so frames or samples that
        // native code delivers while opening have somewhere to go.
        startVideoViewRender();

        lockAudio();
        try {
            createAudioTrack();
        } finally {
            unlockAudio();
        }

        // Cleared so width and height queries don't return the previous file's decoder size.
        mMediaFormat = null;

        return openNative(mJni, url, flags);
    }

    public void close() {
        close(false);
    }

    public void close(boolean quit) {
        // Native playback is closed first and output torn down after, so no callback writes to a
        // track or view that has already been stopped.
        closeNative(mJni, quit);

        stopVideoViewRender();

        lockAudio();
        try {
            destroyAudioTrack();
        } finally {
            unlockAudio();
        }
    }

    //------------------------------------------------------------------------

    public void play() {
        playNative(mJni);
    }

    public void pause() {
        pauseNative(mJni);
    }

    public void seek(double time) {
        seekNative(mJni, time);
    }

    //------------------------------------------------------------------------

    public boolean isOpenFile() {
        return isOpenFileNative(mJni);
    }

    public boolean isPlaying() {
        return isPlayingNative(mJni);
    }

    public double getCurrentTime() {
        return getCurrentTimeNative(mJni);
    }

    public double getDuration() {
        return getDurationNative(mJni);
    }

    //------------------------------------------------------------------------

    public boolean isRecording() {
        return isRecordingNative(mJni);
    }

    public void captureStream(String file) {
        captureStreamNative(mJni, file);
    }

    public void recordStream(String file, String format, double duration) {
        recordStreamNative(mJni, file, format, duration);
    }

    public void recordStop() {
        recordStopNative(mJni);
    }

    //------------------------------------------------------------------------

    public int getVideoWidth() {
        // A non-positive native width falls back to the size last reported by the hardware
        // decoder; if the decoder has reported none, the native value is returned as is.
        int width = getVideoWidthNative(mJni);

        if (width <= 0 && mMediaFormat != null) {
            width = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        }

        return  width;
    }

    public int getVideoHeight() {
        int height = getVideoHeightNative(mJni);

        if (height <= 0 && mMediaFormat != null) {
            height = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        }

        return height;
    }

    //------------------------------------------------------------------------

    public int getDecodeType() {
        return getDecodeTypeNative(mJni);
    }

    public void setDecodeType(int decodeType) {
        setDecodeTypeNative(mJni, decodeType);
    }

    //------------------------------------------------------------------------

    public void setPacketCacheCount(int count) {
        setPacketCacheCountNative(mJni, count);
    }

    public void setVideoDropCount(int count) {
        setVideoDropCountNative(mJni, count);
    }

    public void setVideoInterval(long interval) {
        setVideoIntervalNative(mJni, interval);
    }

    public void setBufferTimesMax(int times) {
        setBufferTimesMaxNative(mJni, times);
    }

    public void setLive(boolean live) {
        setLiveNative(mJni, live);
    }

    public void setDenoise(boolean denoise) {
        setDenoiseNative(mJni, denoise);
    }

    //------------------------------------------------------------------------

    public void setOnOpenFileCallback(OnOpenFileCallback callback) {
        mOnOpenFileCallback = callback;
    }

    public void setOnPlayCallback(OnPlayCallback callback) {
        mOnPlayCallback = callback;
    }

    public void setOnSubtitleCallback(OnSubtitleCallback callback) {
        mOnSubtitleCallback = callback;
    }

    public void setOnStreamCallback(OnStreamCallback callback) {
        mOnStreamCallback = callback;
    }

    //------------------------------------------------------------------------

    private void onFileOpenCallback(String url, int flag) {
        // Flags other than the three FILE_ codes are ignored.
        if (mOnOpenFileCallback == null) {
            return;
        }

        if (flag == FILE_OPENED) {
            mOnOpenFileCallback.onFileOpened(url);
        }
        else if (flag == FILE_OPEN_FAILED) {
            mOnOpenFileCallback.onFileOpenFailed(url);
        }
        else if (flag == FILE_CLOSED) {
            mOnOpenFileCallback.onFileClosed(url);
        }
    }

    /**
     * The time and duration arguments are passed on only for the PLAYING flag; every other flag
     * calls a method that takes no arguments.
     */
    private void onPlayCallback(int flag, double time, double duration) {
        if (mOnPlayCallback == null) {
            return;
        }

        if (flag == PLAY_BEGAN) {
            mOnPlayCallback.onPlayBegan();
        }
        else if (flag == PLAY_ENDED) {
            mOnPlayCallback.onPlayEnded();
        }
        else if (flag == PLAYING) {
            mOnPlayCallback.onPlaying(time, duration);
        }
        else if (flag == PLAY_BUFFER_BEGAN) {
            mOnPlayCallback.onBufferBegan();
        }
        else if (flag == PLAY_BUFFER_ENDED) {
            mOnPlayCallback.onBufferEnded();
        }
    }

    private void onSubtitleCallback(byte[] subtitleBytes) {
        // A null byte array is ignored instead of being passed on as an empty subtitle.
        if (mOnSubtitleCallback == null || subtitleBytes == null) {
            return;
        }

        try {
            // Decodes with the platform default charset, which is UTF-8 on Android. A listener
            // that throws is caught and logged here.
            String subtitle = new String(subtitleBytes);
            mOnSubtitleCallback.onPlaySubtitle(subtitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onStreamCallback(String url, int flag) {
        if (mOnStreamCallback == null) {
            return;
        }

        // Each STREAM_ code maps to exactly one listener method; any other flag is ignored. A
        // finished capture is reported as a success.
        if (flag == STREAM_CAPTURE_ENDED) {
            mOnStreamCallback.onCaptureSuccess(url);
        }
        else if (flag == STREAM_CAPTURE_FAILED) {
            mOnStreamCallback.onCaptureFailed(url);
        }
        else if (flag == STREAM_RECORD_BEGAN) {
            mOnStreamCallback.onRecordBegan(url);
        }
        else if (flag == STREAM_RECORD_ENDED) {
            mOnStreamCallback.onRecordEnded(url);
        }
        else if (flag == STREAM_RECORD_FAILED) {
            mOnStreamCallback.onRecordFailed(url);
        }
    }

    /**
     * Synchronized on the same monitor as setVideoView and the render start and stop methods, so a
     * frame is never handed to a view while the view is being changed.
     */
    private synchronized void onYUVCallback(byte[] yBytes, byte[] uBytes, byte[] vBytes, int width, int height) {
        if (mVideoView != null) {
            mVideoView.updateYUVData(yBytes, uBytes, vBytes, width, height);
        }
    }

    private void onAudioCallback(byte[] bytes) {
        // The lock is held for the whole write. A streaming AudioTrack write blocks until the data
        // is queued, so setVolume and close wait for it to finish.
        lockAudio();

        if (mAudioTrack != null && mVolume != 0.0f) {
            // Writes the entire array; the samples must be 16-bit mono PCM at 32000 Hz to match
            // the track.
            mAudioTrack.write(bytes, 0, bytes.length);
        }

        unlockAudio();
    }
    //------------------------------------------------------------------------

}
