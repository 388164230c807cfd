/*
 * Drives a native clip engine through a handle created in the constructor, with this object
 * registered as its callback target. Public methods forward file lists, playback, seek, merge and
 * duration requests to the engine using that handle. On the Java side, encoded video packets go
 * through decodeVideo and displayVideo into a MediaCodec that renders to the VideoView's surface.
 * PCM audio from onAudioCallback goes to an AudioTrack that is created when the begin-play event
 * arrives. setVideoView must come before initMediaCodec, which does nothing without an available
 * view. stopPlayFile and destroy release the decoder and the audio track again.
 */
package com.evvalia.player.mediautils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.evvalia.player.view.VideoView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VideoClip {
	private static final String TAG = "VideoClip";

	public static final int VIDEO_DECODE_TYPE_SOFTWARE = 0;
	public static final int VIDEO_DECODE_TYPE_HARDWARE = 1;

	private static final int VIDEO_PACKET_MAX_DURATION = 250;

	private AudioTrack mAudioTrack = null;
	private MediaCodec mMediaCodec = null;
	private ByteBuffer[] mMediaCodecInputBuffer = null;
	private ByteBuffer[] mMediaCodecOutputBuffer = null;
	private VideoView mVideoView = null;
	private Surface mSurface = null;
	private Context mContext = null;
	private OnPlayListener mOnPlayListener = null;
	private OnConvertListener mOnConvertListener = null;
	private long mJni = 0;

	public interface OnPlayListener {
		void onPlayBegin();

		void onPlaying(long current, long total);

		void onPlayEnd();
	}

	public void setOnPlayListener(OnPlayListener l) {
		mOnPlayListener = l;
	}

	private static final int VIDEO_CLIP_PLAY_BEGIN = 0;
	private static final int VIDEO_CLIP_PLAY_PLAYING = 1;
	private static final int VIDEO_CLIP_PLAY_END = 2;
	private static final int VIDEO_CLIP_PLAY_FAILED = 3;

	/**
	 * The audio track is built lazily from the engine's channel, sample rate and format on the
	 * first begin event, and later begin events reuse it. Types other than begin, playing and end,
	 * including VIDEO_CLIP_PLAY_FAILED, produce no listener call.
	 */
	public void onPlayCallback(int playCallbackType, long current, long total) {
		if (playCallbackType == VIDEO_CLIP_PLAY_BEGIN) {
			if (mAudioTrack == null) {
				initAudioTrack(getAudioChannelNative(mJni), getAudioSampleRateNative(mJni),
						getAudioFormatNative(mJni));
			}

			if (mOnPlayListener != null) {
				mOnPlayListener.onPlayBegin();
			}
		} else if (playCallbackType == VIDEO_CLIP_PLAY_PLAYING) {
			if (mOnPlayListener != null) {
				mOnPlayListener.onPlaying(current, total);
			}
		} else if (playCallbackType == VIDEO_CLIP_PLAY_END) {
			if (mOnPlayListener != null) {
				mOnPlayListener.onPlayEnd();
			}
		}
	}

	public interface OnConvertListener {
		void onConvertBegin();

		void onConverting(long current, long total);

		void onConvertEnd();

		void onConvertFailed();
	}

	private static final int VIDEO_CLIP_CONVERT_BEGIN = 0;
	private static final int VIDEO_CLIP_CONVERT_CONVERTING = 1;
	private static final int VIDEO_CLIP_CONVERT_END = 2;
	private static final int VIDEO_CLIP_CONVERT_FAILED = 3;

	/**
	 * Maps each convert code to one listener method. With no listener set, every event is dropped.
	 */
	public void onConvertCallback(int convertCallbackType, long current,
			long total) {
		if (convertCallbackType == VIDEO_CLIP_CONVERT_BEGIN) {
			if (mOnConvertListener != null) {
				mOnConvertListener.onConvertBegin();
			}
		} else if (convertCallbackType == VIDEO_CLIP_CONVERT_CONVERTING) {
			if (mOnConvertListener != null) {
				mOnConvertListener.onConverting(current, total);
			}
		} else if (convertCallbackType == VIDEO_CLIP_CONVERT_END) {
			if (mOnConvertListener != null) {
				mOnConvertListener.onConvertEnd();
			}
		} else if (convertCallbackType == VIDEO_CLIP_CONVERT_FAILED) {
			if (mOnConvertListener != null) {
				mOnConvertListener.onConvertFailed();
			}
		}
	}

	public void setOnConvertListener(OnConvertListener l) {
		mOnConvertListener = l;
	}
	
	/**
	 * Only the frame dimensions are logged; the plane data is not used.
	 */
	public void onYuvVideoCallback(byte[] yData, byte[] uData, byte[] vData, 
			int width, int height) {
		Log.d(TAG, "onYuvVideoCallback, width = " + width + ", height = " + height);
	}
	
	/**
	 * Writes the whole PCM block in one call while holding this object's monitor, the same lock
	 * the synchronized decode and seek methods use. Audio that arrives before the track exists, or
	 * after it is destroyed, is dropped.
	 */
	public void onAudioCallback(byte[] data) {
		if (data == null) {
			return;
		}

		synchronized (this) {
			if (mAudioTrack != null) {
				mAudioTrack.write(data, 0, data.length);
			}
		}
	}
	
	static {
		System.loadLibrary("Player");
	}
	
	public VideoClip(Context context) {
		mJni = initNative();
		setCallbackNative(mJni, this);
		
		mContext = context;
	}

	public void destroy() {
		// The decoder, the callback and then the audio track are removed before the native handle
		// is freed. The handle is zeroed last.
		uninitMediaCodec();
		removeCallbackNative(mJni);
		destoryAudioTrack();
		uninitNative(mJni);
		mJni = 0;
	}

	public void setVideoView(VideoView videoView) {
		mVideoView = videoView;
	}

	public void setVideoDecodeType(int type) {
		setVideoDecodeTypeNative(mJni, type);
	}

	/**
	 * Passes -1 in the last native argument, while the other overload passes the caller's index.
	 */
	public void insertVideoFile(String filePath, float start, float duration) {
		insertVideoFileNative(mJni, filePath, start, duration, -1);
	}

	public void insertVideoFile(String filePath, float start, float duration,
			int index) {
		insertVideoFileNative(mJni, filePath, start, duration, index);
	}

	public void removeAllVideoFile() {
		removeAllVideoFileNative(mJni);
	}

	public void removeVideoFile(String filePath) {
		removeVideoFileNative(mJni, filePath);
	}

	public void play() {
		playNative(mJni);
	}

	public void pause() {
		pauseNative(mJni);
	}

	public boolean isPlayingFile() {
		return isPlayingNative(mJni);
	}

	public boolean isOpenFiles() {
		return isOpenFilesNative(mJni);
	}

	public void setAudioFile(String filePath) {
		setAudioFileNative(mJni, filePath);
	}

	public void setOutputFile(String filePath) {
		setOutputFileNative(mJni, filePath);
	}

	public void startPlayFile() {
		openFilesNative(mJni);
	}

	/**
	 * The order is: close the engine's files, then tear down the decoder and the audio track. A
	 * later begin-play event therefore builds a fresh track.
	 */
	public void stopPlayFile() {
		closeFilesNative(mJni);
		uninitMediaCodec();
		destoryAudioTrack();
	}

	public void startMergerFiles() {
		startMergerNative(mJni);
	}

	public void cancelMergerFiles() {
		cancelMergerNative(mJni);
	}

	public synchronized void seekPlay(long secondes) {
		seekNative(mJni, secondes);
	}

	public long getVideoDuration(int type) {
		return getVideoDurationNative(mJni, type);
	}

	public long getVideoDurationInFile(int index) {
		return getVideoDurationInFileNative(mJni, index);
	}

	/**
	 * With no track yet and a positive sample rate, it builds one streaming track and starts it at
	 * maximum volume. With a sample rate of zero or below, no track is made and audio is dropped
	 * until a later call succeeds. A channel count of 1 gives mono, and any other count, for
	 * example 6, gives stereo.
	 */
	private void initAudioTrack(int channels, int sampleRate,
			int audioSampleFormat) {
		if (mAudioTrack != null || sampleRate <= 0) {
			return;
		}

		int channelConfiguration;
		if (channels == 1) {
			channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
		} else {
			channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
		}

		int audioFormat;
		// A sample format of 1 or 6 selects 16-bit PCM, 0 or 5 selects 8-bit, and any other value,
		// for example 3, falls back to ENCODING_DEFAULT.
		if (audioSampleFormat == 1 || audioSampleFormat == 6) {
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		} else if (audioSampleFormat == 0 || audioSampleFormat == 5) {
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		} else {
			audioFormat = AudioFormat.ENCODING_DEFAULT;
		}

		int bufferSize = AudioTrack
				.getMinBufferSize(sampleRate, channelConfiguration, audioFormat);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channelConfiguration, audioFormat, bufferSize,
				AudioTrack.MODE_STREAM);
		mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
				AudioTrack.getMaxVolume());
		mAudioTrack.play();
	}

	private void destoryAudioTrack() {
		if (mAudioTrack == null) {
			return;
		}

		mAudioTrack.release();
		mAudioTrack = null;
	}

	/**
	 * Releases the current decoder first, because initMediaCodec returns early while a codec
	 * already exists.
	 */
	private synchronized void reInitMediaCodec(String filePath, int width,
			int height) {
		Log.d(TAG, "reInitMediaCodec, filePath = " + filePath);
		uninitMediaCodec();
		initMediaCodec(width, height, filePath);
	}

	/**
	 * Polls without waiting (timeout 0) for at most one decoded frame and releases it to the
	 * surface. It returns that frame's presentation time in microseconds. It returns -1 when there
	 * is no codec, when the result is only a status code (buffers changed, format changed, try
	 * again) or when an exception occurs.
	 */
	private synchronized long displayVideo() {
		Log.d(TAG, "displayVideo");
		if (mMediaCodec == null) {
			Log.d(TAG, "mMediaCodec == null");
			return -1;
		}

		int outIndex = -1;
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		try {
			outIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			Log.d(TAG, "outIndex = " + outIndex + ", ms = "
					+ bufferInfo.presentationTimeUs);
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				Log.d(TAG, "outIndex == INFO_OUTPUT_BUFFERS_CHANGED");
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				MediaFormat format = mMediaCodec.getOutputFormat();
				Log.d(TAG, "outIndex == INFO_OUTPUT_FORMAT_CHANGED");
				Log.d(TAG, "New format " + format);
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				Log.d(TAG, "outIndex == INFO_TRY_AGAIN_LATER");
				break;
			default:
				if (outIndex >= 0) {
					// Only render buffers that carry data
					boolean render = false;
					if (bufferInfo.size != 0) {
						render = true;
					}
					mMediaCodec.releaseOutputBuffer(outIndex, render);
				}

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return outIndex >= 0 ? bufferInfo.presentationTimeUs : -1;
	}

	/**
	 * Queues at most one packet. The wait for a free input slot is durationMs converted to
	 * microseconds, so 40 ms waits up to 40000 µs. The timestamp is scaled the same way, so 1500
	 * ms becomes 1500000 µs. A negative index means no slot was free in time, and -1 is also
	 * returned when there is no codec.
	 */
	private synchronized int decodeVideo(byte[] videoData, long timeStampMs,
			long durationMs) {
		if (mMediaCodec == null) {
			return -1;
		}

		Log.e(TAG, "decodeVideo");

		int inputIndex = 0;
		try {
			inputIndex = mMediaCodec.dequeueInputBuffer(durationMs * 1000);
			Log.d(TAG, "inIndex = " + inputIndex + ", position = "
					+ timeStampMs + ", duration = " + durationMs);

			if (inputIndex >= 0) {
				if (videoData != null) {
					// The index returned by dequeueInputBuffer selects the matching buffer from
					// the array captured in initMediaCodec. clear resets the position so the
					// packet is written from offset 0.
					ByteBuffer buf = mMediaCodecInputBuffer[inputIndex];
					buf.clear();
					buf.put(videoData, 0, videoData.length);
					mMediaCodec.queueInputBuffer(inputIndex, 0,
							videoData.length, timeStampMs * 1000, 0);
				} else {
					// A null packet marks the end of the stream
					Log.e(TAG, "BUFFER_FLAG_END_OF_STREAM");
					mMediaCodec.queueInputBuffer(inputIndex, 0, 0, 0,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					Log.e(TAG, "BUFFER_FLAG_END_OF_STREAM 1");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return inputIndex;
	}
	
	/**
	 * Replaces the file's contents with the whole array. Errors are only printed, and the stream
	 * is closed in finally even when the write fails.
	 */
	private void writeByteArray(byte[] data, String file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Pairs one input with one output poll, so each call shows at most one frame. It returns 0
	 * whatever the decoder did.
	 */
	private synchronized int decodeVideoAndDisplay(byte[] videoData,
			long timeStampMs, long durationMs) {
		decodeVideo(videoData, timeStampMs, durationMs);
		displayVideo();
		return 0;
	}

	/**
	 * width and height are only logged. The decoder's format comes from the file's first video
	 * track through getVideoFormat. The codec is configured with the view's surface, so decoded
	 * frames render there rather than being read from output buffers.
	 */
	public void initMediaCodec(int width, int height, String filePath) {
		if (mMediaCodec != null || mVideoView == null || !mVideoView.isAvailable()) {
			return;
		}

		Log.d(TAG, "initMediaCodec, width = " + width + ", height = " + height);
		mSurface = new Surface(mVideoView.getSurfaceTexture());
		try {
			MediaFormat mediaformat = getVideoFormat(filePath);
			mMediaCodec = MediaCodec.createDecoderByType(mediaformat
					.getString(MediaFormat.KEY_MIME));
			if (mMediaCodec == null) {
				Log.e(TAG, "decoder create fail!");
				uninitMediaCodec();
				return;
			}
			mMediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

			mMediaCodec.configure(mediaformat, mSurface, null, 0);

			mMediaCodec.start();

			mMediaCodecInputBuffer = mMediaCodec.getInputBuffers();
			mMediaCodecOutputBuffer = mMediaCodec.getOutputBuffers();
		} catch (Exception e) {
			Log.e(TAG, "VideoClip initMediaCodec failed");
			e.printStackTrace();
			// A codec that failed to configure or start is released unstopped, so the next call
			// builds a new one; uninitMediaCodec then releases the Surface.
			if (mMediaCodec != null) {
				mMediaCodec.release();
				mMediaCodec = null;
			}
			uninitMediaCodec();
		}
	}

	public void uninitMediaCodec() {
		// Stop precedes release, and the decoder's Surface goes after it. A second call does
		// nothing because the fields are cleared.
		if (mMediaCodec != null) {
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
	}

	/**
	 * Returns the format of the first track whose MIME type starts with "video/". If there is no
	 * such track, or opening the file fails, it returns an AVC 1920x1080 format. The extractor is
	 * released in finally, including on the early return.
	 */
	private MediaFormat getVideoFormat(String fileName) {
		MediaExtractor extractor = null;
		try {
			extractor = new MediaExtractor();
			extractor.setDataSource(fileName);

			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					return format;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (extractor != null) {
				extractor.release();
			}
		}

		return MediaFormat.createVideoFormat("video/avc", 1920, 1080);
	}
	
	public boolean isEof() {
		return isEofNative(mJni);
	}

	/**
	 * Flushes both the audio track and the decoder, so audio and frames queued before the seek are
	 * dropped. seekType and position are not read.
	 */
	private void onSeekCallback(int seekType, long position) {
		if (mAudioTrack != null) {
			mAudioTrack.flush();
		}

		if (mMediaCodec != null) {
			try {
				mMediaCodec.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private native long initNative();
	private native int uninitNative(long jni);
	private native int setCallbackNative(long jni, VideoClip videoClip);
	private native int removeCallbackNative(long jni);
	private native int insertVideoFileNative(long jni, String filePath, float startTimeS, float durationS, int type);
	private native int removeAllVideoFileNative(long jni);
	private native int removeVideoFileNative(long jni, String filePath);
	private native int playNative(long jni);
	private native int pauseNative(long jni);
	private native boolean isPlayingNative(long jni);
	private native int setAudioFileNative(long jni, String filePath);
	private native int setOutputFileNative(long jni, String filePath);
	private native int setVideoOutputSizeNative(long jni, int width, int height);
	private native String getCurrentFilePath(long jni);
	private native int openFilesNative(long jni);
	private native boolean isOpenFilesNative(long jni);
	private native boolean isEofNative(long jni);
	private native int closeFilesNative(long jni);
	private native int getVideoOutputWidthNative(long jni);
	private native int getVideoOutputHeightNative(long jni);
	private native int startMergerNative(long jni);
	private native int cancelMergerNative(long jni);
	private native int seekNative(long jni, long secondes);
	private native long getVideoDurationNative(long jni, int type);
	private native long getVideoDurationInFileNative(long jni, int index);
	private native int getAudioFormatNative(long jni);
	private native int getAudioChannelNative(long jni);
	private native int getAudioSampleRateNative(long jni);
	private native int setVideoDecodeTypeNative(long jni, int type);
}
