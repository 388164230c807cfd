/*
 * Wraps a native file merger whose handle is created from a tag in the constructor and passed to
 * every native call. The merge methods hand the input paths, output path and delete flag to that
 * handle, and isMerging and cancel query or stop it. Status arrives as integer codes in
 * onMergerCallback, which turns each code into one method of the registered FFVideoMergerCallback.
 * The handle is freed in finalize and then zeroed, so it is freed at most once.
 */
package com.evvalia.player.mediautils;

import java.util.List;

public class FFVideoMerger {
	public static final String MERGER_TAG_XPLORE = "XPLORE";

	/**
	 * Read on each status event, so a callback set or replaced mid-merge takes effect from the
	 * next event. While it is null, events are dropped.
	 */
	private FFVideoMergerCallback mFFVideoMergerCallback = null;

	public interface FFVideoMergerCallback {
		void onVideoMergerBegan(FFVideoMerger merger);

		void onVideoMerging(FFVideoMerger merger, float percent);

		void onVideoMergerEnded(FFVideoMerger merger);

		void onVideoMergerCancel(FFVideoMerger merger);

		void onVideoMergerFailed(FFVideoMerger merger);
	}

	public void setFFVideoMergerCallback(FFVideoMergerCallback callback) {
		mFFVideoMergerCallback = callback;
	}

	private long mJni = 0;

	static {
		System.loadLibrary("Player");
	}

	public FFVideoMerger(String mergerTag) {
		mJni = initNative(mergerTag);
	}
	
	@Override
	protected void finalize() {
	    if (mJni != 0) {
	        uninitNative(mJni);
	        mJni = 0;
	    }
	}

	public void mergeFiles(String[] inFiles, String outFile, boolean isDeletedInFiles) {
		mergerFilesNative(mJni, inFiles, outFile, isDeletedInFiles);
	}

	public boolean isMerging() {
		return isMergingNative(mJni);
	}

	/**
	 * Copies the list into an array sized to the list and delegates to mergeFiles. A null list
	 * throws NullPointerException here.
	 */
	public void mergerFiles(List<String> inFiles, String outFile, boolean isDeletedInFiles) {
		mergeFiles(inFiles.toArray(new String[inFiles.size()]), outFile, isDeletedInFiles);
	}
	
	public void cancel() {
		cancelNative(mJni);
	}
	
	/**
	 * The codes are not in event order: began 0, ended 1, merging 2, failed 3, cancel 4.
	 */
	private static final int MERGER_TYPE_BEGAN = 0;
	private static final int MERGER_TYPE_MERGING = 2;
	private static final int MERGER_TYPE_ENDED = 1;
	private static final int MERGER_TYPE_CANCEL = 4;
	private static final int MERGER_TYPE_FAILED = 3;
	/**
	 * Nothing in this class's Java methods calls it. Only the merging code forwards percent. Any
	 * code outside 0–4 falls through every branch and is ignored.
	 */
	private void onMergerCallback(int mergerType, float percent) {
		if (mFFVideoMergerCallback == null) {
			return;
		}
		
		if (mergerType == MERGER_TYPE_MERGING) {
			mFFVideoMergerCallback.onVideoMerging(this, percent);
		} else if (mergerType == MERGER_TYPE_BEGAN) {
			mFFVideoMergerCallback.onVideoMergerBegan(this);
		} else if (mergerType == MERGER_TYPE_ENDED) {
			mFFVideoMergerCallback.onVideoMergerEnded(this);
		} else if (mergerType == MERGER_TYPE_CANCEL) {
			mFFVideoMergerCallback.onVideoMergerCancel(this);
		} else if (mergerType == MERGER_TYPE_FAILED) {
			mFFVideoMergerCallback.onVideoMergerFailed(this);
		}
	}
	
	private native long initNative(String mergerTag);
	private native void mergerFilesNative(long jni, String[] inFiles, String outFile, boolean isDeletedInFiles);
	private native boolean isMergingNative(long jni);
	private native void cancelNative(long jni);
	private native void uninitNative(long jni);
}
