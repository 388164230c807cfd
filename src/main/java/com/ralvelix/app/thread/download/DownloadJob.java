/*
 * Wraps one camera file download as a job for a priority job queue. Each job is built with a
 * priority and an optional tag, persisted, and placed in one shared group so that downloads run
 * one after another. When the queue runs the job, onRun picks a VideoSyncHelper download method
 * from the file's download type. A thrown error cancels the job instead of retrying it, which
 * leads to onCancel.
 */
package com.ralvelix.app.thread.download;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvelix.app.config.VideoSyncHelper;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.util.LogUtils;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.evvalia.ambasdk.AmbaSDK;

public class DownloadJob extends Job {
    /**
     * Queue priorities, where a higher value runs first: thumbnails (600) come before images
     * (500), which come before full videos (400).
     */
    public static final int DOWNLOAD_PRIORITY_IMAGE = 500;
    public static final int DOWNLOAD_PRIORITY_VIDEO = 400;
    public static final int DOWNLOAD_PRIORITY_VIDEO_THUMB = 600;
    private VideoAmbaFile videoAmbaFile = null;
    public static final String DOWNLOAD_TAG = "download_tag";


    public DownloadJob(VideoAmbaFile videoAmbaFile, int priority) {
        // persist() keeps the job across app restarts, and the shared group name makes the queue
        // run these downloads one at a time.
        super(new Params(priority).persist().groupBy("downloadTask"));
        this.videoAmbaFile = videoAmbaFile;
        LogUtils.debug("下载job初始化");
    }

    public DownloadJob(VideoAmbaFile videoAmbaFile, String tag, int priority) {
        // The tag lets a caller find or cancel these jobs as a set, using a value such as
        // DOWNLOAD_TAG.
        super(new Params(priority).persist().addTags(tag).groupBy("downloadTask"));
        this.videoAmbaFile = videoAmbaFile;
        LogUtils.debug("下载job初始化");
    }

    @Override
    public void onAdded() {
        LogUtils.debug("下载job添加任务" + videoAmbaFile.getFilePath());
    }

    /**
     * Runs on a queue worker thread; a download type that matches none of the three branches ends
     * the job without downloading anything.
     */
    @Override
    public void onRun() {
        // 102 / 104: video thumbnail or photo thumbnail, 101: video, 103: photo
        if (videoAmbaFile.getDownloadType() == VideoAmbaFile.DOWNLOAD_TYPE_VIDEO_THUMB_FLAG || videoAmbaFile.getDownloadType() == VideoAmbaFile.DOWNLOAD_TYPE_VIDEO_BIG_THUMB_FLAG) {
            LogUtils.debug("下载视频图片开始" + videoAmbaFile.getFilePath());
            VideoSyncHelper.downloadH264(getApplicationContext(), AmbaSDK.getInstance(), videoAmbaFile);
        } else if (videoAmbaFile.getDownloadType() == VideoAmbaFile.DOWNLOAD_TYPE_VIDEO_FLAG) {
            LogUtils.debug("下载视频开始" + videoAmbaFile.getFilePath());
            VideoSyncHelper.downloadMp4(getApplicationContext(), AmbaSDK.getInstance(), videoAmbaFile);
        } else if (videoAmbaFile.getDownloadType() == VideoAmbaFile.DOWNLOAD_TYPE_IMAGE_FLAG) {
            LogUtils.debug("下载图片开始" + videoAmbaFile.getFilePath());
            VideoSyncHelper.downloadPhoto(getApplicationContext(), AmbaSDK.getInstance(), videoAmbaFile);
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        LogUtils.debug("下载job取消..." + videoAmbaFile.getFilePath());
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        // Every failure cancels at once, whatever runCount is, so a failed download is never
        // retried and onCancel is called instead.
        return RetryConstraint.CANCEL;
    }

    public VideoAmbaFile getVideoAmbaFile() {
        return videoAmbaFile;
    }

    @Override
    public String toString() {
        return "DownloadJob{" +
                "videoAmbaFile=" + videoAmbaFile +
                '}';
    }
}
