/*
 * Java facade over the native "AmbaSDK" library, which drives a networked recording device: files,
 * recording, photos, settings, SD card, Wi-Fi, uploads and upgrades. One shared instance holds a
 * native handle and passes it to almost every native call. Callers get the instance, connect with
 * startWithIp, then call methods that mostly forward to a native counterpart and return its int
 * status or result object. Device info and the settings map are cached in fields, and both are
 * cleared on each startWithIp. Private callback methods turn integer event codes into calls on
 * listeners registered through the setters.
 */
package com.evvalia.ambasdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class AmbaSDK {
	
	public static final String MCU_UPGRADE_NAME = "Stm32FW.bin";
	public static final String FW_UPGRADE_NAME = "AmbaSysFW.bin";
	/**
	 * Each path joins a fixed device folder with the name constant above it, so renaming a name
	 * also changes its path.
	 */
	public static final String MCU_UPGRADE_PATH = "/tmp/SD0/" + MCU_UPGRADE_NAME;
	public static final String FW_UPGRADE_PATH = "/tmp/SD0/" + FW_UPGRADE_NAME;
	
	/**
	 * The adapter flag bit sits just above the 12 bits covered by AMBA_POWER_MASK, so both can be
	 * read from one int: 0x1050 & AMBA_POWER_MASK gives 0x050, and 0x1050 &
	 * AMBA_POWER_ADAPTER_FLAG is nonzero.
	 */
	public static final int AMBA_POWER_ADAPTER_FLAG = 0x1000;
	public static final int AMBA_POWER_MASK = 0x0FFF;
	
	
	/**
	 * Of these codes, getDeviceType only ever returns AmbaDeviceTypeA12 or AmbaDeviceTypeUnknown.
	 */
	public static final int AmbaDeviceTypeA7LA55 = 0;
	public static final int AmbaDeviceTypeA12 = 2;
	public static final int AmbaDeviceTypeUnknown = 3;
	
	
	
	/**
	 * Lazily created shared instance; getInstance fills it and clearInstance empties it.
	 */
	private static AmbaSDK sSDK = null;
	static {
		// Runs once at class initialization, so the library is loaded before the constructor's
		// initNative call; if loading fails the class cannot be used at all.
		System.loadLibrary("AmbaSDK");
	}
	
	public interface OnAmbaSDKFileUploadListener {
		public void onFileUploadBegan(String file);
		public void onFileUploadEnded(String file);
		public void onFileUploadCancel(String file);
		public void onFileUploadFailed(String file);
		public void onFileUploading(String file, int total, int current, float speed);
	}
	
	public interface OnAmbaSDKFileDownloadListener {
		public void onFileDownloadBegan(String file);
		public void onFileDownloadEnded(String file);
		public void onFileDownloadCancel(String file);
		public void onFileDownloadFailed(String file);
		public void onFileDownloading(String file, int total, int current, float speed);
	}
	
	public interface OnAmbaSDKNotificationListener {
		public void onSDKNotification(int type, String param);
	}
	
	/**
	 * The first call builds the instance, and with it a native handle; later calls return the same
	 * object until clearInstance.
	 */
	public static AmbaSDK getInstance() {
		if (sSDK != null) {
			return sSDK;
		}
		
		sSDK = new AmbaSDK();
		
		return sSDK;
	}
	
	/**
	 * Releases the native handle and drops the instance, so the next getInstance builds a fresh
	 * object with a new handle.
	 */
	public static void clearInstance() {
		if (sSDK != null) {
			sSDK.destroy();
			sSDK = null;
		}
	}
	
	/**
	 * Handle returned by initNative; it is zero before construction finishes and after destroy.
	 */
	private long				mJni = 0;
	
	/**
	 * Lazily filled by getAmbaDeviceInfo, getDeviceType and the list-all methods; reset by
	 * startWithIp, clear and clearAmbaDeviceInfo.
	 */
	private AmbaDeviceInfo		mAmbaDeviceInfo = null;
	
	/**
	 * Holds the last result of getAllCurrentSetting and is served by getCachedAllCurrentSetting.
	 */
	private AmbaSetting			mAmbaSetting = null;
	
	private AmbaSDK() {
		clear();
		mJni = initNative();
	}
	
	public void destroy() {
		// Releases the native side first, then zeroes the field so the object no longer holds the
		// released handle.
		uninitNative(mJni);
		mJni = 0;
	}
	
	/**
	 * Lets garbage collection release the native handle through destroy.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		destroy();
	}
	
	private void clear() {
		mAmbaDeviceInfo = null;
		mAmbaSetting = null;
	}
	
	/**
	 * The three logging methods pass no handle, so they do not depend on mJni.
	 */
	public void enableSDKLog(boolean enable) {
		enableSDKLogNative(enable);
	}
	
	public void startSDKLogFile(String path) {
		startSDKLogFileNative(path);
	}
	
	public void stopSDKLogFile() {
		stopSDKLogFileNative();
	}
	
	public int getErrorCode() {
		return getErrorCodeNative(mJni);
	}
	
	public void setSocketTimeout(int timeout) {
		setSocketTimeoutNative(mJni, timeout);
	}
	
	public int startWithIp(String host, String origin) {
		// Clears both caches so device info and settings from an earlier connection are not
		// returned; this overload passes option 0.
		clear();
		return startWithIpNative(mJni, host, origin, 0L);
	}
	
	public int startWithIp(String host, String origin, long option) {
		clear();
		return startWithIpNative(mJni, host, origin, option);
	}
	
	public int stop() {
		return stopNative(mJni);
	}
	
	public boolean isRunning() {
		return isRunningNative(mJni);
	}

	public AmbaDeviceInfo getAmbaDeviceInfo() {
		// Returns the cached info if present; otherwise it asks native once and caches the result.
		// A null result leaves the cache empty, so the next call asks again.
		if (mAmbaDeviceInfo != null) {
			return mAmbaDeviceInfo;
		}
		
		mAmbaDeviceInfo = getAmbaDeviceInfoNative(mJni);
		
		return mAmbaDeviceInfo;
	}
	
	public void clearAmbaDeviceInfo() {
		mAmbaDeviceInfo = null;
	}
	
	/**
	 * Returns AmbaDeviceTypeA12 for an A12 chip, otherwise AmbaDeviceTypeUnknown.
	 */
	public int getDeviceType() {
		// Fills the same cache as getAmbaDeviceInfo; the chip match ignores case, so "a12" also
		// counts.
		if (mAmbaDeviceInfo == null) {
			mAmbaDeviceInfo = getAmbaDeviceInfoNative(mJni);
		}
		
		if (mAmbaDeviceInfo != null) {
			if ("A12".equalsIgnoreCase(mAmbaDeviceInfo.chip)) {
				return AmbaDeviceTypeA12;
			}
		}
		
		return AmbaDeviceTypeUnknown;
	}
	
	public String pwd() {
		return pwdNative(mJni);
	}
	
	public int cdToPath(String path) {
		return cdToPathNative(mJni, path);
	}
	
	public ArrayList<AmbaFile> listFiles() {
		return listFilesNative(mJni);
	}
	
	public ArrayList<AmbaFile> listFilesInPath(String path) {
		// Removes one trailing slash before the native call: "/DCIM/" becomes "/DCIM", but
		// "/DCIM//" only becomes "/DCIM/".
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		
		return listFilesInPathNative(mJni, path);
	}
	
	public ArrayList<AmbaFile> listSubFiles(String path, int now, int depth) {
		// When depth > 0, levels now = 0 to depth-1 are listed and now == depth returns null;
		// depth <= 0 means no limit. With now 0 and depth 5, a folder reached at now 5 adds
		// nothing.
		if (depth > 0 ? now < depth : true) {
			
		} else {
			return null;
		}
		
		Log.e("list", "now = " + now + ", depth = " + depth);
		
		ArrayList<AmbaFile> out = new ArrayList<AmbaFile>();
		ArrayList<AmbaFile> list = listFilesInPath(path);
		// Flattens the tree: directories add only the files found beneath them, never themselves,
		// and null or empty sub-results are skipped.
		for (AmbaFile file: list) {
			if (file.isDirectory()) {
				ArrayList<AmbaFile> sublist = listSubFiles(file.filepath, now + 1, depth);
				if (sublist != null && sublist.size() > 0) {
					out.addAll(sublist);
				}
			} else {
				out.add(file);
			}
		}
		
		return out;
	}
	
	public ArrayList<AmbaFile> listAllMediaFiles() {
		// Fills the info cache if needed; null means no info or no media folder, while an empty
		// list means the folder holds no files.
		if (mAmbaDeviceInfo == null) {
			getAmbaDeviceInfo();
		}
		
		if (mAmbaDeviceInfo == null || mAmbaDeviceInfo.mediaFolder == null) {
			return null;
		}
		
		ArrayList<AmbaFile> out = new ArrayList<AmbaFile>();
		
		// Searches at most five folder levels below the media folder, as traced in listSubFiles.
		ArrayList<AmbaFile> list = listSubFiles(mAmbaDeviceInfo.mediaFolder, 0, 5);
		for (AmbaFile file: list) {
			// Entries without a filename are dropped before sorting.
			if (file.filename == null) {
				continue;
			}
			
			out.add(file);
		}
		
		// Sorts in place with the comparator AmbaFile supplies.
		Collections.sort(out, AmbaFile.fileTimeDescComparator);
		
		return out;
	}
	
	public ArrayList<AmbaFile> listAllEventFiles() {
		if (mAmbaDeviceInfo == null) {
			getAmbaDeviceInfo();
		}
		
		// The same null rule as listAllMediaFiles applies, here to the event folder.
		if (mAmbaDeviceInfo == null || mAmbaDeviceInfo.eventFolder == null) {
			return null;
		}
		
		ArrayList<AmbaFile> out = new ArrayList<AmbaFile>();
		
		ArrayList<AmbaFile> list = listSubFiles(mAmbaDeviceInfo.eventFolder, 0, 5);
		for (AmbaFile file: list) {
			if (file.filename == null) {
				continue;
			}
			
			// Keeps only names ending in "MP4" or "mp4"; mixed-case endings such as "Mp4" are
			// dropped.
			if (file.filename.endsWith("MP4") || file.filename.endsWith("mp4")) {
				
			} else {
				continue;
			}
			
			out.add(file);
		}
		
		Collections.sort(out, AmbaFile.fileTimeDescComparator);
		
		return out;
	}
	
	public AmbaFileInfo getDeviceFileInfo(String filepath) {
		return getDeviceFileInfoNative(mJni, filepath);
	}
	
	public int downloadDeviceFile(String remote, String local) {
		return downloadDeviceFileNative(mJni, remote, local);
	}
	
	public int downloadDeviceFileThumb(String remote, String local) {
		return downloadDeviceFileThumbNative(mJni, remote, local);
	}
	
	public int downloadDevicePhotoThumb(String remote, String local) {
		return downloadDevicePhotoThumbNative(mJni, remote, local);
	}
	
	public int deleteDeviceFile(String filepath) {
		return deleteDeviceFileNative(mJni, filepath);
	}
	
	public void cancelDownloadFile() {
		cancelDownloadFileNative(mJni);
	}
	
	public String fileRtspPath(AmbaFile file, boolean hd) {
		// Joins a fixed RTSP host with the file's device path as is, so filepath must begin with
		// "/" to form a valid URL.
		return "rtsp://192.168.40.1" + file.filepath;
	}
	
	public String liveRtspPath() {
		return "rtsp://192.168.40.1/live";
	}
	
	public int startDeviceRecord() {
		return startDeviceRecordNative(mJni);
	}
	
	public int stopDeviceRecord() {
		return stopDeviceRecordNative(mJni);
	}
	
	public int stopDeviceVF() {
		return stopDeviceVFNative(mJni);
	}
	
	public String deviceTakePhoto() {
		return deviceTakePhotoNative(mJni);
	}
	
	public AmbaSetting getAllCurrentSetting() {
		// Always asks native and overwrites the cache, even with null.
		mAmbaSetting = getAllCurrentSettingNative(mJni);
		return mAmbaSetting;
	}
	
	/**
	 * Makes no native call; returns null before the first getAllCurrentSetting, or after
	 * startWithIp or clearCachedAllCurrentSetting.
	 */
	public AmbaSetting getCachedAllCurrentSetting() {
		return mAmbaSetting;
	}
	
	public void clearCachedAllCurrentSetting() {
		mAmbaSetting = null;
	}
	
	public int getDeviceStatus() {
		return getDeviceStatusNative(mJni);
	}
	
	public int getDeviceRecordTime() {
		return getDeviceRecordTimeNative(mJni);
	}
	
	public int getSDCardTotalSpace() {
		return getSDCardTotalSpaceNative(mJni);
	}
	
	public int getSDCardFreeSpace() {
		return getSDCardFreeSpaceNative(mJni);
	}
	
	public int formatSDCard() {
		return formatSDCardNative(mJni);
	}
	
	public int restoreDevice() {
		return restoreDeviceNative(mJni);
	}
	
	public int rebootDevice() {
		return rebootDeviceNative(mJni);
	}
	
	public int settingDeviceTime(String time) {
		return settingDeviceTimeNative(mJni, time);
	}
	
	public int settingDeviceVideoResolution(int type) {
		return settingDeviceVideoResolutionNative(mJni, type);
	}
	
	public int settingDeviceMicrophone(boolean on) {
		return settingDeviceMicrophoneNative(mJni, on);
	}
	
	public int settingDeviceSpeaker(boolean on) {
		return settingDeviceSpeakerNative(mJni, on);
	}
	
	public int settingDeviceItem(String key,  String arg) {
		return settingDeviceItemNative(mJni, key, arg);
	}
	
	public int settingSingleItem(String key, String value) {
		return settingSingleItemNative(mJni, key, value);
	}
	
	public String getSettingItem(String item) {
		return getSettingItemNative(mJni, item);
	}
	
	public String getSettingSingleItem(String key) {
		return getSettingSingleItemNative(mJni, key);
	}
	
	public int getPower() {
		return getPowerNative(mJni);
	}
	
	public int settingA12TcpType() {
		return settingA12TcpTypeNative(mJni);
	}
	
	public int resetDeviceVF() {
		return resetDeviceVFNative(mJni);
	}
	
	public String getWiFiSetting() {
		return getWiFiSettingNative(mJni);
	}
	
	public String getSTAWiFiSetting() {
		return getSTAWiFiSettingNative(mJni);
	}
	
	public int settingWiFiSSID(String name) {
		return settingWiFiSSIDNative(mJni, name);
	}
	
	public int settingWiFiPassword(String value) {
		return settingWiFiPasswordNative(mJni, value);
	}
	
	public int uploadFile(String remotePath, String localPath) {
		return uploadFileNative(mJni, remotePath, localPath);
	}
	
	public void cancelUpload() {
		cancelUploadNative(mJni);
	}
	
	public int upgrade(String path) {
		return upgradeNative(mJni, path);
	}
	
	public AmbaData getGPSInfo() {
		return getGPSInfoNative(mJni);
	}
	
	private OnAmbaSDKFileDownloadListener mOnAmbaSDKFileDownloadListener = null;
	public void setOnAmbaSDKFileDownloadListener(OnAmbaSDKFileDownloadListener l) {
		mOnAmbaSDKFileDownloadListener = l;
	}
	
	/**
	 * Event codes for the download callback; the upload codes below reuse the same values 0 to 4.
	 */
	private static int	SDK_FILE_DOWNLOAD_BEGAN		= 0;
	private static int	SDK_FILE_DOWNLOAD_ENDED		= 1;
	private static int	SDK_FILE_DOWNLOADING		= 2;
	private static int	SDK_FILE_DOWNLOAD_FAILED	= 3;
	private static int	SDK_FILE_DOWNLOAD_CANCEL	= 4;
	
	/**
	 * Maps an event code to one listener method; progress events carry total, current and speed,
	 * while the others pass only the file. A null listener or an unmatched code drops the event.
	 */
	private void onSDKFileDownloadCallback(int type, String file, int total, int current, float speed) {
		if (mOnAmbaSDKFileDownloadListener == null) {
			return;
		}
		
		if (type == SDK_FILE_DOWNLOADING) {
			mOnAmbaSDKFileDownloadListener.onFileDownloading(file, total, current, speed);
		} else if (type == SDK_FILE_DOWNLOAD_BEGAN) {
			mOnAmbaSDKFileDownloadListener.onFileDownloadBegan(file);
		} else if (type == SDK_FILE_DOWNLOAD_ENDED) {
			mOnAmbaSDKFileDownloadListener.onFileDownloadEnded(file);
		} else if (type == SDK_FILE_DOWNLOAD_FAILED) {
			mOnAmbaSDKFileDownloadListener.onFileDownloadFailed(file);
		} else if (type == AmbaSDK.SDK_FILE_DOWNLOAD_CANCEL) {
			mOnAmbaSDKFileDownloadListener.onFileDownloadCancel(file);
		}
	}
	
	
	private OnAmbaSDKFileUploadListener mOnAmbaSDKFileUploadListener = null;
	public void setOnAmbaSDKFileUploadListener(OnAmbaSDKFileUploadListener l) {
		mOnAmbaSDKFileUploadListener = l;
	}
	
	private static int	SDK_FILE_UPLOAD_BEGAN		= 0;
	private static int	SDK_FILE_UPLOAD_ENDED		= 1;
	private static int	SDK_FILE_UPLOADING			= 2;
	private static int	SDK_FILE_UPLOAD_FAILED		= 3;
	private static int	SDK_FILE_UPLOAD_CANCEL		= 4;
	
	/**
	 * Dispatches the same way as the download callback, to the upload listener.
	 */
	private void onSDKFileUploadCallback(int type, String file, int total, int current, float speed) {
		if (mOnAmbaSDKFileUploadListener == null) {
			return;
		}
		
		if (type == AmbaSDK.SDK_FILE_UPLOADING) {
			mOnAmbaSDKFileUploadListener.onFileUploading(file, total, current, speed);
		} else if (type == AmbaSDK.SDK_FILE_UPLOAD_BEGAN) {
			mOnAmbaSDKFileUploadListener.onFileUploadBegan(file);
		} else if (type == AmbaSDK.SDK_FILE_UPLOAD_ENDED) {
			mOnAmbaSDKFileUploadListener.onFileUploadEnded(file);
		} else if (type == AmbaSDK.SDK_FILE_UPLOAD_FAILED) {
			mOnAmbaSDKFileUploadListener.onFileUploadFailed(file);
		} else if (type == AmbaSDK.SDK_FILE_UPLOAD_CANCEL) {
			mOnAmbaSDKFileUploadListener.onFileUploadCancel(file);
		}
	}
	
	private OnAmbaSDKNotificationListener mOnAmbaSDKNotificationListener = null;
	public void setOnAmbaSDKNotificationListener(OnAmbaSDKNotificationListener l) {
		mOnAmbaSDKNotificationListener = l;
	}
	
	/**
	 * Called from native code to forward a notification to the listener.
	 */
	private void onSDKNotificationCallback(int type, String param) {
		// Notifications arriving with no listener set are dropped.
		if (mOnAmbaSDKNotificationListener == null) {
			return;
		}
		
		mOnAmbaSDKNotificationListener.onSDKNotification(type, param);
	}
	
	/**
	 * Native counterparts of the public methods; the logging ones take no handle, and all the rest
	 * except initNative take mJni.
	 */
	private native long initNative();
	private native void uninitNative(long handle);
	private native void enableSDKLogNative(boolean enable);
	private native void startSDKLogFileNative(String path);
	private native void stopSDKLogFileNative();
	private native int getErrorCodeNative(long handle);
	private native void setSocketTimeoutNative(long handle, int ms);
	private native int startWithIpNative(long handle, String ip, String origin, long option);
	private native int stopNative(long handle);
	private native boolean isRunningNative(long handle);
	private native AmbaDeviceInfo getAmbaDeviceInfoNative(long handle);
	private native String pwdNative(long handle);
	private native int cdToPathNative(long handle, String path);
	private native ArrayList<AmbaFile> listFilesNative(long handle);
	private native ArrayList<AmbaFile> listFilesInPathNative(long handle, String path);
	private native AmbaFileInfo getDeviceFileInfoNative(long handle, String filepath);
	private native int downloadDeviceFileNative(long handle, String from, String to);
	private native int downloadDeviceFileThumbNative(long handle, String remote, String local);
	private native int downloadDevicePhotoThumbNative(long handle, String remote, String local);
	private native int deleteDeviceFileNative(long handle, String file);
	private native void cancelDownloadFileNative(long handle);
	private native int startDeviceRecordNative(long handle);
	private native int stopDeviceRecordNative(long handle);
	private native int stopDeviceVFNative(long handle);
	private native String deviceTakePhotoNative(long handle);
	private native AmbaSetting getAllCurrentSettingNative(long handle);
	private native int getDeviceStatusNative(long handle);
	private native int getDeviceRecordTimeNative(long handle);
	private native int getSDCardTotalSpaceNative(long handle);
	private native int getSDCardFreeSpaceNative(long handle);
	private native int formatSDCardNative(long handle);
	private native int restoreDeviceNative(long handle);
	private native int rebootDeviceNative(long handle);
	private native int settingDeviceTimeNative(long handle, String time);
	private native int settingDeviceVideoResolutionNative(long handle, int type);
	private native int settingDeviceMicrophoneNative(long handle, boolean on);
	private native int settingDeviceSpeakerNative(long handle, boolean on);
	private native int settingDeviceItemNative(long handle, String key, String arg);
	private native int settingSingleItemNative(long handle, String key, String value);
	private native String getSettingItemNative(long handle, String item);
	private native int getPowerNative(long handle);
	private native int settingA12TcpTypeNative(long handle);
	private native int resetDeviceVFNative(long handle);
	private native String getWiFiSettingNative(long handle);
	private native String getSTAWiFiSettingNative(long handle);
	private native int settingWiFiSSIDNative(long handle, String name);
	private native int settingWiFiPasswordNative(long handle, String value);
	private native int uploadFileNative(long handle, String remotePath, String localPath);
	private native void cancelUploadNative(long handle);
	private native String getSettingSingleItemNative(long handle, String key);
	private native AmbaData getGPSInfoNative(long handle);
	private native int upgradeNative(long handle, String path);
}
