/*
 * Connects to the camera through the AmbaSDK singleton, turns its media listings into
 * VideoAmbaFile records, and copies files into the app's download folder. initSdk has to succeed
 * first, because both listing methods return an empty list while the SDK is not running.
 * syncPhotos merges the device's jpg and jpeg list with the rows already in VideoFileStore,
 * inserting only new ones, and then filters out entries whose local copy is gone. The three
 * download methods share one pattern: pick a target path, download only when no file is there, and
 * write the resulting path onto the record passed in. downloadPhoto and downloadMp4 then also
 * insert that record into a new VideoFileStore.
 */
package com.ralvelix.app.config;

import android.content.Context;

import com.ralvelix.app.database.VideoFileStore;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.util.FileUtils;
import com.ralvelix.app.util.LogUtils;
import com.ralvelix.app.util.NetworkUtils;
import com.ralvelix.app.util.StringUtils;
import com.evvalia.ambasdk.AmbaFile;
import com.evvalia.ambasdk.AmbaSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoSyncHelper {

    /**
     * Public entry point that uses the shared SDK instance; if the SDK is already running it
     * returns true at once without restarting it.
     */
    public static boolean initSdk(Context context) {
        return initSdk(context, AmbaSDK.getInstance());
    }

    /**
     * Starts the SDK against the host address from AppConfig and passes the phone's own Wi-Fi IP
     * as a dotted string. Any negative start code counts as failure, and zero or above counts as
     * success. SDK logging is switched off before each start attempt.
     */
    private static boolean initSdk(Context context, AmbaSDK ambaSDK) {
        if (!ambaSDK.isRunning()) {
            String wifiIp = NetworkUtils.getWifiIpString(context);
            ambaSDK.enableSDKLog(false);
            int code = ambaSDK.startWithIp(AppConfig.INSTANCE.getHostAddress(), wifiIp);
            LogUtils.debug( "初始化code：" + code);
            return code >= 0;
        }
        return true;
    }

    //图片处理
    private static List<VideoAmbaFile> listDevicePhotos() {
        // Returns an empty list, never null, when the SDK is not running, when the card status is
        // not "card_ok", or when the listing is null or empty.
        List<VideoAmbaFile> deviceFiles = new ArrayList<>();
        AmbaSDK ambaSDK = AmbaSDK.getInstance();
        if (ambaSDK.isRunning()) {
            // When the device status reads 3, recording and the viewfinder are stopped before the
            // card is queried; the same step appears in listDeviceVideos.
            if (AmbaSDK.getInstance().getDeviceStatus() == 3) {
                ambaSDK.stopDeviceRecord();
                ambaSDK.stopDeviceVF();
            }
            String status = ambaSDK.getSettingItem("camera_cardstatus");
            if (StringUtils.isEqual(status, "card_ok")) {
                ArrayList<AmbaFile> ambaFiles = ambaSDK.listAllMediaFiles();
                if (ambaFiles != null && ambaFiles.size()>0) {
                    for (AmbaFile file : ambaFiles) {
                        VideoAmbaFile videoAmbaFile = new VideoAmbaFile();
                        // Only names ending in jpg or jpeg are kept, and they are tagged file type
                        // 2. The directory time is derived from the file time by
                        // StringUtils.toDirTime. Other files are skipped, although a record object
                        // is created for each of them.
                        if (StringUtils.isEqual(StringUtils.getFileExtension(file.filename),"jpg")||
                                StringUtils.isEqual(StringUtils.getFileExtension(file.filename),"jpeg")) {
                            videoAmbaFile.setFileType(2);
                            videoAmbaFile.setFileTime(file.filetime);
                            videoAmbaFile.setFileName(file.filename);
                            videoAmbaFile.setFileSize(file.filesize);
                            videoAmbaFile.setFilePath(file.filepath);
                            videoAmbaFile.setFileDirTime(StringUtils.toDirTime(file.filetime));
                            deviceFiles.add(videoAmbaFile);
                        }
                    }
                }
            }
        }
        return deviceFiles;
    }

    /**
     * A device file counts as already stored only when both fileTime and filePath match. For
     * example, a device file with the same path but a different time is inserted as new. Each new
     * file goes into the store and also into storedFiles, so later device files are checked
     * against it as well. The list returned is the one store.queryFiles gave, which this method
     * adds to and removes from.
     */
    public static List<VideoAmbaFile> syncPhotos(VideoFileStore store){
        List<VideoAmbaFile> deviceFiles = listDevicePhotos();
        LogUtils.debug( "设备上图片数据：" + deviceFiles.size());
        List<VideoAmbaFile> storedFiles = store.queryFiles();
        LogUtils.debug( "本地数据库相册数据：" + storedFiles.size());

        if (deviceFiles.size() > 0) {
            if (storedFiles.size() > 0) {
                for (VideoAmbaFile remoteFile : deviceFiles) {
                    boolean notExists = true;
                    for (VideoAmbaFile localFile : storedFiles) {
                        // Both records need a non-null time, because longValue unboxes the Long;
                        // the device record also needs a non-null path.
                        if (remoteFile.getFileTime().longValue() == localFile.getFileTime().longValue()
                                && remoteFile.getFilePath().equals(localFile.getFilePath())) {
                            notExists = false;
                            break;
                        }
                    }
                    if (notExists) {
                        store.insert(remoteFile);
                        storedFiles.add(remoteFile);
                    }
                }
            } else {
                // With an empty store, all device files are inserted in one batch and the pairwise
                // scan is skipped.
                store.insertAll(deviceFiles);
                storedFiles.addAll(deviceFiles);
            }
        }
        // 删除本地文件不存在的视频数据；设备未连接时也删除本地不存在的图片
        for (Iterator<VideoAmbaFile> localIterator = storedFiles.iterator(); localIterator.hasNext(); ) {
            // This filter changes only the returned list; the rows stay in VideoFileStore. While
            // the SDK runs, only mp4 entries without a local mp4 file are dropped and photos are
            // kept. While it is stopped, mp4 entries are checked against getLocationFileThumb and
            // all others against getLocationImageThumb, so a photo that was never downloaded drops
            // out of the list. Removing through the iterator avoids a
            // ConcurrentModificationException.
            VideoAmbaFile localFile = localIterator.next();
            LogUtils.debug( "本地数据" + localFile.toString());
            if (AmbaSDK.getInstance().isRunning()) {
                if (StringUtils.isEqual( StringUtils.getFileExtension(localFile.getFileName()),"mp4")&&!FileUtils.pathExists(localFile.getLocationFileThumb())) {
                    localIterator.remove();
                }
            } else if (StringUtils.isEqual(StringUtils.getFileExtension(localFile.getFileName()),"mp4")) {
                if (!FileUtils.pathExists(localFile.getLocationFileThumb())) {
                    localIterator.remove();
                }
            } else if (!FileUtils.pathExists(localFile.getLocationImageThumb())) {
                localIterator.remove();
            }
        }
        return storedFiles;
    }

    //////视频处理
    public static List<VideoAmbaFile> listDeviceVideos() {
        // Builds one list from two SDK listings: mp4 media files tagged type 0, then mp4 event
        // files tagged type 1, so media entries always come first. A null listing is skipped. An
        // empty list comes back when the SDK is stopped or the card is not "card_ok".
        AmbaSDK ambaSDK = AmbaSDK.getInstance();
        List<VideoAmbaFile> deviceFiles = new ArrayList<>();
        if (ambaSDK.isRunning()) {
            if (AmbaSDK.getInstance().getDeviceStatus() == 3) {
                ambaSDK.stopDeviceRecord();
                ambaSDK.stopDeviceVF();
            }
            String status = ambaSDK.getSettingItem("camera_cardstatus");
            if (StringUtils.isEqual(status, "card_ok")) {
                ArrayList<AmbaFile> ambaFiles = ambaSDK.listAllMediaFiles();
                if (ambaFiles != null) {
                    LogUtils.debug("设备上数据：" + ambaFiles.size());
                    for (AmbaFile file : ambaFiles) {
                        VideoAmbaFile videoAmbaFile = new VideoAmbaFile();
                        if (StringUtils.isEqual("mp4", StringUtils.getFileExtension(file.filename))) {
                            videoAmbaFile.setFileType(0);
                            videoAmbaFile.setFileTime(file.filetime);
                            videoAmbaFile.setFileName(file.filename);
                            videoAmbaFile.setFileSize(file.filesize);
                            videoAmbaFile.setFilePath(file.filepath);
                            videoAmbaFile.setFileDirTime(StringUtils.toDirTime(file.filetime));
                            deviceFiles.add(videoAmbaFile);
                        }
                    }
                }
                LogUtils.debug( "设备上视频数据：" + deviceFiles.size());

                // Event files are listed only after the media loop and under the same card check,
                // so they are never fetched without a card.
                ArrayList<AmbaFile> ambaEventFiles = ambaSDK.listAllEventFiles();
                if (ambaEventFiles != null) {
                    LogUtils.debug( "设备上event数据：" + ambaEventFiles.size());
                    for (AmbaFile file : ambaEventFiles) {
                        VideoAmbaFile videoAmbaFile = new VideoAmbaFile();
                        if (StringUtils.isEqual(StringUtils.getFileExtension(file.filename),"mp4")) {
                            videoAmbaFile.setFileType(1);
                            videoAmbaFile.setFileTime(file.filetime);
                            videoAmbaFile.setFileName(file.filename);
                            videoAmbaFile.setFileSize(file.filesize);
                            videoAmbaFile.setFilePath(file.filepath);
                            videoAmbaFile.setFileDirTime(StringUtils.toDirTime(file.filetime));
                            deviceFiles.add(videoAmbaFile);
                        }
                    }
                }
            }
        }
        return deviceFiles;
    }

    /**
     * Synchronized on the class, so calls to this method run one at a time. Without a stored path
     * the target is "<fileTime>_<name without extension>.jpg" in the download dir, e.g. 1700000000
     * and "IMG001.jpg" give "1700000000_IMG001.jpg". Non-jpg names and failed downloads return "".
     */
    public static synchronized String downloadPhoto(Context context,AmbaSDK sdk,VideoAmbaFile file) {
        // The record is inserted into the store even when the download fails; its image path is
        // then "".
        if (StringUtils.isEqual(StringUtils.getFileExtension(file.getFileName()),"jpg")||
                StringUtils.isEqual(StringUtils.getFileExtension(file.getFileName()),"jpeg")) {

            File locationFile;
            if (StringUtils.isEmpty(file.getLocationImageThumb())) {
                String fileNameThumb = String.format("%d_%s.jpg", file.getFileTime(), FileUtils.stripExtension(file.getFileName()));
                locationFile = new File(FileUtils.getDownloadDir(context), fileNameThumb);
                }
            else {
                // A path already on the record is reused as it is, so a file downloaded earlier is
                // found at its old location.
                locationFile = new File(file.getLocationImageThumb());
            }
                // An existing file is taken as done and is only recorded; no size or content check
                // is made.
                if (!FileUtils.fileExists(locationFile)) {
                    int code = sdk.downloadDeviceFile(file.getFilePath(), locationFile.getAbsolutePath());
                    LogUtils.debug( "下载本地图片：code" + code);
                    if (code < 0) {
                        // Deleting the target removes any partial file, so the next call downloads
                        // again instead of finding the file present at the existence check.
                        FileUtils.deleteFilePath(locationFile.getAbsolutePath());
                        file.setLocationImageThumb("");
                    } else {
                        file.setLocationImageThumb(locationFile.getAbsolutePath());
                    }
                } else {
            file.setLocationImageThumb( locationFile.getAbsolutePath());
                }
            LogUtils.debug( "下载保存图片数据库：" + file.toString());
            // Each call opens a new VideoFileStore with the given context.
            VideoFileStore store = new VideoFileStore(context);

            store.insert(file);
            return file.getLocationImageThumb();
        } else {
            LogUtils.debug( "下载的不是jpg格式");

            return "";
        }
    }

    public static String downloadH264(Context context, AmbaSDK sdk, VideoAmbaFile file) {
        // Fetches the device's thumbnail stream for an mp4 through downloadDeviceFileThumb into
        // "<fileTime>_<name>.h264"; for example, 1700000000 and "EVT01.mp4" give
        // "1700000000_EVT01.h264". Unlike the other downloads, this method is not synchronized and
        // writes nothing to the store: the result lives only on the record passed in.
        if (StringUtils.isEqual(StringUtils.getFileExtension(file.getFileName()),"mp4")) {
            File locationFile;
            if (StringUtils.isEmpty(file.getDownloadh264File())) {
                String fileNameThumb = String.format("%d_%s.h264", file.getFileTime(), FileUtils.stripExtension(file.getFileName()));
                locationFile = new File(FileUtils.getDownloadDir(context), fileNameThumb);
            } else {
                locationFile = new File(file.getDownloadh264File());
            }
            if (!FileUtils.fileExists(locationFile)) {
                LogUtils.debug( "下载h264:" + file.getFilePath() + "," + locationFile.getAbsolutePath());
                int code = sdk.downloadDeviceFileThumb(file.getFilePath(), locationFile.getAbsolutePath());
                // A failed download returns "", as getDownloadh264File on the file then shows.
                if (code < 0) {
                    LogUtils.debug( "下载h264code" + code + "----" + file.getFilePath() + "," + locationFile.getAbsolutePath());
                    file.setDownloadh264File("");
                } else {
                    file.setDownloadh264File(locationFile.getAbsolutePath());
                }
            } else {
                file.setDownloadh264File(locationFile.getAbsolutePath());
            }
            LogUtils.debug( "下载h264文件存在：" + locationFile.getAbsolutePath());

            return file.getDownloadh264File();
        } else {
            LogUtils.debug( "不是视频文件");
            return "";
        }
    }

    /**
     * Downloads the mp4 to "<fileTime>_<name>.mp4" unless a path is stored, marks it downloaded
     * and inserts it into the store. Names that are not mp4 and failed downloads return "", and a
     * failed download is neither marked nor stored.
     */
    public static String downloadMp4(Context context, AmbaSDK sdk, VideoAmbaFile file) {
        if (StringUtils.isEqual(StringUtils.getFileExtension(file.getFileName()),"mp4")) {
            File locationFile;
            if (StringUtils.isEmpty(file.getLocationFileThumb())) {
                String fileNameThumb = String.format("%d_%s.mp4", file.getFileTime(), FileUtils.stripExtension(file.getFileName()));
                locationFile = new File(FileUtils.getDownloadDir(context), fileNameThumb);
            } else {
                locationFile = new File(file.getLocationFileThumb());
            }
            // Whether the file exists is the only test: an existing target is recorded and stored
            // without being downloaded again.
            if (!FileUtils.fileExists(locationFile)) {
                LogUtils.debug( "下载Mp4路径：" + locationFile.getAbsolutePath());
                int code = sdk.downloadDeviceFile(file.getFilePath(), locationFile.getAbsolutePath());
                LogUtils.debug( "下载Mp4 code--->" + code);
                if (code < 0) {
                    FileUtils.deleteFilePath(locationFile.getAbsolutePath());
                    file.setLocationFileThumb("");
                    return "";
                } else {
                    file.setLocationFileThumb(locationFile.getAbsolutePath());
                }
            } else {
                file.setLocationFileThumb(locationFile.getAbsolutePath());
            }
            LogUtils.debug( "下载Mp4文件数据库：" + file.toString());

            // The download flag is set only on paths where the file is on disk, because the
            // failure branch returns before this line.
            file.setDownload(true);
            VideoFileStore store = new VideoFileStore(context);
            store.insert(file);
            // Returns the computed path instead of the record's field; on this branch the two are
            // equal.
            return locationFile.getAbsolutePath();
        } else {
            return "";
        }
    }
}
