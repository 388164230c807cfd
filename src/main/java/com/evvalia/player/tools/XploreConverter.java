package com.evvalia.player.tools;

public class XploreConverter {
	/**
	 * Must match the convertType codes the native side passes to onConvertCallback. Any other code
	 * is ignored.
	 */
	private static final int CONVERT_TYPE_BEGAN = 0;
	private static final int CONVERT_TYPE_ENDED = 1;
	private static final int CONVERT_TYPE_CONVERTING = 2;
	private static final int CONVERT_TYPE_FAILED = 3;

	static {
		// Loads the native library once, when the class is first used. The native methods below
		// cannot link without it.
		System.loadLibrary("Player");
	}

	public interface OnMediaConvertListener {
		/**
		 * notify the listener that the media is about to start the convert
		 * 
		 * @param inputUri
		 *            the input uri of the media file
		 */
		public void onMediaConvertBegan(String inputUri);

		/**
		 * notify the listener that the media is about to end the convert
		 * 
		 **/
		public void onMediaConvertEnded(String inputUri);

		/**
		 * notify the listener that the convert failed
		 * 
		 **/
		public void onMediaConvertFailed(String inputUri);

		/**
		 * notify the listener that the convert is on the way
		 * 
		 * @param inputUri
		 *            the input uri of the media file
		 * @param progress
		 *            the convert progress
		 */
		public void onMediaConverting(String inputUri, float progress);
	}

	private OnMediaConvertListener mOnMediaConvertListener = null;
	/**
	 * Native handle returned by initNative and passed to every native call. It is reset to 0 after
	 * uninitNative.
	 */
	private long mJni;

	public XploreConverter() {
		mJni = initNative();
	}

	/**
	 * set the OnMediaConvertListener instance
	 * 
	 * @param l
	 *            a instance of OnMediaConvertListener
	 */
	public void setOnMediaConvertListener(OnMediaConvertListener l) {
		mOnMediaConvertListener = l;
	}

	/**
	 * calling back from JNI
	 * 
	 * @param inputUri
	 *            the input uri of the media file
	 * @param convertType
	 *            one of the CONVERT_TYPE_* values
	 * @param progress
	 *            the convert progress
	 */
	@SuppressWarnings("unused")
	private void onConvertCallback(String inputUri, int convertType, float progress) {
		// Callbacks that arrive before a listener is set are dropped, not queued.
		if (mOnMediaConvertListener == null) {
			return;
		}
		if (convertType == CONVERT_TYPE_CONVERTING) {
			mOnMediaConvertListener.onMediaConverting(inputUri, progress);
		} else if (convertType == CONVERT_TYPE_BEGAN) {
			mOnMediaConvertListener.onMediaConvertBegan(inputUri);
		} else if (convertType == CONVERT_TYPE_ENDED) {
			mOnMediaConvertListener.onMediaConvertEnded(inputUri);
		} else if (convertType == CONVERT_TYPE_FAILED) {
			mOnMediaConvertListener.onMediaConvertFailed(inputUri);
		}
	}

	/**
	 * Frees the native instance when this object is collected. No native call may use mJni after
	 * this.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		uninitNative(mJni);
		mJni = 0L;
	}

	/**
	 * start converting the input media into the output
	 * 
	 * @param inputUri
	 *            the input uri of the media file
	 * @param outputUri
	 *            the output uri of the media file
	 * 
	 * @return the result of the native call
	 */
	public int startConvert(String inputUri, String outputUri) {
		return startConvertNative(mJni, inputUri, outputUri);
	}

	/**
	 * stop the running convert
	 */
	public void stopConvert() {
		stopConvertNative(mJni);
	}

	private native long initNative();

	private native long uninitNative(long jni);

	private native int startConvertNative(long jni, String inputUri, String outputUri);

	private native void stopConvertNative(long jni);
}
