/*
 * Plays media through a native engine reached by the long handle that the constructor gets and
 * every native call takes. Native code reports back through the private callbacks. Decoded PCM is
 * written to an AudioTrack, which openFiles builds from the native audio parameters and closeFiles
 * releases. Software-decoded YUV frames go to the VideoView, and status codes are passed on to the
 * registered listeners. For hardware decoding, native code drives an H.264 MediaCodec that draws
 * to a Surface over the view's texture, so setVideoView must come before it. The object's monitor
 * guards the track between the audio callback and open, close and volume changes.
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
 * Java side of a native player. Every public call forwards the handle in mJni to native code. The
 * private on*Callback and MediaCodec methods are called from native code (stopMediaCodec also from
 * destroy), so renaming them or changing their parameters breaks any lookup by name and signature.
 */
public class A1SPlayer {
    
    /**
     * Values for setVideoDecodeType. They are forwarded unchanged, and any other value is left for
     * native code to judge.
     */
    public  static final int		A1SPLAYER_VIDEO_DECODE_TYPE_SOFTWARE	= 0;
    public  static final int		A1SPLAYER_VIDEO_DECODE_TYPE_HARDWARE	= 1;
    
    /**
     * Codes that native code passes as the type argument of onPlayCallback. Each maps to exactly
     * one OnPlayCallback method, and a code outside 0 to 6 is ignored.
     */
    private static final int        A1SPLAYER_PLAY_BEGAN                    = 0;        // 播放开始 
    private static final int        A1SPLAYER_PLAY_ENDED                    = 1;        // 播放结束
    private static final int        A1SPLAYER_PLAY_CANCEL                   = 2;        // 播放被取消
    private static final int        A1SPLAYER_PLAY_FAILED                   = 3;        // 播放失败
    private static final int        A1SPLAYER_PLAYING                       = 4;        // 正在播放
    private static final int        A1SPLAYER_BUFFER_BEGAN                  = 5;        // 开始缓冲 
    private static final int        A1SPLAYER_BUFFER_ENDED                  = 6;        // 结束缓冲
    
    /**
     * Codes for the type argument of onStreamCallback: 0 reports a finished JPEG capture and 1 a
     * finished recording. Any other value is dropped.
     */
    private static final int        A1SPLAYER_STREAM_TYPE_CAPTURE           = 0;        
    private static final int        A1SPLAYER_STREAM_TYPE_RECORD            = 1;
    
    /**
     * Listener for play state. Only onPlaying receives values, namely the current time and
     * duration carried by the native event.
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
     * Listener for finished captures and recordings reported by native code. Only
     * onRecordVideoFinish gets the time argument.
     */
    public interface OnStreamCallback {
        void onCaptureJpgFinish(String file);
        void onRecordVideoFinish(String file, int time);
    }
    
    public interface OnSubtitleCallback {
        void onSubtitleCallback(String content);
    }

    static {
        // Runs once when the class is initialized, before any native method can link. If the
        // library cannot be found, an UnsatisfiedLinkError escapes and the class is unusable.
        System.loadLibrary("Player");
    }
    
    /**
     * The view receives YUV frames and supplies the texture for both Surfaces. It is null until
     * setVideoView, and until then frames are dropped.
     */
    private VideoView            mVideoView           = null;
    private OnPlayCallback       mOnPlayCallback      = null;
    private OnStreamCallback     mOnStreamCallback    = null;
    private OnSubtitleCallback   mOnSubtitleCallback  = null;
    /**
     * Opaque handle from initNative, passed as the first argument of every native call.
     */
    private long                 mJni                 = 0;
    /**
     * Set by a successful initAudio and set back to null by destroyAudio. While it is null, PCM is
     * dropped and volume changes are only stored.
     */
    private AudioTrack           mAudioTrack          = null;
    /**
     * Last volume requested, with a default of 1.0. It is kept so that a track created later
     * starts at this gain.
     */
    private float                mVolume              = 1.0f;

    // MediaCodec相关控制
    private MediaCodec           mMediaCodec		    = null;
    /**
     * Fetched once after the decoder starts. decodeMediaCodec indexes it with the slot number
     * returned by dequeueInputBuffer.
     */
    private ByteBuffer[]         mMediaCodecInputBuffer = null;
    /**
     * The Surfaces handed to native code (setVideoView) and to the decoder (startMediaCodec),
     * each released when replaced, when the decoder stops, or at destroy.
     */
    private Surface              mSurface             = null;
    private Surface              mMediaCodecSurface   = null;

    public A1SPlayer() {
        // The native instance exists from construction on, so native setters may be called before
        // any file is opened.
        mJni = initNative();
    }

    /**
     * Each callback reads the listener field at the moment it fires. Replacing a listener takes
     * effect on the next event, and setting null silences that group.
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
        // Arrays and size are passed through as received. Frames that arrive before a view is set
        // are discarded.
        if (mVideoView != null) {
            mVideoView.updateYUVData(y, u, v, w, h);
        }
    }

    /**
     * Example: type 4 with current 12.5 and duration 60.0 calls onPlaying(12.5, 60.0). For every
     * other type, current and duration are ignored.
     */
    private void onPlayCallback(int type, double current, double duration) {
        if (mOnPlayCallback == null) return;
        if (type == A1SPLAYER_PLAYING)           mOnPlayCallback.onPlaying(current, duration);
        else if (type == A1SPLAYER_BUFFER_BEGAN) mOnPlayCallback.onBufferBegan();
        else if (type == A1SPLAYER_BUFFER_ENDED) mOnPlayCallback.onBufferEnded();
        else if (type == A1SPLAYER_PLAY_BEGAN)   mOnPlayCallback.onPlayBegan();
        else if (type == A1SPLAYER_PLAY_ENDED)   mOnPlayCallback.onPlayEnded();
        else if (type == A1SPLAYER_PLAY_CANCEL)  mOnPlayCallback.onPlayCancel();
        else if (type == A1SPLAYER_PLAY_FAILED)  mOnPlayCallback.onPlayFailed();
    }
    
    /**
     * Example: type 1 with time 30 calls onRecordVideoFinish(file, 30), while type 0 passes only
     * file.
     */
    private void onStreamCallback(String file, int type, int time) {
        if (mOnStreamCallback == null) return;
        if (type == A1SPLAYER_STREAM_TYPE_CAPTURE)      mOnStreamCallback.onCaptureJpgFinish(file);
        else if (type == A1SPLAYER_STREAM_TYPE_RECORD)  mOnStreamCallback.onRecordVideoFinish(file, time);
    }
    
    private void onSubtitleCallback(String content) {
        if (mOnSubtitleCallback == null) return;
        mOnSubtitleCallback.onSubtitleCallback(content);
    }

    public void destroy() {
        // Tears down the native instance first. Java-side audio, the decoder and the view Surface
        // are released afterwards.
        uninitNative(mJni);
        // Native playback is over: a file left open keeps no track, decoder or Surface.
        destroyAudio();
        stopMediaCodec();
        // This Surface wraps the view's texture and was handed to native code in setVideoView.
        if (mSurface != null) mSurface.release();
    }

    // 设置videoView，需要在使用前设置
    public void setVideoView(VideoView vv) {
        this.mVideoView = vv;
        // Wraps the view's texture in a new Surface on each call and releases the one it replaces.
        // startMediaCodec renders to the same view, so this must run first.
        Surface surface = new Surface(vv.getSurfaceTexture());
        // The new Surface is handed to native code before the old one is released, so native code
        // has already switched away when the old Surface becomes invalid.
        this.setSurfaceNative(mJni, surface);
        if (mSurface != null) mSurface.release();
        mSurface = surface;
    }

    public boolean isOpenFiles() {
        return isOpenFilesNative(mJni);
    }

    public int openFiles(String files[]) {
        // A negative native result is returned unchanged and no track is built.
        int ret = openFilesNative(mJni, files);
        if (ret < 0) return ret;
        // initAudio returns at once if a track exists, so opening again without closeFiles keeps
        // the earlier track and its format. Example: 44100 Hz, 2 channels and format 1 give a
        // stereo 16-bit track.
        initAudio(getAudioSampleRateNative(mJni), 
                  getAudioChannelsNative(mJni), 
                  getAudioFormatNative(mJni));
        return ret;
    }
    
    public int openFiles(String files[], double times[]) {
        // Same flow as openFiles(String[]), but native code also receives one duration per file.
        // The two arrays are passed as they are, with no length check in Java.
        int ret = openFilesWithDurationsNative(mJni, files, times);
        if (ret < 0) return ret;
        initAudio(getAudioSampleRateNative(mJni), 
                  getAudioChannelsNative(mJni), 
                  getAudioFormatNative(mJni));
        return ret;
    }
    
    public int closeFiles() {
        // The track is released before the native close, so PCM delivered during the close finds
        // no track and is dropped.
        destroyAudio();
        return closeFilesNative(mJni);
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
        // Expects one of the VIDEO_DECODE_TYPE values above; Java passes the value on without
        // checking it.
        setVideoDecodeTypeNative(mJni, type);
    }

    public void setSwitchDelay(long time) {
        setSwitchDelayNative(mJni, time);
    }
    
    public boolean isRecording() {
        return isRecordingNative(mJni);
    }
    
    public int captureStream(String path) {
        // Returns the native result code directly. Java state is not touched by capture or record
        // calls.
        return captureStreamNative(mJni, path);
    }
    
    public int recordStream(String file, String path, double duration) {
        return recordStreamNative(mJni, file, path, duration);
    }
    
    public int stopRecordStream() {
        return stopRecordStreamNative(mJni);
    }
    
    public void setPacketCacheCount(int count) {
        // The cache, drop, buffer and interval setters pass their numbers to native code
        // unvalidated. Their meaning and units live there.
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

    // 音频解码后的 pcm 数据回调函数
    private void onAudioCallback(byte[] buffer) {
        // PCM that arrives before initAudio or after destroyAudio is dropped. In stream mode,
        // write blocks until the data is queued; the lock keeps closeFiles from releasing the
        // track meanwhile.
        synchronized (this) {
            if (mAudioTrack != null) {
                mAudioTrack.write(buffer, 0, buffer.length);
            }
        }
    }

    public void setVolume(float volume) {
        // The volume is stored even when there is no track, so initAudio applies it to the next
        // track created. Both channels always get the same gain.
        mVolume = volume;
        synchronized (this) {
            if (mAudioTrack == null) return;
            mAudioTrack.setStereoVolume(mVolume, mVolume);
        }
    }
    
    /**
     * Builds a streaming music track with the minimum buffer size for the given parameters and
     * starts it at once. Example: sample 48000, channel 1 and format 0 give a mono 8-bit track at
     * 48 kHz.
     */
    private void initAudio(int sample, int channel, int format){
        // An existing track is kept. A rate or channel count of zero or less creates no track, so
        // PCM is then dropped.
        if (mAudioTrack != null) return;
        if (sample <= 0 || channel <= 0) return;
        synchronized (this) {
            // 声道
            int ch = AudioFormat.CHANNEL_OUT_STEREO;
            // Only exactly one channel plays as mono; two or more are all set up as stereo.
            if (channel == 1) ch = AudioFormat.CHANNEL_OUT_MONO;
            // 采样精度
            int fm = AudioFormat.ENCODING_DEFAULT;
            // Codes 0 and 5 select 8-bit PCM and 1 and 6 select 16-bit. Any other code keeps
            // ENCODING_DEFAULT.
            if (format == 0 || format == 5) fm = AudioFormat.ENCODING_PCM_8BIT;
            else if (format == 1 || format == 6) fm = AudioFormat.ENCODING_PCM_16BIT;
            // 创建播放器
            int size = AudioTrack.getMinBufferSize(sample, ch, fm);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                         sample, ch, fm, size, 
                                         AudioTrack.MODE_STREAM);
            mAudioTrack.setStereoVolume(mVolume, mVolume);
            // The track plays from creation, so each write in onAudioCallback is heard as soon as
            // it is queued.
            mAudioTrack.play();
        }
    }

    private void destroyAudio(){
        // With no track this does nothing, so calling closeFiles and then destroy is harmless. The
        // track is stopped before release, and the field is cleared under the lock.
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
            // The MIME type is fixed to H.264, and the width and height come from native code.
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
            mMediaCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            if (mMediaCodec == null) return;
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
            // Output goes straight to the view's surface. A null mVideoView throws here.
            mMediaCodecSurface = new Surface(mVideoView.getSurfaceTexture());
            mMediaCodec.configure(format, mMediaCodecSurface, null, 0);
            mMediaCodec.start();
            // 获得输入缓冲
            mMediaCodecInputBuffer = mMediaCodec.getInputBuffers();
        } catch (Exception e) {
            // Failures are printed, and the decoder and its Surface are released and cleared, so
            // decodeMediaCodec then returns -1 as with no decoder.
            e.printStackTrace();
            if (mMediaCodec != null) mMediaCodec.release();
            mMediaCodec = null;
            if (mMediaCodecSurface != null) mMediaCodecSurface.release();
        }
    }
    
    // 停止硬件解码器
    private void stopMediaCodec() {
        // With no decoder this does nothing, so destroy is harmless when hardware decoding never
        // started or start failed.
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
            // A timeout of 0 polls without waiting. When no slot is free the negative index comes
            // back at once, and the caller has to retry.
            index = mMediaCodec.dequeueInputBuffer(0);
        } catch (Exception e) {
            e.printStackTrace();
            return index;
        }
        if (index < 0) return index;
        try {
            // Null data ends the stream: an empty buffer is queued with the END_OF_STREAM flag so
            // the decoder can drain its remaining frames.
            if (data != null) {
                ByteBuffer buffer = mMediaCodecInputBuffer[index];
                buffer.clear();
                buffer.put(data, 0, data.length);
                // The pts given here comes back unchanged as presentationTimeUs on the matching
                // output in renderMediaCodec.
                mMediaCodec.queueInputBuffer(index, 0, data.length, pts, 0);
            } else {
                mMediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        } catch (Exception e) {
            // The packet was not queued (it did not fit the buffer, or queueing failed): the buffer
            // goes back to the codec empty, and -1 reports the failure.
            e.printStackTrace();
            try {
                mMediaCodec.queueInputBuffer(index, 0, 0, 0, 0);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return -1;
        }
        // Returns the input index used, or a negative value when none was free or the packet was
        // not queued.
        return index;
    }
    
    // 开始渲染
    private long renderMediaCodec(boolean render){
        // Returns -1 when there is no decoder, the same value as when no frame is ready.
        if (mMediaCodec == null) return -1;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index = -1;
        try {
            // Polls once with no wait. A status code or a buffer index is returned.
            index = mMediaCodec.dequeueOutputBuffer(info, 0);
            // Every case reaches the same block. The INFO_ status codes are all negative, so they
            // release nothing and produce -1 below.
            switch (index) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                default: {
                    if (index >= 0) {
                        // Every dequeued buffer is released so the decoder does not run out of
                        // output slots. It is drawn to the Surface only when render is true and it
                        // holds data, so an empty end-of-stream buffer is never drawn.
                        mMediaCodec.releaseOutputBuffer(index, render && info.size != 0);
                    }
                } break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (index < 0) return -1;
        // Example: a frame queued with pts 40000 returns 40000 here once it comes out, whether or
        // not it was drawn.
        return info.presentationTimeUs;
    }
    
    // 清空解码器缓冲
    private void flushMediaCodec() {
        if (mMediaCodec == null) return;
        // Drops all queued input and pending output. Slot indices obtained before the flush become
        // invalid.
        mMediaCodec.flush();
    }

    // native 相关的函数
    private native long     initNative();
    private native void     uninitNative(long jni);

    private native void     setSurfaceNative(long jni, Surface surface);
    private native boolean  isOpenFilesNative(long jni);
    private native int      openFilesNative(long jni, String files[]);
    private native int      openFilesWithDurationsNative(long jni, String files[], double times[]);
    private native int      closeFilesNative(long jni);

    private native void     startNative(long jni);
    private native void     stopNative(long jni);
    private native boolean  isPlayingNative(long jni);
    private native void     playNative(long jni);
    private native void     pauseNative(long jni);

    private native double   getCurrentTimeNative(long jni);
    private native double   getDurationNative(long jni);
    private native void     seekNative(long jni, double time);
    private native void     setVideoDecodeTypeNative(long jni, int type);
    private native void     setSwitchDelayNative(long jni, long time);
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
     * openFiles reads these after a successful open to build the AudioTrack.
     */
    private native int      getAudioSampleRateNative(long jni);
    private native int      getAudioChannelsNative(long jni);
    private native int      getAudioFormatNative(long jni);
}
