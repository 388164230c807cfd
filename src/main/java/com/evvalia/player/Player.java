/*
 * Wraps a native player instance whose handle is kept in mJni, and links it to Android output. The
 * constructor creates the handle and registers this object with setCallbackNative, and most
 * control or query methods pass the handle on to a native method. In hardware decode mode,
 * openKnownSizeFile builds an H.264 MediaCodec that renders to the VideoView's SurfaceTexture, and
 * encoded packets enter it through onUndecodeVideoCallback and decodeVideo. In software mode the
 * view's render thread is started and YUV frames arrive through onYuvVideoCallback. PCM from
 * onAudioCallback feeds an AudioTrack built on first data; closeFile tears down audio and codec,
 * and destroy frees the handle.
 */
package com.evvalia.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.evvalia.player.view.VideoView;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class Player {
	private static final String TAG = "JAVA_" + Player.class.getSimpleName();
	
    static {      
		// Runs once when the class is first used, so the native methods declared at the end
		// resolve before any constructor calls initNative.
		System.loadLibrary("Player");
   	 }

	/*播放状态定义*/
	private static final int PLAYER_PLAYER_TYPE_BEGIN 	= 0;
	/**
	 * These play-state values are compared with the type argument of onPlayCallback; CANCEL (4)
	 * has no branch there, so that type reaches no listener.
	 */
	private static final int PLAYER_PLAYER_TYPE_PLAYING = 1;
	private static final int PLAYER_PLAYER_TYPE_END 	= 2;
	private static final int PLAYER_PLAYER_TYPE_FAILED	= 3;
	private static final int PLAYER_PLAYER_TYPE_CANCEL  = 4;
	
	/**
	 * Values for setDecodeMode, compared with getDecodeModeNative; openKnownSizeFile treats any
	 * mode other than SOFTWARE as hardware.
	 */
	public static final int DECODE_MODE_SOFTWARE = 0;
	public static final int DECODE_MODE_HARDWARE = 1;
	
	/**
	 * Bit flags that may be combined, e.g. OPEN_FLAG_NOBUFFER | OPEN_FLAG_TCP gives 3, passed
	 * unchanged as the flags of openFileNative.
	 */
	public static final int OPEN_FLAG_NOBUFFER   = 1 << 0;
	public static final int OPEN_FLAG_TCP		 = 1 << 1;
	
	/**
	 * Type codes for onStreamCallback: 0 goes to onCaptureFinishCallback, 1 to
	 * onRecordStopCallback, and any other value is ignored.
	 */
	private static final int STREAM_CALLBACK_TYPE_CAPTURE = 0;
	private static final int STREAM_CALLBACK_TYPE_RECORD  = 1;
	
	/**
	 * Codec type handed to OnMediaCallback.onSubtitleCallback; onSubtitleCallback here always
	 * passes TEXT.
	 */
	public static final int SUBTITLE_TYPE_TEXT = 0;
	public static final int SUBTITLE_TYPE_ASS  = 1;
	
	private static final int MSG_SHOW_LOADDING  = 49;
	private static final int MSG_HIDDE_LOADDING = 50;
	private static final int MSG_CLEAR_SURFACE = 51;

	private final int TIMEOUT_USEC = 3000;
	private final int TIMEOUT_USEC_OUT = 3000;
	
	
	public static final String TAG_PLAYER = "Player";
	public static final String TAG_XPLORE_PLAYER = "XplorePlayer";

	/**
	 * Native handle from initNative or initWithTagNative; set to 0 by destroy, which makes a
	 * second destroy return at once.
	 */
	private long mJni;
	/**
	 * Hardware decoder; null in software mode, before a file is opened, after closeFile, or when
	 * creation failed. decodeVideo, displayVideo and flush use it under the object lock.
	 */
	private MediaCodec mMediaCodec = null;
	/**
	 * The Surface the codec renders to, released with the codec.
	 */
	private Surface mSurface = null;
	private VideoView mVideoView = null;
	/**
	 * Fetched once after start; decodeVideo indexes it with the index returned by
	 * dequeueInputBuffer.
	 */
	private ByteBuffer[] mMediaCodecInputBuffer = null;
	private ByteBuffer[] mMediaCodecOutputBuffer = null;
	/**
	 * Created on the first onAudioCallback that has valid audio parameters, and released by
	 * closeFile.
	 */
	private AudioTrack mAudioTrack = null;
	private Object mAudioObject = new Object();
	/**
	 * Cached duration; any value <= 0 means unknown, so getDuration asks the native layer again.
	 */
	private long mVideoDuration = -1;
    
	private OnMediaCallback mMediaCallback = null;
	private OnPlayListener mPlayListener = null;
	private OnStreamCallback mStreamCallback = null;
    
	public interface OnMediaCallback {
		void onYuvVideoCallback(byte[] y, byte[] u, byte[] v, int width, int height);
		void onAudioCallback(byte[] pcm);
		void onSubtitleCallback(int codecType, String subtitle);
	}

	public interface OnPlayListener {
		void onBeginPlay();
		void onPlay(long current, long duration);
		void onPlayFailed();
		void onEndPlay();
	}

	public interface OnStreamCallback {
		void onCaptureFinishCallback(String path);
		void onRecordStopCallback(String path);
		void onSeekCallback(int type, long delta);
	}
	
	private Context mContext = null;

	/**
	 * Creates a native instance and registers this object with it. The VideoView must be non-null
	 * by the time a file is opened, since openKnownSizeFile queries it directly.
	 */
	public Player(Context context, VideoView videoView) {
		mContext = context;
		mVideoView = videoView;
		mJni = initNative();
		setCallbackNative(mJni, this);
	}
	
	/**
	 * Same setup, but the native instance is created from playerTag.
	 */
	public Player(Context context, VideoView videoView, String playerTag) {
		mContext = context;
		mVideoView = videoView;
		mJni = initWithTagNative(playerTag);
		setCallbackNative(mJni, this);
	}
	
	public void setOnMediaCallback(OnMediaCallback callback){
		mMediaCallback = callback;
	}

	public void setOnPlayListener(OnPlayListener listener) {
		mPlayListener = listener;
	}
	
	public void setOnStreamCallback(OnStreamCallback callback) {
		mStreamCallback = callback;
	}

	/**
	 * Playback is stopped before the file is closed, and the handle is freed last, so stop and
	 * closeFile still run with a valid handle.
	 */
	public void destroy() {
		if (mJni == 0) {
			return;
		}
		
		stop();
		closeFile();
		uninitNative(mJni);
		mJni = 0;
	}

	/**
	 * Frees the native side if the object is collected without destroy; the mJni check in destroy
	 * keeps the handle from being freed twice.
	 */
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	/**
	 * Opens with a 1920x1080 decoder size and no flags; the size is used only for the hardware
	 * codec format.
	 */
	public int openFile(String path) {
		return openKnownSizeFile(path, 1920, 1080, 0);
	}
	
	public void setVolume(int value) {
		setAudioVolumeNative(mJni, value);
	}
	
	public void setAudioCacheCount(int count) {
		setAudioCacheCountNative(mJni, count);
	}
	
	/**
	 * Returns -1 without opening when a hardware mode is set and no codec exists; otherwise
	 * returns the result of openFileNative. The codec is created before openFileNative is called.
	 */
	public int openKnownSizeFile(String path, int width, int height, int flag) {
		try {
			// Logs only; the Surface is built from getSurfaceTexture whether or not the texture is
			// available.
			if (mVideoView.isAvailable()) {
				Log.e("isTextureAvailable", "true");
			}
			else {
				Log.e("isTextureAvailable", "false");
			}
			// Failures creating the surface or codec are logged here or in initMediaCodec.
			initMediaCodec(new Surface(mVideoView.getSurfaceTexture()),width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// In hardware mode the file is not opened without a decoder: it could show no video.
		if (getDecodeModeNative(mJni) != DECODE_MODE_SOFTWARE && mMediaCodec == null) {
			return -1;
		}
		
		// In software mode the view draws frames on its own render thread; onYuvVideoCallback
		// supplies them.
		if (getDecodeModeNative(mJni) == DECODE_MODE_SOFTWARE && mVideoView != null) {
			mVideoView.startRenderThread();
		}
		return openFileNative(mJni, path, flag);
	}
	
	/**
	 * The native close runs before the output objects go away, and resetting the cached duration
	 * makes the next file's duration get fetched anew.
	 */
	public int closeFile(){
		Log.d(TAG, "player->closeFile() Start");
		int ret = closeFileNative(mJni);
	    mVideoDuration = -1;
		destroyAudio();
		destroyMediaCodec();
		Log.d(TAG, "player->closeFile() End");
	    return ret;
	}
	
	public void setDecodeMode(int decodeMode) {
		setDecodeModeNative(mJni, decodeMode);
	}
	
	/*抓拍*/
	@SuppressLint("NewApi")
	public int captureInStream(String path){
		return captureInStreamNative(mJni, path);
	}
	
	/*根据命名后缀自动选择参数录像*/
	public int startRecordFromStream(String path){
		// The format is the text after the last dot: "a/b.mp4" gives "mp4", while a path with no
		// dot or a null path passes null. Both codec ids are sent as -1.
		String ext = null;
		if(path != null) {
			int pos = path.lastIndexOf(".");
			if(pos != -1) {
				ext = path.substring(pos + 1);
			}
			
		}
		return startRecordFromStreamNative(mJni, -1, -1, path, ext);
	}
	
	/*根据设置的参数进行录像*/
	public int startRecordFromStream(long vCodecId, long aCodecId, String path, String format){
		return startRecordFromStreamNative(mJni, vCodecId, aCodecId, path, format);
	}
	
	public int stopRecordFromStream(){
		return stopRecordFromStreamNative(mJni);
	}
	
	/*返回是否能拖动*/
	public boolean canSeek(){
		return canSeekNative(mJni);
	}
	
	/**
	 * Drops queued codec input and output; it is synchronized with decodeVideo and displayVideo,
	 * so it cannot run in the middle of a dequeue.
	 */
	public synchronized void flush() {
		try{
			if (mMediaCodec != null) {
				mMediaCodec.flush();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isRecording() {
		return isRecordingNative(mJni);
	}
	
	public boolean isReady() {
		return isReadyNative(mJni);
	}

	/**
	 * 返回播放器库文件的版本。
	 */
	public static String getPlayerVersion() {
		return getVersionNative();
	}

	public boolean isCurrentOpenFile() {
		return isCurrentOpenFileNative(mJni);
	}
	
	public void enableDispatch(boolean enable) {
		enableDispatchNative(mJni, enable);
	}
	
	public void enableDenoise(boolean enable) {
		enableDenoiseNative(mJni, enable);
	}
	
	public void enableAdjustPts(boolean enable) {
		enableAdjustPtsNative(mJni, enable);
	}
	
	/**
	 * Each YUV frame goes first to the view for drawing, then to the media callback with the same
	 * arrays.
	 */
	public void onYuvVideoCallback(byte[] y, byte[] u, byte[] v, int width, int height){
		
		if (mVideoView != null) {
			mVideoView.updateYUVData(y, u, v, width, height);
		}
		
		if (mMediaCallback != null) {
			mMediaCallback.onYuvVideoCallback(y, u, v, width, height);
		}
	
	}

	private synchronized void reInitMediaCodec(String mime, int width, int height) {
	}

	/**
	 * Polls one output buffer without waiting (timeout 0) and renders it to the surface only when
	 * it holds data (size != 0). It returns the presentation time in microseconds for a real
	 * buffer. It returns -1 when there is no codec, on a format or buffer change, on try-again, or
	 * when dequeue throws.
	 */
	private synchronized long displayVideo() {
		if (mMediaCodec == null) {
			Log.d(TAG, "mMediaCodec == null");
			return -1;
		}

		int outIndex = -1;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
        	outIndex = mMediaCodec.dequeueOutputBuffer(info, 0);

			switch (outIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d(TAG, "outIndex == INFO_OUTPUT_BUFFERS_CHANGED");
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					String newFormat = mMediaCodec.getOutputFormat().toString();
					Log.d(TAG, "outIndex == INFO_OUTPUT_FORMAT_CHANGED");
					Log.d(TAG, "New format " + newFormat);
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:
					if (outIndex >= 0) {
						mMediaCodec.releaseOutputBuffer(outIndex,
								info.size != 0);
					}
					break;
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
		if (outIndex < 0) {
			return -1;
		}
		return info.presentationTimeUs;
	}

	/**
	 * Polls like displayVideo() but lets the caller choose whether the buffer is drawn, so a frame
	 * can be decoded and dropped; it logs every dequeue result.
	 */
	private synchronized long displayVideo(boolean render) {
		Log.d(TAG, "displayVideo");
		if (mMediaCodec == null) {
			Log.d(TAG, "mMediaCodec == null");
			return -1;
		}

		int outIndex = -1;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
        	outIndex = mMediaCodec.dequeueOutputBuffer(info, 0);
        	Log.d(TAG, "outIndex = " + outIndex + ", us = " + info.presentationTimeUs);
			switch (outIndex) {
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d(TAG, "outIndex == INFO_OUTPUT_BUFFERS_CHANGED");
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					String newFormat = mMediaCodec.getOutputFormat().toString();
					Log.d(TAG, "outIndex == INFO_OUTPUT_FORMAT_CHANGED");
					Log.d(TAG, "New format " + newFormat);
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					Log.d(TAG, "outIndex == INFO_TRY_AGAIN_LATER");
					break;
				default:
					if (outIndex >= 0) {
						mMediaCodec.releaseOutputBuffer(outIndex,
								render);
					}
					break;
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
		if (outIndex < 0) {
			return -1;
		}
		return info.presentationTimeUs;
	}
	/**
	 * Queues one packet without waiting for a free input buffer. Returns the buffer index used, or
	 * a negative value when the codec is missing or no buffer is free; in that case the packet is
	 * not queued. Null data queues end of stream, and the queued length comes from data.length.
	 */
	private synchronized int decodeVideo(byte[] data, long pts, long size) {
		if (mMediaCodec == null) {
			return -1;
		}

		int inIndex = -1;
		try {
			inIndex = mMediaCodec.dequeueInputBuffer(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (inIndex < 0 ) {
			return inIndex;
		} else {
			try {
				if(data != null) {
					// The packet is copied whole from offset 0, so it must fit the dequeued input
					// buffer; a put that overflows throws, is caught below, and the packet is
					// dropped: its buffer goes back to the codec empty.
					ByteBuffer buffer = mMediaCodecInputBuffer[inIndex];
					buffer.clear();
					buffer.put(data, 0, data.length);
					/*毫秒转微秒*/
					long pts_us = pts * 1000;
					
					try {
						// For example, pts 40 ms becomes 40000 us, the unit queueInputBuffer
						// takes.
						mMediaCodec.queueInputBuffer(inIndex, 0, data.length, pts_us, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Log.e(TAG, "BUFFER_FLAG_END_OF_STREAM");
					mMediaCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					Log.e(TAG, "BUFFER_FLAG_END_OF_STREAM 1");
				}

			} catch (Exception e) {
				e.printStackTrace();
				try {
					mMediaCodec.queueInputBuffer(inIndex, 0, 0, 0, 0);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		return inIndex;
	}
	
	/**
	 * Pushes one packet, then polls one output frame; both results are ignored and 0 is always
	 * returned.
	 */
	private synchronized int decodeVideoAndDisplay(byte[] data, long pts, long size) {
		decodeVideo(data, pts, size);
		displayVideo();
		
		return 0;
	}
	
	/**
	 * Only queues input; it does not release output buffers, which is left to the display methods.
	 */
	public void onUndecodeVideoCallback(byte[] data, long pts, long size, int type, int nal){
		try {
			decodeVideo(data, pts, size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the native play-state code to listener calls; cur and dur reach only onPlay, and
	 * nothing happens when no listener is set.
	 */
	public void onPlayCallback(int type, long cur, long dur) {
		if(type == PLAYER_PLAYER_TYPE_BEGIN) {
			if(mPlayListener != null){
				mPlayListener.onBeginPlay();
			}
		} else if(type == PLAYER_PLAYER_TYPE_PLAYING) {
			if(mPlayListener != null){
				mPlayListener.onPlay(cur, dur);
			}
		} else if(type == PLAYER_PLAYER_TYPE_END) {
			if(mPlayListener != null){
				mPlayListener.onEndPlay();
			}
		} else if(type == PLAYER_PLAYER_TYPE_FAILED) {
			if(mPlayListener != null){
				mPlayListener.onPlayFailed();
			}
		}
	}

	private void onStreamCallback(int type, String filePath) {
		if (type == STREAM_CALLBACK_TYPE_CAPTURE) {
			if (mStreamCallback != null) {
				mStreamCallback.onCaptureFinishCallback(filePath);
			}
		} else if (type == STREAM_CALLBACK_TYPE_RECORD) {
			if (mStreamCallback != null) {
				mStreamCallback.onRecordStopCallback(filePath);
			}
		}
	}

	private void onSeekCallback(int type, long delta) {
		if (mStreamCallback != null) {
			mStreamCallback.onSeekCallback(type, delta);
		}
	}
	
	public void onPlayFailed(){
		if (mPlayListener != null) {
			mPlayListener.onPlayFailed();
		}
	}
	
	/**
	 * Bytes are decoded with the platform default charset and reported as plain text; null input
	 * is ignored.
	 */
	public void onSubtitleCallback(byte[] subtitle) {
		if (subtitle == null) {
			return;
		}
		
		try {
			String subtitleStr = new String(subtitle);
			if (mMediaCallback !=null) {
				mMediaCallback.onSubtitleCallback(SUBTITLE_TYPE_TEXT, subtitleStr);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first call reads the stream's audio parameters and builds the track. If initAudio
	 * rejects them (rate or channels <= 0), the frame is dropped and the next call tries again.
	 */
	public void onAudioCallback(byte[] pcm) {
		if (mAudioTrack == null) {
			int sampleRate = getAudioSampleRateNative(mJni);
			int channels = getAudioChannelsNative(mJni);
			int format = getAudioFormat(mJni);
			initAudio(sampleRate, channels, format);
		}
		
		if (mAudioTrack != null) {
			mAudioTrack.write(pcm, 0, pcm.length);
		}
	}
	
	/**
	 * On success the codec keeps the Surface, which is stored in mSurface so destroyMediaCodec can
	 * release it.
	 */
	@SuppressLint("NewApi")
	private void initMediaCodec(Surface surface, int width, int height) {
		// Only one codec exists at a time; a later open keeps the first codec and its width and
		// height until destroyMediaCodec clears it. A Surface the codec does not take is released.
		if (mMediaCodec != null) {
			surface.release();
			return;
		}
		
		if (getDecodeModeNative(mJni) == DECODE_MODE_SOFTWARE) {
			surface.release();
			return;
		}
		
		try {
			// The decoder is fixed to video/avc at the requested size, and the buffer arrays are
			// fetched only after start.
			MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
			mMediaCodec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
			if (mMediaCodec == null) {
				Log.e(TAG, "decoder create fail!");
				return;
			}
			mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
			mMediaCodec.configure(mediaFormat, surface, null, 0);
			mMediaCodec.start();
			mMediaCodecInputBuffer = mMediaCodec.getInputBuffers();
			mMediaCodecOutputBuffer = mMediaCodec.getOutputBuffers();
			mSurface = surface;
		} catch (Exception e) {
			// A codec that failed to configure or start is released and cleared, so the open fails.
			e.printStackTrace();
			if (mMediaCodec != null) {
				mMediaCodec.release();
				mMediaCodec = null;
			}
			surface.release();
		}
			
	}
	
	@SuppressLint("NewApi")
	private void destroyMediaCodec() {
		// The codec is released whatever the native decode mode is now, so a switch to software
		// after a hardware open does not keep it.
		if (mMediaCodec == null) {
			return;
		}
		
		// stop and release are tried separately, so a failing stop still lets release run.
		try {
			mMediaCodec.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mMediaCodec.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mMediaCodec = null;
		if (mSurface != null) {
			mSurface.release();
		}
	}
	
	/**
	 * Format codes 0 and 5 map to 8-bit PCM, 1 and 6 to 16-bit, and others to the default
	 * encoding; one channel gives mono, and more give stereo. For example, (44100, 2, 1) builds a
	 * 16-bit stereo track at 44.1 kHz. The buffer is the platform minimum for these settings, and
	 * the track starts playing at once in stream mode.
	 */
	private void initAudio(int sampleRate, int channel, int format) {
		if (mAudioTrack != null) {
			return;
		}
		if (sampleRate <= 0 || channel <= 0) {
			return;
		}
        Log.d(TAG, "initAudio, sampleRate = " + sampleRate + ", channel = " + channel + ", format = " + format);
        synchronized(this) {
			int channelConfig = channel == 1 ? AudioFormat.CHANNEL_OUT_MONO
					: AudioFormat.CHANNEL_OUT_STEREO;
            int aSamplelFmt = AudioFormat.ENCODING_PCM_8BIT;
    		if (format == 0 || format == 5) {
                aSamplelFmt = AudioFormat.ENCODING_PCM_8BIT;
    		} else if (format == 1 || format ==6) {
                aSamplelFmt = AudioFormat.ENCODING_PCM_16BIT;
    		} else {
                aSamplelFmt = AudioFormat.ENCODING_DEFAULT;
    		}
            int bufSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, aSamplelFmt);
            Log.d(TAG, "bufSize = " + bufSize);
    		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, aSamplelFmt, bufSize, AudioTrack.MODE_STREAM);
            mAudioTrack.setStereoVolume(1.0f, 1.0f);
    		mAudioTrack.play();
        }
	}

	/**
	 * Stops and releases under the same lock as initAudio, then clears the field so the next
	 * onAudioCallback builds a new track.
	 */
	private void destroyAudio() {
		if (mAudioTrack == null) {
			return ;
		}

		synchronized(this) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	public void setDropFrameCount(int count){
		setDropFrameCountNative(mJni, count);
	}

	public void setCacheFrameCount(int count){
		setCacheFrameCountNative(mJni, count);
	}

	public void setCachePacketCount(int count) {
		setCachePacketCountNative(mJni, count);
	}

	public void setCancelWhenFinish(boolean state) {
		setCancelWhenFinishNative(mJni, state);
	}
	
	public void setVideoDuration(long duration) {
		mVideoDuration = duration;
	}
	
	public  void setLiveStream(boolean ynLive) {
		setLiveStreamNative(mJni, ynLive);
	}

	
	
	public void start(){
		startNative(mJni);
	}

	public void stop(){
		stopNative(mJni);
	}
	
	public void play(){
		playNative(mJni);
	}

	public void pause(){
		pauseNative(mJni);
	}

	/**
	 * Caches the native duration the first time it is positive; setVideoDuration can preset it.
	 */
	public long getDuration(){
		if (mVideoDuration <= 0) {
			mVideoDuration = getVideoDurationNative(mJni);
		}
		return mVideoDuration;
	}
	
	public long getCurrentPosition(){
		return getVideoPositionNative(mJni);
	}

	/**
	 * Audio already queued in the track is discarded before the seek, so old samples do not play
	 * after the jump.
	 */
	public void seekTo(long pos){
		if (mAudioTrack != null) {
			mAudioTrack.flush();
		}
		seekToPositionNative(mJni, pos);
	}

	public boolean isPlaying(){
		return isPlayNative(mJni);
	}

	public boolean canPause() {
		return true;
	}

	/**
	 * Both directions report the same native seek capability.
	 */
	public boolean canSeekBackward(){
		return canSeekNative(mJni);
	}

	public boolean canSeekForward(){
		return canSeekNative(mJni);
	}

	public long getBufferPercentage(){
		return 0;
	}

	public boolean isFullScreen() {
		return false;
	}
	
	
	private native int getDecodeModeNative(long jni);
	private native int setDecodeModeNative(long jni, int mode);
	private native long initNative();
	private native long initWithTagNative(String tag);
	private native int closeFileNative(long jni);
	private native long getVideoPositionNative(long jni);
	private native long getVideoDurationNative(long jni);
	private native int uninitNative(long jni);
	private native int pauseNative(long jni);
	private native int playNative(long jni);
	private native int seekToPositionNative(long jni, long position);
	private native int captureInStreamNative(long jni, String filePath);
	private native int startRecordFromStreamNative(long jni, long vCodecId, long aCodecId, String filePath, String format);
	private native int stopRecordFromStreamNative(long jni);
	private native boolean canSeekNative(long jni);
	private native void startNative(long jni);
	private native void stopNative(long jni);
	private native void setDropFrameCountNative(long jni, int count);
	private native void setCacheFrameCountNative(long jni, int count);
	private native void setCachePacketCountNative(long jni, int count);
	private native void setCancelWhenFinishNative(long jni, boolean state);
	private native boolean isRecordingNative(long jni);
	private native boolean isReadyNative(long jni);
	private native boolean isPlayNative(long jni);
	private native int getAudioSampleRateNative(long jni);
	private native int getAudioChannelsNative(long jni);
	private native int getAudioFormat(long jni);
	private static native String getVersionNative();
	private native boolean isCurrentOpenFileNative(long jni);
	private native void enableDispatchNative(long jni, boolean enable);
	public  native static void enableLog(boolean enable);
	private native void enableDenoiseNative(long jni, boolean enable);
	private native void setLiveStreamNative(long jni, boolean ynLive);
	private native void enableAdjustPtsNative(long jni, boolean enable);
	private native void setAudioVolumeNative(long jni, int level);
	private native void setAudioCacheCountNative(long jni, int count);
	private native int setCallbackNative(long jni, Player obj);
	private native int openFileNative(long jni, String path, int flags);
	private native boolean hasAudioNative(long jni);
	private native boolean hasVideoNative(long jni);
	private native boolean hasSubtitleNative(long jni);
	private native int getVideoHeightNative(long jni);
	private native int getVideoWidthNative(long jni);
	
}
