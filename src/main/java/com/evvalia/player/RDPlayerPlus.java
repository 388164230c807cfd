/*
 * Wraps a native player library loaded as "Player", keeping its handle in mJni and passing that
 * handle to every native method, so most public methods are thin forwards. Alongside the native
 * side it holds Java sinks for decoded media: a MediaCodec AVC decoder that renders into the
 * VideoView's surface, an AudioTrack for 32 kHz mono 16-bit PCM, and YUV planes handed to the
 * view. Private dispatchers turn integer status codes into calls on the registered listeners.
 * setVideoView must come before anything that uses the view's surface, and startPlay sets up
 * rendering and audio before starting native playback.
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

public class RDPlayerPlus {

    public static final String RDPLAYER_TAG_XPLORE 	        = "XPLORE";
    public static final int    RDPLAYER_OPEN_FLAG_NOBUFFER  = 0;
    public static final int    RDPLAYER_OPEN_FLAG_TCP	    = 1;

    /**
     * Status values matched by onFileOpenCallback; any other value is ignored there.
     */
    private static final int FILE_OPENED      = 0;
    private static final int FILE_OPEN_FAILED = 1;
    private static final int FILE_CLOSED      = 2;

    private static final int STREAM_CAPTURE_ENDED  = 0;
    private static final int STREAM_CAPTURE_FAILED = 1;
    private static final int STREAM_RECORD_BEGAN   = 2;
    private static final int STREAM_RECORD_ENDED   = 3;
    private static final int STREAM_RECORD_FAILED  = 4;

    /**
     * Status values matched by onPlayCallback; a status of 2 or 3 matches no branch and is
     * dropped.
     */
    private static final int PLAY_BEGAN        = 0;
    private static final int PLAY_ENDED        = 1;
    private static final int PLAYING           = 4;
    private static final int PLAY_BUFFER_BEGAN = 5;
    private static final int PLAY_BUFFER_ENDED = 6;

    /**
     * Handle returned by initNative and passed to each native call; finalize releases it and
     * resets it to 0.
     */
    private long mJni = 0;
    private VideoView   mVideoView   = null;
    private MediaCodec  mMediaCodec  = null;

    /**
     * Remembered so an AudioTrack created later by createAudioTrack starts at the last volume set.
     */
    private float       mVolume      = 1.0f;
    private AudioTrack  mAudioTrack  = null;

    static {
        // Runs once when the class loads, so the native methods are bound before any constructor
        // calls initNative.
        System.loadLibrary("Player");
    }
		
    public RDPlayerPlus() {
        this(null);
    }

    /**
     * The tag goes straight to the native side; the no-argument constructor passes null.
     */
    public RDPlayerPlus(String tag) {
        mJni = initNative(tag);
    }

    /**
     * videoView must be non-null because its surface is read here and handed to the native player.
     */
    public void setVideoView(VideoView videoView) {
        mVideoView = videoView;

        setSurfaceNative(mJni, mVideoView.getSurface());
    }

    /**
     * Frees the native handle when the object is collected; mJni is zeroed after release.
     */
    protected void finalize() throws Throwable {
        super.finalize();

        uninitNative(mJni);
        mJni = 0;
    }

    private void stopVideoViewRender() {
    }
    
    private void startVideoViewRender() {
        stopVideoViewRender();

        // The view's render thread is started only when the native side reports hardware decoding
        // as enabled.
        if (mVideoView != null && isHardwareDecodeEnable()) {
            mVideoView.startRenderThread();
        }
    }

    /**
     * Creates and starts an AVC decoder sized w by h that outputs to the view's surface, so
     * mVideoView must already be set. Any failure is caught and printed, and mMediaCodec may then
     * hold a decoder that was created but never configured or started.
     */
    private void startMediaCodec(int w, int h){
        try{
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);

            mMediaCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            if (null == mMediaCodec){
                return;
            }

            mMediaCodec.configure(format, mVideoView.getSurface(), null, 0);
            mMediaCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field lets renderMediaCodec and flushMediaCodec see that no decoder is active.
     */
    private void stopMediaCodec(){
        if (null == mMediaCodec){
            return;
        }

        mMediaCodec.stop();
        mMediaCodec.release();
        mMediaCodec = null;
    }

    /**
     * Queues one compressed frame without waiting (timeout 0). It returns the input buffer index
     * on success, the codec's negative status when no buffer is free, or -1 after an exception.
     * Passing null data queues an empty end-of-stream buffer instead.
     */
    private int decodeMediaCodec(byte[] data, long ts){
        int inputBufferIndex = -1;
        try {
            // A timeout of 0 makes this call non-blocking, so a busy codec yields a negative index
            // rather than stalling the caller.
            inputBufferIndex = mMediaCodec.dequeueInputBuffer(0);
            if (inputBufferIndex < 0){
                return inputBufferIndex;
            }

            if (data == null) {
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            else {
                ByteBuffer inputBuffer = mMediaCodec.getInputBuffers()[inputBufferIndex];
                inputBuffer.clear();
                // data must fit the input buffer's capacity; otherwise put throws and the
                // exception is caught below.
                inputBuffer.put(data, 0, data.length);
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, ts, 0);
            }
        } catch (Exception e) {
            // Not queued: the buffer goes back to the codec empty, and -1 reports the failure.
            e.printStackTrace();
            try {
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return -1;
        }

        return inputBufferIndex;
    }

    /**
     * Takes at most one decoded frame without waiting and returns its presentation time in
     * microseconds, or -1 when no frame was ready or the codec reported a buffer or format change.
     * For example, with render false a ready frame stamped 40000 is released undisplayed and 40000
     * is still returned.
     */
    private long renderMediaCodec(boolean render){
        if (null == mMediaCodec){
            return -1;
        }

        int outputBufferIndex = -1;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        try{
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            switch(outputBufferIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    break;

                default:
                    if (outputBufferIndex >= 0){
                        // The frame reaches the surface only when render is true and it holds
                        // data; otherwise the buffer is just given back to the codec.
                        mMediaCodec.releaseOutputBuffer(outputBufferIndex, (render && (bufferInfo.size != 0)));
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (outputBufferIndex < 0){
            return -1;
        }

        return bufferInfo.presentationTimeUs;
    }

    /**
     * Drops all queued input and pending output, leaving the decoder ready for new input;
     * exceptions are printed and ignored.
     */
    private void flushMediaCodec() {
        if (null == mMediaCodec){
            return;
        }

        try {
            mMediaCodec.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with destroyAudioTrack, setVolume and onAudioCallback so a PCM write never
     * reaches a track that is being released. Any existing track is destroyed first, so repeated
     * calls replace it instead of leaking it.
     */
    private synchronized void createAudioTrack() {
        destroyAudioTrack();

        int minBufferSize = AudioTrack.getMinBufferSize(32000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Stream mode with the minimum buffer size means PCM is written in chunks as it arrives;
        // the format must match the data given to onAudioCallback.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 32000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        mAudioTrack.setStereoVolume(mVolume, mVolume);
        mAudioTrack.play();
    }

    private synchronized void destroyAudioTrack() {
        if (null != mAudioTrack) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * The volume is stored even when no track exists, and applied to both channels.
     */
    private synchronized void setVolume(float volume) {
        mVolume = volume;
        if (null != mAudioTrack) {
            mAudioTrack.setStereoVolume(mVolume, mVolume);
        }
    }

    /**
     * The render thread and audio track are prepared before native playback starts, so the output
     * sinks are ready for the first frames. Returns the native start result unchanged.
     */
    public int startPlay(String fileName) {
        startVideoViewRender();
        createAudioTrack();

    	return startPlayNative(mJni, fileName);
    }

    /**
     * Native playback stops first, then the audio track is released.
     */
    public void stopPlay() {
    	stopPlayNative(mJni);

        stopVideoViewRender();
        destroyAudioTrack();
    }

    public void play() {
    	playNative(mJni);
    }
    
    public void pause() {
    	pauseNative(mJni);
    }
    
    public void seek(double dt) {
    	seekNative(mJni, dt);
    }

    public boolean isOpening() {
        return isOpeningNative(mJni);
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

    public boolean isRecording() {
        return isRecordingNative(mJni);
    }

    public void startRecord(String path, String fileName, double duration) {
    	startRecordNative(mJni, path, fileName, duration);
    }

    public void stopRecord() {
    	stopRecordNative(mJni);
    }

    public int getVideoWidth() {
        return getVideoWidthNative(mJni);
    }

    public int getVideoHeight() {
        return getVideoHeightNative(mJni);
    }

    public void setVideoInterval(long ms) {
        setVideoIntervalNative(mJni, ms);
    }

    public void setLive(boolean live) {
        setLiveNative(mJni, live);
    }

    public boolean isHardwareDecodeEnable() {
        return isHardwareDecodeEnableNative(mJni);
    }

    public void enableHardwareDecode(boolean enable) {
        enableHardwareDecodeNative(mJni, enable);
    }

    public void enableDecode(boolean enable) {
        enableDecodeNative(mJni, enable);
    }

    public void enableDisplayVideo(boolean enable) {
        enableDisplayVideoNative(mJni, enable);
    }

    public void enableDisplayAudio(boolean enable) {
        enableDisplayAudioNative(mJni, enable);
    }

    /**
     * Listener for open, open-failure and close events, each given the URL or file name.
     */
    public interface OnOpenFileCallback {
        void onFileOpened(String url);
        void onFileOpenFailed(String url);
        void onFileClosed(String url);
    }

    /**
     * Listener for playback state; only onPlaying receives the current time and duration.
     */
    public interface OnPlayCallback {
        void onPlayBegan();
        void onPlayEnded();
        void onPlaying(double currentTime, double duration);
        void onBufferBegan();
        void onBufferEnded();
    }

    /**
     * Listener receiving a time and size for each reported packet.
     */
    public interface OnPacketCallback {
        void onPacketCallback(int time, int size);
    }

    private OnOpenFileCallback mOnOpenFileCallback = null;
    private OnPlayCallback mOnPlayCallback = null;
    private OnPacketCallback mOnPacketCallback = null;

    public void setOnOpenFileCallback(OnOpenFileCallback cb) {
        mOnOpenFileCallback = cb;
    }

    public void setOnPlayCallback(OnPlayCallback cb) {
        mOnPlayCallback = cb;
    }

    public void setOnPacketCallback(OnPacketCallback cb) {
        mOnPacketCallback = cb;
    }

    /**
     * Maps a file status code to one listener method; it does nothing when no listener is set.
     */
    private void onFileOpenCallback(String filename, int status){
        if (null == mOnOpenFileCallback) {
            return;
        }

        if (FILE_OPENED == status) {
            mOnOpenFileCallback.onFileOpened(filename);
        } else if (FILE_OPEN_FAILED == status) {
            mOnOpenFileCallback.onFileOpenFailed(filename);
        } else if (FILE_CLOSED == status) {
            mOnOpenFileCallback.onFileClosed(filename);
        }
    }

    /**
     * currentTime and duration are forwarded only for the PLAYING status and ignored for the
     * others.
     */
    private void onPlayCallback(int status, double currentTime, double duration) {
        if (null == mOnPlayCallback) {
            return;
        }

        if (PLAY_BEGAN == status) {
            mOnPlayCallback.onPlayBegan();
        } else if (PLAY_ENDED == status) {
            mOnPlayCallback.onPlayEnded();
        } else if (PLAYING == status) {
            mOnPlayCallback.onPlaying(currentTime, duration);
        } else if (PLAY_BUFFER_BEGAN == status) {
            mOnPlayCallback.onBufferBegan();
        } else if (PLAY_BUFFER_ENDED == status) {
            mOnPlayCallback.onBufferEnded();
        }
    }

    private void onPacketCallback(int time, int size) {
        if (null == mOnPacketCallback) {
            return;
        }

        mOnPacketCallback.onPacketCallback(time, size);
    }

    /**
     * Passes the Y, U and V planes with the frame size to the view; frames are dropped when no
     * view is set.
     */
    private void onYUVCallback(byte[] yArray, byte[] uArray, byte[] vArray, int width, int height) {
        if (null != mVideoView) {
            mVideoView.updateYUVData(yArray, uArray, vArray, width, height);
        }
    }

    /**
     * Writes the whole PCM array; in stream mode the write blocks until the track has room, and it
     * holds this object's lock meanwhile.
     */
    private synchronized void onAudioCallback(byte[] pcmArray) {
        if (null != mAudioTrack) {
            mAudioTrack.write(pcmArray, 0, pcmArray.length);
        }
    }

    /**
     * Each native method below receives the handle from initNative as its first argument.
     */
    private native long initNative(String tag);
    private native void uninitNative(long jni);

    private native void setSurfaceNative(long jni, Surface surface);

    private native int startPlayNative(long jni, String url);
    private native void stopPlayNative(long jni);

    private native void playNative(long jni);
    private native void pauseNative(long jni);
    private native void seekNative(long jni, double dt);

    private native boolean isOpeningNative(long jni);
    private native boolean isPlayingNative(long jni);

    private native double getCurrentTimeNative(long jni);
    private native double getDurationNative(long jni);

    private native boolean isRecordingNative(long jni);
    private native void startRecordNative(long jni, String path, String filename, double duration);
    private native void stopRecordNative(long jni);

    private native int getVideoWidthNative(long jni);
    private native int getVideoHeightNative(long jni);

    private native void setVideoIntervalNative(long jni, long ms);

    private native void setLiveNative(long jni, boolean bLive);

    private native boolean isHardwareDecodeEnableNative(long jni);
    private native void enableHardwareDecodeNative(long jni, boolean enable);

    private native void enableDecodeNative(long jni, boolean enable);
    private native void enableDisplayVideoNative(long jni, boolean enable);
    private native void enableDisplayAudioNative(long jni, boolean enable);
}
