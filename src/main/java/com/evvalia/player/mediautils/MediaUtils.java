/*
 * Static native helpers for converting, inspecting and extracting data from video files, with no
 * per-instance state. The class initializer loads the Player library, so the natives resolve on
 * first use. The VIDEO_CONVERT_CALLBACK_TYPE constants are the values the callbackType argument of
 * VideoConvertCallback is compared against.
 */
package com.evvalia.player.mediautils;

public class MediaUtils {
	public static final int VIDEO_CONVERT_CALLBACK_TYPE_CONVERT_BEGIN = 0;
	public static final int VIDEO_CONVERT_CALLBACK_TYPE_CONVERTING = 1;
	public static final int VIDEO_CONVERT_CALLBACK_TYPE_CONVERT_END = 2;
	public static final int VIDEO_CONVERT_CALLBACK_TYPE_CONVERT_FAILED = 3;
	public static final int VIDEO_CONVERT_CALLBACK_TYPE_CONVERT_CANCEL = 4;

	static {
		System.loadLibrary("Player");
	}

	public interface VideoConvertCallback {
		/**
		 * callbackType is one of the VIDEO_CONVERT_CALLBACK_TYPE constants, and current and total
		 * carry the progress counts.
		 */
		void onConvertCallback(int callbackType, long current, long total);
	}
	
	/**
	 * Convenience overload that always passes true for isRmtpSym and returns the native result
	 * unchanged.
	 */
	public static int convertAvi2Mp4(String filePathAvi, String filePathMp4, VideoConvertCallback callback) {
		return convertAvi2Mp4(filePathAvi, filePathMp4, callback, true);
	}
	
	public static native int changeMp4ForNetworkUseNative(String filePathMp4);
	
	public static native int convertAvi2Mp4(String filePathAvi, 
			String filePathMp4, VideoConvertCallback callback, boolean isRmtpSym);
	
	public static native long getVideoDurationMs(String filePath);
	
	public static native int readVideoGPSFromC1AVI(String filePathAvi, String gpsJsonPath);
	
	public static native int readVideoGPSToFile(String filePath, String gpsJsonPath);
	
	public static native int h264ToJpeg(String h264File, String jpegFile, 
			int videoWidth, int videoHeight);
}
