/*
 * Plays a single file through a native engine chosen by a tag at construction, using a long handle
 * that every native call takes. Native code calls back with PCM for an AudioTrack, YUV frames for
 * the VideoView, play and stream events for the listeners, and H.264 packets for a MediaCodec that
 * draws to a Surface over the view's texture. openFile builds the track from the native audio
 * parameters and closeFile releases it. The object's monitor guards the track. destroy zeroes the
 * handle so the finalizer frees the native instance only when destroy was never called.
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

/**
 * Native player bound to a tag given at construction. It has the same callback and MediaCodec
 * layout as A1SPlayer, plus open flags, key/value settings and a finalizer. The private
 * on*Callback and MediaCodec methods are called from native code (stopMediaCodec also from
 * destroy), so their names and signatures must stay as they are.
 */
public class FFPlayer {
    
    /**
     * Decode type values for setVideoDecodeType, sent unchanged to native code.
     */
    public  static final int		FFPLAYER_VIDEO_DECODE_TYPE_SOFTWARE	= 0;
    public  static final int		FFPLAYER_VIDEO_DECODE_TYPE_HARDWARE	= 1;
    
    /**
     * Bit flags for openFile that can be combined. Example: FFPLAYER_FLAGS_NOBUFFERS |
     * FFPLAYER_FLAGS_TCP is 0x03.
     */
    public static final int         FFPLAYER_FLAGS_NOBUFFERS            = 0x01;
    public static final int         FFPLAYER_FLAGS_TCP                  = 0x02;
    
    /**
     * Tags for the constructor, handed to initNative as given.
     */
    public static final String      FFPLAYER_TAG_DEFAULT                = "";
    public static final String      FFPLAYER_TAG_XPLORE                 = "XPLORE";
    
    /**
     * Event codes in the type argument of onPlayCallback. Each code triggers one listener method,
     * and anything outside 0x00 to 0x06 is ignored.
     */
    private static final int        FFPLAYER_PLAY_BEGAN                 = 0x00;        // 开始播放
    private static final int        FFPLAYER_PLAY_ENDED                 = 0x01;        // 播放结束
    private static final int        FFPLAYER_PLAY_CANCEL                = 0x02;        // 播放取消
    private static final int        FFPLAYER_PLAY_FAILED                = 0x03;        // 播放失败
    private static final int        FFPLAYER_PLAYING                    = 0x04;        // 正在播放
    private static final int        FFPLAYER_BUFFER_BEGAN               = 0x05;        // 开始缓冲
    private static final int        FFPLAYER_BUFFER_ENDED               = 0x06;        // 缓冲结束
    
    /**
     * Type codes for onStreamCallback. Other values reach no listener.
     */
    private static final int        FFPLAYER_STREAM_TYPE_CAPTURE        = 0x00;        // 抓图 
    private static final int        FFPLAYER_STREAM_TYPE_RECORD         = 0x01;        // 录制
    
    /**
     * Only onPlaying carries data, namely the current time and duration from the native event.
     */
    public interface OnPlayCallback {
        void onPlayBegan();
        void onPlayEnded();
        void onPlayCancel();
        void onPlayFailed();
        void onPlaying(double time, double duration);
        void onBufferBegan();
        void onBufferEnded();
    }
    
    /**
     * Only the record completion receives the time value from native code.
     */
    public interface OnStreamCallback {
        void onCaptureJpgFinish(String file);
        void onRecordVideoFinish(String file, int time);
    }
    
    public interface OnSubtitleCallback {
        void onSubtitleCallback(String content);
    }

    static {
        // Both player classes load the same library. A second load from the same class loader does
        // nothing.
        System.loadLibrary("Player");
    }
    
    /**
     * Frames are dropped while this is null, and both Surfaces are built from its texture.
     */
    private VideoView            mVideoView           = null;
    private OnPlayCallback       mOnPlayCallback      = null;
    private OnStreamCallback     mOnStreamCallback    = null;
    private OnSubtitleCallback   mOnSubtitleCallback  = null;
    /**
     * Handle from initNative, and 0 once destroy has run. finalize tests this value.
     */
    private long                 mJni                 = 0;
    /**
     * Exists only between initAudio and destroyAudio. All access to it goes through the object's
     * monitor, except the early null checks.
     */
    private AudioTrack           mAudioTrack          = null;
    /**
     * The remembered volume, applied to any track created later.
     */
    private float                mVolume              = 1.0f;

    // MediaCodec相关控制
    private MediaCodec           mMediaCodec		    = null;
    /**
     * Input buffers obtained after the codec starts, indexed by dequeued slot number.
     */
    private ByteBuffer[]         mMediaCodecInputBuffer = null;
    /**
     * The Surfaces handed to native code (setVideoView) and to the decoder (startMediaCodec),
     * each released when replaced, when the decoder stops, or at destroy.
     */
    private Surface              mSurface             = null;
    private Surface              mMediaCodecSurface   = null;

    public FFPlayer(String tag) {
        // The tag picks the native setup, and the returned handle is kept for all later calls.
        mJni = initNative(tag);
    }

    /**
     * The listener is read on every callback, so a new or null listener takes effect on the next
     * event.
     */
    public void setOnPlayCallback(OnPlayCallback callback) {
        this.mOnPlayCallback = callback;
    }
    
    public void setOnStreamCallback(OnStreamCallback callback) {
        this.mOnStreamCallback = callback;
    }
    
    public void setOnSubtitleCallback(OnSubtitleCallback callback) {
        this.mOnSubtitleCallback = callback;
    }
    
    // 软件解码的YUV数据的回调函数 
    private void onVideoCallback(byte[] y, byte[] u, byte[] v, int w, int h) {
        // Passes the three planes and their size on unchanged. Without a view the frame is lost.
        if (mVideoView != null) {
            mVideoView.updateYUVData(y, u, v, w, h);
        }
    }

    /**
     * Example: type 0x04 with current 3.0 and duration 90.0 calls onPlaying(3.0, 90.0). Other
     * types discard both numbers.
     */
    private void onPlayCallback(int type, double current, double duration) {
        if (mOnPlayCallback == null) return;
        if (type == FFPLAYER_PLAYING)           mOnPlayCallback.onPlaying(current, duration);
        else if (type == FFPLAYER_BUFFER_BEGAN) mOnPlayCallback.onBufferBegan();
        else if (type == FFPLAYER_BUFFER_ENDED) mOnPlayCallback.onBufferEnded();
        else if (type == FFPLAYER_PLAY_BEGAN)   mOnPlayCallback.onPlayBegan();
        else if (type == FFPLAYER_PLAY_ENDED)   mOnPlayCallback.onPlayEnded();
        else if (type == FFPLAYER_PLAY_CANCEL)  mOnPlayCallback.onPlayCancel();
        else if (type == FFPLAYER_PLAY_FAILED)  mOnPlayCallback.onPlayFailed();
    }
    
    /**
     * Example: type 0x01 with time 15 calls onRecordVideoFinish(file, 15), while type 0x00 passes
     * only file.
     */
    private void onStreamCallback(String file, int type, int time) {
        if (mOnStreamCallback == null) return;
        if (type == FFPLAYER_STREAM_TYPE_CAPTURE)      mOnStreamCallback.onCaptureJpgFinish(file);
        else if (type == FFPLAYER_STREAM_TYPE_RECORD)  mOnStreamCallback.onRecordVideoFinish(file, time);
    }
    
    private void onSubtitleCallback(String content) {
        if (mOnSubtitleCallback == null) return;
        mOnSubtitleCallback.onSubtitleCallback(content);
    }

    public void destroy() {
        // Native teardown comes first, then the Java-side track, decoder and view Surface are
        // released.
        uninitNative(mJni);
        // Native playback is over: a file left open keeps no track, decoder or Surface.
        destroyAudio();
        stopMediaCodec();
        if (mSurface != null) mSurface.release();
        // Zeroing the handle tells finalize that the native instance is already gone, so it is not
        // torn down a second time.
        mJni = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // Only the native instance is freed here, and only if destroy never ran. Java-side
        // resources depend on destroy.
        super.finalize();
        if (mJni != 0) {
            uninitNative(mJni);
        }
    }

    // 设置videoView，需要在使用前设置
    public void setVideoView(VideoView vv) {
        this.mVideoView = vv;
        // A new Surface wraps the texture on each call, and the one it replaces is released.
        // startMediaCodec needs mVideoView, so call this first.
        Surface surface = new Surface(vv.getSurfaceTexture());
        // Native code is given the new Surface before the old one is released, so the switch
        // happens while the old one is still valid.
        this.setSurfaceNative(mJni, surface);
        if (mSurface != null) mSurface.release();
        mSurface = surface;
    }

    public boolean isOpenFile() {
        return isOpenFileNative(mJni);
    }

    public int openFile(String file, int flags) {
        // flags is a mask of FFPLAYER_FLAGS values. A negative result is returned at once and no
        // track is built.
        int ret = openFileNative(mJni, file, flags);
        if (ret < 0) return ret;
        // No new track is made if one already exists, so a second openFile without closeFile keeps
        // the first track's format.
        initAudio(getAudioSampleRateNative(mJni), 
                  getAudioChannelsNative(mJni), 
                  getAudioFormatNative(mJni));
        return ret;
    }

    public int closeFile() {
        // The track goes first, so PCM that arrives while the native close runs is dropped.
        destroyAudio();
        return closeFileNative(mJni);
    }

    public void start() {
        startNative(mJni);
    }

    public void stop() {
        stopNative(mJni);
    }

    public boolean isPlaying() {
        return isPlayingNative(mJni);
    }

    public void play() {
        playNative(mJni);
    }

    public void pause() {
        pauseNative(mJni);
    }

    public double getCurrentTime() {
        return getCurrentTimeNative(mJni);
    }
    
    public double getDuration() {
        return getDurationNative(mJni);
    }

    public void seek(double time) {
        seekNative(mJni, time);
    }

    public void setVideoDecodeType(int type) {
        // Takes one of the FFPLAYER_VIDEO_DECODE_TYPE values, with no Java-side check.
        setVideoDecodeTypeNative(mJni, type);
    }
    
    public boolean isRecording() {
        return isRecordingNative(mJni);
    }
    
    public int captureStream(String path) {
        // The native result is returned unchanged, and no Java fields are touched.
        return captureStreamNative(mJni, path);
    }
    
    public int recordStream(String file, String path, double duration) {
        return recordStreamNative(mJni, file, path, duration);
    }
    
    public int stopRecordStream() {
        return stopRecordStreamNative(mJni);
    }
    
    public void setPacketCacheCount(int count) {
        // These tuning values are forwarded unvalidated; native code defines their meaning and
        // units.
        setPacketCacheCountNative(mJni, count);
    }
    
    public void setFrameCacheCount(int count) {
        setFrameCacheCountNative(mJni, count);
    }
    
    public void setVideoDropCount(int count) {
        setVideoDropCountNative(mJni, count);
    }
    
    public void setBufferTimesMax(int times) {
        setBufferTimesMaxNative(mJni, times);
    }
    
    public void setVideoInterval(int interval) {
        setVideoIntervalNative(mJni, interval);
    }
    
    // 通过key/value键值对的方式设置一些配置
    public void setValueForKey(String key, String value) {
        // Key and value go to native code as given. Which keys exist is decided there.
        setValueForKeyNative(mJni, key, value);
    }

    // 音频解码后的 pcm 数据回调函数
    private void onAudioCallback(byte[] buffer) {
        // PCM is dropped while there is no track. In stream mode, write blocks until the data is
        // queued; the lock keeps closeFile from releasing the track meanwhile.
        synchronized (this) {
            if (mAudioTrack != null) {
                mAudioTrack.write(buffer, 0, buffer.length);
            }
        }
    }

    public void setVolume(float volume) {
        // Stored even without a track so that initAudio can apply it later. Left and right always
        // get the same gain.
        mVolume = volume;
        synchronized (this) {
            if (mAudioTrack == null) return;
            mAudioTrack.setStereoVolume(mVolume, mVolume);
        }
    }
    
    /**
     * Creates a streaming music track with the platform's minimum buffer and starts it
     * immediately. Example: sample 22050, channel 2 and format 6 give a stereo 16-bit track.
     */
    private void initAudio(int sample, int channel, int format){
        // A track that already exists stays as it is. Non-positive sample rate or channel count
        // leaves no track.
        if (mAudioTrack != null) return;
        if (sample <= 0 || channel <= 0) return;
        synchronized (this) {
            // 声道
            int ch = AudioFormat.CHANNEL_OUT_STEREO;
            // Exactly one channel maps to mono; every other positive count maps to stereo.
            if (channel == 1) ch = AudioFormat.CHANNEL_OUT_MONO;
            // 采样精度
            int fm = AudioFormat.ENCODING_DEFAULT;
            // Formats 0 and 5 become 8-bit, and 1 and 6 become 16-bit. Any other value stays
            // ENCODING_DEFAULT.
            if (format == 0 || format == 5) fm = AudioFormat.ENCODING_PCM_8BIT;
            else if (format == 1 || format == 6) fm = AudioFormat.ENCODING_PCM_16BIT;
            // 创建播放器
            int size = AudioTrack.getMinBufferSize(sample, ch, fm);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                         sample, ch, fm, size, 
                                         AudioTrack.MODE_STREAM);
            mAudioTrack.setStereoVolume(mVolume, mVolume);
            // Playback starts before any data arrives, so writes from onAudioCallback play as soon
            // as they are queued.
            mAudioTrack.play();
        }
    }

    private void destroyAudio(){
        // Does nothing without a track, which keeps repeated closeFile or destroy calls harmless.
        // The track is stopped before it is released.
        if (mAudioTrack == null) return;
        synchronized (this){
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
    
    // 开启一个硬件解码器
    private void startMediaCodec(int w, int h){
        try {
            // Always H.264, at the width and height native code requests.
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
            mMediaCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            if (mMediaCodec == null) return;
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
            // Decodes straight to the view's surface. A null mVideoView throws here.
            mMediaCodecSurface = new Surface(mVideoView.getSurfaceTexture());
            mMediaCodec.configure(format, mMediaCodecSurface, null, 0);
            mMediaCodec.start();
            // 获得输入缓冲
            mMediaCodecInputBuffer = mMediaCodec.getInputBuffers();
        } catch (Exception e) {
            // Errors are printed, and the codec and its Surface are released and cleared, so
            // decodeMediaCodec then returns -1 as with no decoder.
            e.printStackTrace();
            if (mMediaCodec != null) mMediaCodec.release();
            mMediaCodec = null;
            if (mMediaCodecSurface != null) mMediaCodecSurface.release();
        }
    }
    
    // 停止硬件解码器
    private void stopMediaCodec() {
        // Without a decoder this returns at once, so destroy works even when hardware decoding was
        // never used.
        if (mMediaCodec == null) return;
        mMediaCodec.stop();
        mMediaCodec.release();
        mMediaCodec = null;
        mMediaCodecSurface.release();
    }
    
    // 开始解码
    private int decodeMediaCodec(byte[] data, long pts) {
        int index = -1;
        try {
            // A zero timeout means no waiting. A negative index tells the caller that no slot is
            // free yet.
            index = mMediaCodec.dequeueInputBuffer(0);
        } catch (Exception e) {
            e.printStackTrace();
            return index;
        }
        if (index < 0) return index;
        try {
            // When data is null, an empty buffer flagged END_OF_STREAM is queued so the decoder
            // flushes its last frames.
            if (data != null) {
                ByteBuffer buffer = mMediaCodecInputBuffer[index];
                buffer.clear();
                buffer.put(data, 0, data.length);
                // The decoder carries this pts through to the output's presentationTimeUs, which
                // renderMediaCodec returns.
                mMediaCodec.queueInputBuffer(index, 0, data.length, pts, 0);
            } else {
                mMediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        } catch (Exception e) {
            // Not queued (too large for the buffer, or a queue error): the buffer goes back to the
            // codec empty, and -1 reports the failure.
            e.printStackTrace();
            try {
                mMediaCodec.queueInputBuffer(index, 0, 0, 0, 0);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return -1;
        }
        // The slot index used is returned on success, and a negative value when no slot was free
        // or the packet was not queued.
        return index;
    }
    
    // 开始渲染
    private long renderMediaCodec(boolean render){
        // Without a decoder this gives -1, the same as when no output is ready.
        if (mMediaCodec == null) return -1;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = -1;
        try {
            // A single non-blocking poll that yields a buffer index or a negative status code.
            index = mMediaCodec.dequeueOutputBuffer(info, 0);
            // All cases share one block. INFO_ codes are negative, so they skip the release and
            // lead to -1.
            switch (index) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                default: {
                    if (index >= 0) {
                        // Each output buffer is handed back so the decoder keeps free slots. It is
                        // drawn only when render is true and it holds bytes.
                        mMediaCodec.releaseOutputBuffer(index, render && info.size != 0);
                    }
                } break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (index < 0) return -1;
        // Example: output from an input queued with pts 80000 returns 80000 here, drawn or not.
        return info.presentationTimeUs;
    }
    
    // 清空解码器缓冲
    private void flushMediaCodec() {
        if (mMediaCodec == null) return;
        // Discards queued input and pending output. Slot indices obtained before the flush are no
        // longer valid.
        mMediaCodec.flush();
    }

    // native 相关的函数
    private native long     initNative(String tag);
    private native void     uninitNative(long jni);

    private native void     setSurfaceNative(long jni, Surface surface);
    private native boolean  isOpenFileNative(long jni);
    private native int      openFileNative(long jni, String file, int type);
    private native int      closeFileNative(long jni);

    private native void     startNative(long jni);
    private native void     stopNative(long jni);
    private native boolean  isPlayingNative(long jni);
    private native void     playNative(long jni);
    private native void     pauseNative(long jni);

    private native double   getCurrentTimeNative(long jni);
    private native double   getDurationNative(long jni);
    private native void     seekNative(long jni, double time);
    private native void     setVideoDecodeTypeNative(long jni, int type);
    private native boolean  isRecordingNative(long jni);
    private native int      captureStreamNative(long jni, String path);
    private native int      recordStreamNative(long jni, String url, String path, double duration);
    private native int      stopRecordStreamNative(long jni);
    
    private native void     setPacketCacheCountNative(long jni, int count);
    private native void     setFrameCacheCountNative(long jni, int count);
    private native void     setVideoDropCountNative(long jni, int count);
    private native void     setBufferTimesMaxNative(long jni, int times);    
    private native void     setVideoIntervalNative(long jni, int interval);
    
    private native void     setValueForKeyNative(long jni, String key, String value);
    
    /**
     * Read right after a successful openFile to configure the AudioTrack.
     */
    private native int      getAudioSampleRateNative(long jni);
    private native int      getAudioChannelsNative(long jni);
    private native int      getAudioFormatNative(long jni);
}
