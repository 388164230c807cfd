/*
 * Shows local files as date sections: each LocalGroupFile is one section with a time header, and
 * each VideoAmbaFile in it is a row with a thumbnail, a name and a clock time. Rows whose
 * extension is mp4 load a jpg from the download directory. Other rows ask Glide for the image
 * thumb. If that load fails, the row queues a DownloadJob and registers an ImageLoadCallback. When
 * the job is done, the callback loads the thumb into the view, but only if the view is still keyed
 * to the same file path. A tap opens the video or picture screen. A long press offers saving to
 * the gallery or deleting the file everywhere.
 */
package com.ralvelix.app.Modul.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelix.app.R;
import com.ralvelix.app.Modul.local.LocalShowPictureActivity;
import com.ralvelix.app.Modul.local.LocalVideoActivity;
import com.ralvelix.app.config.AppConfig;
import com.ralvelix.app.database.VideoFileStore;
import com.ralvelix.app.event.BusEvent;
import com.ralvelix.app.event.EventBusHelper;
import com.ralvelix.app.entity.LocalGroupFile;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.util.FileUtils;
import com.ralvelix.app.util.GalleryUtils;
import com.ralvelix.app.util.ImageLoader;
import com.ralvelix.app.util.LogUtils;
import com.ralvelix.app.util.MainHandler;
import com.ralvelix.app.util.StringUtils;
import com.ralvelix.app.view.iosDialog.IosAlertDialog;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ralvelix.app.thread.download.DownloadJob;
import com.evvalia.ambasdk.AmbaSDK;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.io.File;
import java.util.List;

public class AlbumAdapter extends SectionedRecyclerViewAdapter {

    /**
     * Shared by every row's download fallback; callbacks are added to it and remove themselves
     * from it.
     */
    private JobManager jobManager;
    private List<LocalGroupFile> files;

    private ImageLoadCallback imageLoadCallback;

    public AlbumAdapter(JobManager jobManager)
    {
        this.jobManager = jobManager;
    }

    /**
     * The first list passed in is kept as the backing list. Later calls clear it and copy the new
     * items into it, so a caller still holding that first list sees its contents replaced.
     */
    public void setFiles(List<LocalGroupFile> files)
    {
        if (this.files == null)
        {
            this.files = files;
        }
        else
        {
            this.files.clear();
            this.files.addAll(files);
        }
        notifyDataSetChanged();
    }

    @Override
    protected int getSectionCount()
    {
        // A null list gives zero sections, so the adapter can be attached before setFiles is
        // called.
        return files != null ? files.size() : 0;
    }

    @Override
    protected int getItemCountForSection(int section)
    {
        // Assumes the section index is in range and that the group's list is non-null.
        return files != null ? files.get(section).getList().size() : 0;
    }

    @Override
    protected boolean hasFooterInSection(int section)
    {
        // No section has a footer, so onCreateSectionFooterViewHolder returning null and the empty
        // footer bind are never reached through the base adapter.
        return false;
    }

    @Override
    protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType)
    {
        return createHeader(parent, viewType);
    }

    @Override
    protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType)
    {
        return createItem(parent, viewType);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType)
    {
        return null;
    }

    @Override
    protected void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section)
    {
        bindHeader((HeaderViewHolder)holder, section);
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int section, final int position)
    {

        bindItem((ItemViewHolder) holder,section, position);
    }

    @Override
    protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section)
    {
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        ImageView playIcon;
        TextView nameText;
        TextView timeText;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_image);
            playIcon = itemView.findViewById(R.id.video_stop);
            nameText = itemView.findViewById(R.id.iv_name);
            timeText = itemView.findViewById(R.id.tv_time);
        }
    }

    protected ItemViewHolder createItem(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_view, parent, false);
        return new ItemViewHolder(view);
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerTime;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerTime = itemView.findViewById(R.id.tv_time);

        }
    }

    protected HeaderViewHolder createHeader(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_time_header_view, parent, false);
        return new HeaderViewHolder(view);
    }

    protected void bindHeader(HeaderViewHolder holder, int section)
    {
            // A null group returns without setting text, so a recycled header keeps whatever text
            // it showed before.
            LocalGroupFile groupFile = files.get(section);
            if (groupFile == null)
            {
                return;
            }
            holder.headerTime.setText(groupFile.getTime());
    }

    protected void bindItem(ItemViewHolder holder, final int section, final int position)
    {
        LocalGroupFile groupFile = files.get(section);
        if (groupFile == null)
        {
            return;
        }

        // The position is relative to the section, so it indexes the group's own list rather than
        // a flat list.
        final VideoAmbaFile ambaFile = groupFile.getList().get(position);
        // Glide owns the view's plain tag, so the file the view now shows is kept under a key; late
        // results for a file the view no longer shows are dropped.
        holder.thumbnail.setTag(R.id.iv_image, ambaFile.getFilePath());
        holder.nameText.setText(ambaFile.getFileName());
        long fileTime = ambaFile.getFileTime();
        // Items show only the clock time, for example 14:05, because the section header carries
        // the group's time. The file time is in seconds.
        String time = StringUtils.formatTime(fileTime * 1000, "HH:mm");
        holder.timeText.setText(time);
        String ext = StringUtils.getFileExtension(ambaFile.getFileName());

        // The extension test ignores case, so "MP4" also takes the video branch and shows the play
        // icon.
        if (StringUtils.equalsIgnoreCase(ext, "mp4"))
        {
            holder.playIcon.setVisibility(View.VISIBLE);
            // The thumb name joins the file time and the name after FileUtils.stripExtension with
            // an underscore, so a file time of 42 gives "42_<stripped name>.jpg". It must match
            // the name the thumb was saved under.
            File thumbFile = new File(FileUtils.getDownloadDir(holder.thumbnail.getContext()), String.format("%d_%s.jpg",
                    ambaFile.getFileTime(), FileUtils.stripExtension(ambaFile.getFileName())));
            ImageLoader.loadImage(holder.itemView.getContext(), thumbFile.getAbsolutePath(),holder.thumbnail);
        }
        else
        {
            holder.playIcon.setVisibility(View.GONE);
            // A load still running into this view for the row it showed before is cancelled.
            Glide.with(holder.itemView.getContext()).clear(holder.thumbnail);
            Glide.with(holder.itemView.getContext())
                    .asBitmap()
                    .load(ambaFile.getLocationImageThumb())
                    .into(new SimpleTarget<Bitmap>() {

                        //加载出错回调
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            LogUtils.debug("失败");
                            // The file's download type is set to the image flag before it is
                            // handed to the DownloadJob.
                            ambaFile.setDownloadType(VideoAmbaFile.DOWNLOAD_TYPE_IMAGE_FLAG);
                            imageLoadCallback = new ImageLoadCallback(holder.thumbnail, ambaFile.getFilePath());
                            // The callback is registered before the job is queued, so a job that
                            // finishes quickly is not missed.
                            jobManager.addCallback(imageLoadCallback);
                            jobManager.addJobInBackground(new DownloadJob(ambaFile, DownloadJob.DOWNLOAD_PRIORITY_IMAGE));
                        }

                        //加载成功回调
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // A null bitmap is treated like a failed load and takes the same
                            // download fallback.
                            if (resource == null){
                                ambaFile.setDownloadType(VideoAmbaFile.DOWNLOAD_TYPE_IMAGE_FLAG);
                                imageLoadCallback = new ImageLoadCallback(holder.thumbnail, ambaFile.getFilePath());
                                jobManager.addCallback(imageLoadCallback);
                                jobManager.addJobInBackground(new DownloadJob(ambaFile, DownloadJob.DOWNLOAD_PRIORITY_IMAGE));
                            } else if (ambaFile.getFilePath().equals(holder.thumbnail.getTag(R.id.iv_image))) {
                                holder.thumbnail.setImageBitmap(resource);
                            }
                        }
                    });
        }

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {

                // The store is created on each long press and captured by the delete button's
                // listener.
                final VideoFileStore fileStore = new VideoFileStore(v.getContext());
                //点击对图片进行操作
                new IosAlertDialog(v.getContext())
                        .builder()
                        .setGone()
                        .setTitle("提示")
                        .setMsg("你选择对此文件进行")
                        .setNegativeButton("取消", null)
                        .setMButton("另存", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //复制到相册
                                LogUtils.debug("选中此文件加入相册 code--->" + ambaFile.getFileName());
                                // The match ignores case and can be anywhere in the name. Names
                                // containing "JPG" copy the image thumb, and all others copy the
                                // file thumb.
                                if (ambaFile.getFileName().toUpperCase().indexOf("JPG") != -1){
                                    // Here the context comes from the dialog button's view, not
                                    // the row's view.
                                    GalleryUtils.copyToAlbum(v.getContext(),ambaFile.getLocationImageThumb());
                                }else {
                                    GalleryUtils.copyToAlbum(v.getContext(),ambaFile.getLocationFileThumb());
                                }
                            }
                        })
                        .setPositiveButton("删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //删除本地文件及清楚数据库数据
                                fileStore.delete(ambaFile);
                                FileUtils.deleteFilePath(ambaFile.getLocationImageThumb());
                                FileUtils.deleteFilePath(ambaFile.getLocationFileThumb());
                                AmbaSDK.getInstance().deleteDeviceFile(ambaFile.getFilePath());
                                EventBusHelper.INSTANCE.post(new BusEvent(AppConfig.INSTANCE.getRecordStartCode(),ambaFile));
                            }
                        })
                        .show();
                return true;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //播放
                Intent intent = new Intent();
                String ext = StringUtils.getFileExtension(ambaFile.getFileName());
                // The same case-insensitive mp4 test as in binding picks the screen, so rows with
                // a play icon open the video activity.
                if (StringUtils.equalsIgnoreCase(ext, "mp4")){
                    intent.setClass(holder.itemView.getContext(), LocalVideoActivity.class);
                }else {
                    intent.setClass(holder.itemView.getContext(),LocalShowPictureActivity.class);
                }
                // The whole VideoAmbaFile is passed under the "file" key, so it must be a type
                // that Intent extras accept.
                intent.putExtra("file",ambaFile);
                holder.itemView.getContext().startActivity(intent);
            }

        });

    }

    /**
     * Registered on the whole JobManager, so it hears every finished job and filters by file path.
     * It removes itself once the job for its path is done.
     */
    private class ImageLoadCallback extends JobManagerCallbackAdapter {

        /**
         * This is the view that the download result is meant for. It can be rebound to another
         * file later, which is why its keyed tag is compared before loading.
         */
        private ImageView imageView;
        private String path;

        public ImageLoadCallback(ImageView imageView, String path)
        {
            this.imageView = imageView;
            this.path = path;
        }

        @Override
        public void onDone(@NonNull Job job)
        {
            // Every job passes through here, and each one is cast to DownloadJob. The callback
            // removes itself only when the job's path is its own, but the job's path is compared
            // again below before anything loads.
            if (path.equals(((DownloadJob) job).getVideoAmbaFile().getFilePath()))
            {
                jobManager.removeCallback(this);
            }
            if (job.isCancelled())
            {
                return;
            }

            final DownloadJob downloadJob = (DownloadJob) job;
            final String filePath = downloadJob.getVideoAmbaFile().getFilePath();
            // Glide and view updates must run on the main thread, and onDone is not assumed to run
            // there.
            MainHandler.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The view loads only if the downloaded thumb exists, the job's file is the one
                    // this callback was made for and the view still shows that file.
                    if (FileUtils.pathExists(downloadJob.getVideoAmbaFile().getLocationImageThumb())&&path.equals(filePath)&&imageView!=null&&path.equals(imageView.getTag(R.id.iv_image)))
                    {
                        LogUtils.debug("加载图片");
                        Glide.with(imageView.getContext()).load(downloadJob.getVideoAmbaFile().getLocationImageThumb()).into(imageView);
                    }
                }
            });

        }
    }
}
