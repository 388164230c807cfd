package com.evvalia.player.mediautils;

public class VideoConverter {
	/**
	 * Native handle from initNative; it is 0 after destory.
	 */
	private long mJni = 0;
	
	static {
		System.loadLibrary("Player");
	}
	
	/**
	 * Creates the native converter and registers this object with it as the callback target.
	 */
	public VideoConverter() {
		mJni = initNative();
		setCallbackNative(mJni, this);
	}
	
	/**
	 * The callback is removed before the handle is freed, and the handle is then zeroed. Later
	 * calls pass 0 to the native methods.
	 */
	public void destory() {
		removeCallbackNative(mJni);
		uninitNative(mJni);
		mJni = 0;
	}
	
	/**
	 * Returns the native start result unchanged, with no checks on the paths.
	 */
	public int convertAvi2Mp4(String filePathAvi, String filePathMp4) {
		return startConvertNative(mJni, filePathAvi, filePathMp4);
	}
	
	public int cancelConvert() {
		return cancelConvertNative(mJni);
	}

	private native long initNative();
	private native int uninitNative(long jni);
	private native int setCallbackNative(long jni, VideoConverter videoConverter);
	private native int removeCallbackNative(long jni);
	private native int startConvertNative(long jni, String filePathAvi, String filePathMp4);
	private native int cancelConvertNative(long jni);
}
