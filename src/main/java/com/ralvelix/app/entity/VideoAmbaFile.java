/*
 * A serializable model of one recording or image listed from the device. It keeps the remote name,
 * path, size and timestamp, local paths for the downloaded video and thumbnails, UI show and
 * download flags, a download type code and a progress value. compareTo orders instances by
 * fileTime, newest first, so a sorted list shows the latest files at the top. The selection flag
 * is held in a shared AtomicBoolean object rather than a plain boolean, so several holders can
 * flip it in place.
 */
package com.ralvelix.app.entity;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 程序-amba file
 */
public class VideoAmbaFile implements Serializable, Comparable<VideoAmbaFile> {
    /**
     * The fixed serialVersionUID keeps previously serialized instances readable. Changing it makes
     * their deserialization fail.
     */
    private static final long serialVersionUID = -2701739273368158488L;

    //日期
    private Long fileTime ;
    //文件名
    private String fileName;
    //文件路径
    private String filePath;
    //文件大小
    private long  fileSize;
    //已下载视频文件位置
    private  String downloadh264File = "";
    //已下载缩略图文件位置
    private  String locationFileThumb = "";

    /**
     * Like the other local path fields, this defaults to an empty string rather than null, so a
     * freshly built instance can be tested with isEmpty. The full constructor can still store
     * null.
     */
    private  String locationImageThumb = "";

    private  String fileDirTime = "";
    //是否UI显示
    private boolean show = false;
    //是否下载
    private boolean download ;

    //下载图片文件标识
    public static final int DOWNLOAD_TYPE_IMAGE_FLAG = 103;
    //下载视频缩略图标识
    public static final int DOWNLOAD_TYPE_VIDEO_THUMB_FLAG = 102;

    //下载视频大缩略图标识
    public static final int DOWNLOAD_TYPE_VIDEO_BIG_THUMB_FLAG = 104;
    //下载视频文件标识
    public static final int DOWNLOAD_TYPE_VIDEO_FLAG = 101;

    /**
     * Returns one of the DOWNLOAD_TYPE_* codes once set. The default is 0, which matches none of
     * them.
     */
    public int getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    //下载文件类型
    private int downloadType ;

    /**文件类型*/
    private int fileType;

    /**
     * Starts false. The same AtomicBoolean object is returned by IsSelect and can be replaced
     * through setSelect.
     */
    private AtomicBoolean select = new AtomicBoolean(false);

    /**
     * No range is enforced, and the value stays 0 until it is set.
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    //下载进度
    private int  progress;

    /**
     * Returns the live flag object, not a copy. Callers change the selection with set or
     * compareAndSet on it, and the change is seen by every holder of that object.
     */
    public AtomicBoolean IsSelect() {
        return select;
    }

    public void setSelect(AtomicBoolean select) {
        this.select = select;
    }

    /**
     * Leaves fileTime null, so it must be set before sorting; otherwise compareTo fails when it
     * unboxes the value.
     */
    public VideoAmbaFile() {
    }

    public Long getFileTime() {
        return fileTime;
    }

    public void setFileTime(Long fileTime) {
        this.fileTime = fileTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDownloadh264File() {
        return downloadh264File;
    }

    public void setDownloadh264File(String downloadh264File) {
        this.downloadh264File = downloadh264File;
    }

    public String getLocationFileThumb() {
        return locationFileThumb;
    }

    public void setLocationFileThumb(String locationFileThumb) {
        this.locationFileThumb = locationFileThumb;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFileDirTime() {
        return fileDirTime;
    }

    public void setFileDirTime(String fileDirTime) {
        this.fileDirTime = fileDirTime;
    }

    /**
     * Does not touch downloadType, progress or select, so they keep their defaults of 0, 0 and
     * false.
     */
    public VideoAmbaFile(Long fileTime, String fileName, String filePath, long fileSize, String downloadh264File, String locationFileThumb, String locationImageThumb, String fileDirTime, int fileType, boolean show, boolean download) {
        this.fileTime = fileTime;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.downloadh264File = downloadh264File;
        this.locationFileThumb = locationFileThumb;
        this.locationImageThumb = locationImageThumb;
        this.fileDirTime = fileDirTime;
        this.fileType = fileType;
        this.show = show;
        this.download = download;
    }

    @Override
    public String toString() {
        return "VideoAmbaFile{" +
                "fileTime=" + fileTime +
                ", fileName='" + fileName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", fileSize=" + fileSize +
                ", downloadh264File='" + downloadh264File + '\'' +
                ", locationFileThumb='" + locationFileThumb + '\'' +
                ", locationImageThumb='" + locationImageThumb + '\'' +
                ", fileDirTime='" + fileDirTime + '\'' +
                ", fileType=" + fileType +
                ", show=" + show +
                ", download='" + download + '\'' +
                ", downloadType=" + downloadType +
                ", select=" + select +
                ", progress=" + progress +
                '}';
    }

    // 按时间倒序排列
    @Override
    public int compareTo(VideoAmbaFile another) {

        // Reverses the natural order. For example, with this.fileTime = 100 and another.fileTime =
        // 200 the result is 1, so the 200 entry sorts first. Equal times give 0, which sorted sets
        // treat as duplicates.
        int i;
        if (fileTime< another.fileTime) {
            i = 1;
        }
        else if(fileTime> another.fileTime){
            i = -1;
        }else {
            i = 0;
        }
        return i;
    }

    /**
     * Both getShow and isShow read the same field.
     */
    public boolean getShow() {
        return show;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getLocationImageThumb() {
        return locationImageThumb;
    }

    public void setLocationImageThumb(String locationImageThumb) {
        this.locationImageThumb = locationImageThumb;
    }

    public boolean getDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }
}
