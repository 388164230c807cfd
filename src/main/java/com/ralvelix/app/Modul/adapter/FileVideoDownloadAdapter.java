/*
 * Shows a queue of camera video downloads as a list and reports the live transfer of the first
 * row. Rows are appended with addVideo. Binding row 0 sets the SDK download listener, and its
 * callbacks run their UI work through the main handler. When a transfer ends, fails or is
 * cancelled, row 0 is removed and the list refreshed, so the next row becomes row 0 and sets its
 * own listener when it is bound again. Each row also has a confirmed cancel that stops the SDK
 * transfer and the download jobs, and shows a JPEG thumbnail cached in the download directory.
 */
package com.ralvelix.app.Modul.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.app.R;
import com.ralvelix.app.config.AppConfig;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.event.BusEvent;
import com.ralvelix.app.event.EventBusHelper;
import com.ralvelix.app.thread.JobQueueManager;
import com.ralvelix.app.thread.download.DownloadJob;
import com.ralvelix.app.util.BitmapDecoder;
import com.ralvelix.app.util.FileUtils;
import com.ralvelix.app.util.LogUtils;
import com.ralvelix.app.util.MainHandler;
import com.ralvelix.app.util.StringUtils;
import com.ralvelix.app.view.iosDialog.IosAlertDialog;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.TagConstraint;
import com.evvalia.ambasdk.AmbaSDK;
import com.evvalia.player.mediautils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileVideoDownloadAdapter extends RecyclerView.Adapter {

    /**
     * Download queue in display order; the callbacks below treat index 0 as the file being
     * transferred.
     */
    private List<VideoAmbaFile> videos = new ArrayList<>();
    private SetRecyclerAdapter.OnRecyclerViewListener listener;
    private Context context;
    private JobManager jobManager;
    /**
     * Public flag for callers; the end, failure and cancel callbacks reset it to false on the main
     * thread.
     */
    public AtomicBoolean downloading = new AtomicBoolean(false);

    public FileVideoDownloadAdapter(Context context) {
        this.context = context;

        // Shared job manager; in this adapter it is used only to cancel jobs carrying the download
        // tag.
        jobManager = JobQueueManager.Companion.getInstance().getJobManager();
    }

    /**
     * Resets progress so the row starts at 0%; the adapter is not notified here, so the caller
     * must refresh the list.
     */
    public void addVideo(VideoAmbaFile videoInfo) {
        videoInfo.setProgress(0);
        videos.add(videoInfo);
    }

    public void setOnRecyclerViewListener(SetRecyclerAdapter.OnRecyclerViewListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_file_video_download_item, null);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final VideoViewHolder videoHolder = (VideoViewHolder) holder;
        final VideoAmbaFile videoFile = videos.get(position);

        videoHolder.nameView.setText(videoFile.getFileName());
        videoHolder.sizeView.setText(StringUtils.formatSize(videoFile.getFileSize()));
        LogUtils.debug("进度改变："+videoFile.getProgress());

        // The button asks for confirmation first; the positive action stops the SDK transfer and
        // cancels every job tagged with the download tag, in the background.
        videoHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new IosAlertDialog(view.getContext()).builder().setGone().setTitle("取消下载").setMsg("你确定要取消下载文件吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AmbaSDK.getInstance().cancelDownloadFile();
                                jobManager.cancelJobsInBackground(null, TagConstraint.ANY, DownloadJob.DOWNLOAD_TAG);
                            }
                        })
                        .show();
            }
        });

        // Set to the default image first, because a recycled holder may still show another file's
        // thumbnail.
        videoHolder.thumbnail.setImageResource(R.mipmap.ic_image_thumb_default);
        // 显示预览图
        File thumbnail = new File(
                FileUtils.getDownloadDir(context),
                String.format("%d_%s.jpg", videoFile.getFileTime(), FileUtils.stripExtension(videoFile.getFileName())));
        // The cached thumbnail is named from the file time and the name passed through
        // stripExtension, joined by an underscore, with a .jpg suffix.
        if (!FileUtils.fileExists(thumbnail)) {

            String h264File = videoFile.getDownloadh264File();
            // With no cached JPEG, the downloaded H.264 file, if a path is set, is converted to a
            // 240x135 JPEG at the thumbnail path and then decoded; with no path the default image
            // stays.
            if (!StringUtils.isEmpty(h264File)){
                // h264 to jpeg
                MediaUtils.h264ToJpeg(h264File, thumbnail.getAbsolutePath(), 240, 135);
                Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(thumbnail.getAbsolutePath(), 240);
                videoHolder.thumbnail.setImageBitmap(bitmap);
            }
        }else {
            Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(thumbnail.getAbsolutePath(), 240);
            videoHolder.thumbnail.setImageBitmap(bitmap);
        }

        // The text shows the progress stored on the entity, so a rebind keeps the last percentage
        // instead of falling back to 0%.
        videoHolder.progressView.setTag(videoFile.getFilePath());
        videoHolder.progressView.setText(String.format("%d%%", videoFile.getProgress()));
        // Only the first row is the file being transferred, so only its bind sets the SDK download
        // listener. Its callbacks write to that row's holder and videoFile.
        if (position != 0) {
            return;
        }
        // Each bind of row 0 sets a new listener that captures this holder and videoFile, so
        // callbacks update whichever row was bound last at position 0.
        AmbaSDK.getInstance().setOnAmbaSDKFileDownloadListener(new AmbaSDK.OnAmbaSDKFileDownloadListener() {
            @Override
            public void onFileDownloadBegan(String s) {
                LogUtils.debug("视频onFileDownloadBegan开始："+s);
            }

            @Override
            public void onFileDownloadEnded(final String s) {
                // This row's transfer is over, so later transfers (album photos, say) no longer
                // reach it; the next first row sets its own listener when bound.
                AmbaSDK.getInstance().setOnAmbaSDKFileDownloadListener(null);
                // Posted before the main-thread work below and carries the app's current status
                // code.
                EventBusHelper.INSTANCE.post(new BusEvent(AppConfig.INSTANCE.getStatusCode()));
                LogUtils.debug("视频onFileDownloadEnded文件结束："+s);
                    // List changes and the view refresh run on the main thread. After row 0 is
                    // removed, the finished file is looked up in the download directory under the
                    // same name pattern as the thumbnail with .mp4, and it is opened if present.
                    MainHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The size check stops a late callback on an already emptied list from
                        // throwing.
                        if (videos.size()>=1){
                            videos.remove(0);
                            notifyDataSetChanged();
                        }
                        downloading.set(false);
                        File file = new File(
                                FileUtils.getDownloadDir(context),
                                String.format("%d_%s.mp4", videoFile.getFileTime(),
                                        FileUtils.stripExtension(videoFile.getFileName())));
                        if (FileUtils.fileExists(file))
                            BitmapDecoder.openFile(videoHolder.itemView.getContext(), file);
                    }
                });

            }

            @Override
            public void onFileDownloadFailed(String s) {
                // Unlike the end callback, this one leaves the listener set; it only removes row 0
                // and resets the flag.
                EventBusHelper.INSTANCE.post(new BusEvent(AppConfig.INSTANCE.getStatusCode()));
                LogUtils.debug("视频onFileDownloadFailed文件失败："+s);
                MainHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (videos.size()>=1){
                            videos.remove(0);
                            notifyDataSetChanged();
                        }

                        downloading.set(false);
                    }
                });
            }

            @Override
            public void onFileDownloadCancel(String s) {
LogUtils.debug("视频onFileDownloadCancel文件取消：");
                MainHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Here the bus event is posted on the main thread, inside the runnable,
                        // unlike in the end and failure callbacks.
                        EventBusHelper.INSTANCE.post(new BusEvent(AppConfig.INSTANCE.getStatusCode()));
                        if (videos.size()>=1){
                            videos.remove(0);
                            notifyDataSetChanged();
                        }
                        downloading.set(false);
                    }
                });

            }

            @Override
            public void onFileDownloading(String s, final int totalSize, final int currentSize, final float speed) {
                LogUtils.debug("视频onFileDownloading文件下载中："+s+"-currentSize:->"+currentSize+"--totalSize:->"+totalSize+"-speed:-->"+speed);
                // Float division avoids integer truncation: 512 of 2048 bytes gives 0.25 * 100 =
                // 25, shown as 25%.
                final int percent = (int) (currentSize * 1.0f / totalSize * 100);
                MainHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is stored on the entity as well as shown, so rebinding the row
                        // brings it back.
                        videoFile.setProgress(percent);
                        videoHolder.progressView.setText(String.format("%d%%", percent));
                        videoHolder.speedView.setText(StringUtils.formatSpeed(speed));
                        videoHolder.sizeView.setText(String.format("%s/%s", StringUtils.formatSize(currentSize), StringUtils.formatSize(totalSize)));
                    }
                });
            }

        });

    }


    @Override
    public int getItemCount() {
        return videos != null ? videos.size() : 0;
    }

    /**
     * Holds one row's views; the whole item view is clickable and reports its position to the
     * shared listener.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        ImageView downloadButton;
        TextView nameView;
        TextView speedView;
        TextView sizeView;
        TextView progressView;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_video);
            nameView = itemView.findViewById(R.id.tv_name);
            sizeView = itemView.findViewById(R.id.tv_size);
            speedView = itemView.findViewById(R.id.file_speek);
            downloadButton = itemView.findViewById(R.id.iv_download);
            progressView = itemView.findViewById(R.id.tv_proass);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getLayoutPosition is the position currently drawn, which can differ from the
                // adapter position while updates are pending.
                listener.onItemClick(getLayoutPosition());
            }
        }
    }
}
