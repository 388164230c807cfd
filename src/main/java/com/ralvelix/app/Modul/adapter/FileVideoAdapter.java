/*
 * Lists VideoAmbaFile items as fixed-size cells, each one third of the screen wide, and frames the
 * one at selectedPosition. Binding the selected cell reports it to OnRecyclerViewListener. A
 * thumbnail comes from ThumbnailCache if one is there. Otherwise, unless downloads are skipped, a
 * DownloadJob is queued, and the holder's ThumbnailCallback converts the downloaded h264 data to a
 * jpg, decodes it, caches it and shows it. The thumbnail view's tag holds the file path, and the
 * callback uses it to tell whether the view still shows the job's file.
 */
package com.ralvelix.app.Modul.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelix.app.R;
import com.ralvelix.app.util.BitmapDecoder;
import com.ralvelix.app.util.FileUtils;
import com.ralvelix.app.util.MainHandler;
import com.ralvelix.app.util.NetworkUtils;
import com.ralvelix.app.util.cache.ThumbnailCache;
import com.ralvelix.app.entity.VideoAmbaFile;
import com.ralvelix.app.thread.download.DownloadJob;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.evvalia.player.mediautils.MediaUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class FileVideoAdapter extends RecyclerView.Adapter {

    private JobManager jobManager;

    /**
     * The constructors replace this empty list with the list they are given, which may be null.
     */
    private ArrayList<VideoAmbaFile> files = new ArrayList<>();

    private int selectedPosition = 0;

    private Context context;

    private OnRecyclerViewListener listener;

    /**
     * When true, a cache miss leaves the placeholder thumbnail and queues no download.
     */
    private boolean skipDownload;

    private ThumbnailCache thumbnailCache;

    public FileVideoAdapter(Context context, JobManager jobManager) {
        // Passes a null list. getItemCount treats null as empty until setFiles supplies a list.
        this(context, null, jobManager);
    }

    public FileVideoAdapter(Context context, ArrayList<VideoAmbaFile> list, JobManager jobManager){
        this.files = list;
        this.context = context;
        this.jobManager = jobManager;
        thumbnailCache = new ThumbnailCache(context);
    }

    public void setSkipDownload(boolean skipDownload)
    {
        this.skipDownload = skipDownload;
    }

    public List<VideoAmbaFile> getFiles()
    {
        return files;
    }

    public void setFiles(ArrayList<VideoAmbaFile> files)
    {
        // The selection goes back to the first item whenever a new list is set.
        selectedPosition = 0;
        this.files = files;
        notifyDataSetChanged();
    }

    public VideoAmbaFile getFile(int position)
    {
        return files.get(position);
    }

    /**
     * Returns the previous position so the caller can redraw the row that lost the frame.
     */
    public int selectPosition(int position)
    {
        int oldPosition = this.selectedPosition;
        this.selectedPosition = position;
        return oldPosition;
    }

    public void refreshSelection(int position)
    {
        int lastSelection = selectPosition(position);
        // If the list shrank, the old position may no longer exist, so it is only redrawn when it
        // is below the current count.
        if (lastSelection < getItemCount())
        {
            notifyItemChanged(lastSelection);
        }
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener listener) {
        this.listener = listener;
    }

    public void releaseViewHolder(VideoViewHolder holder)
    {
        // Only the base behaviour runs here. The holder's ThumbnailCallback stays registered and
        // is reused when the holder is bound again.
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so an id follows the slot and not the file.
        return position;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createVideoViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        bindVideoViewHolder((VideoViewHolder) holder,position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        releaseViewHolder((VideoViewHolder)holder);
    }


    class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView nameText;
        ImageView typeIcon;
        RelativeLayout container;
        ThumbnailCallback callback;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_video_thumb);
            nameText = itemView.findViewById(R.id.iv_name);
            typeIcon = itemView.findViewById(R.id.iv_name2);
            container = itemView.findViewById(R.id.rl_b);
            // The width is a third of the screen, so a 1080 px screen gives 360 px cells. The
            // height is 65 dp converted to pixels.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(NetworkUtils.getScreenWidth(itemView.getContext()) / 3,
                    NetworkUtils.dpToPixels(65.0F,itemView.getContext()));
            itemView.setLayoutParams(params);
        }
    }

    @NonNull
    public VideoViewHolder createVideoViewHolder(@NonNull ViewGroup viewGroup, int i){
        // The layout is inflated without a parent, so the root's XML layout attributes are
        // dropped, and the holder sets its own size instead.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_file_video_set_item, null);
        return new FileVideoAdapter.VideoViewHolder(view);
    }


    public void bindVideoViewHolder(@NonNull final VideoViewHolder holder, final int position){
        final VideoAmbaFile file = files.get(position);
        if (position == selectedPosition)
        {
            holder.container.setBackgroundResource(R.drawable.shape_frame);
            // The listener fires on every bind of the selected row, including rebinds after a
            // notifyItemChanged, not just on a click.
            if (listener != null){
                listener.onItemSelected(position);
            }
        }
        else
        {
            holder.container.setBackgroundResource(0);
        }
        holder.nameText.setText(file.getFileName());
        holder.thumbnail.setTag(file.getFilePath());
        // The placeholder is set before the lookup so a recycled view never shows the previous
        // file's thumbnail while the new one loads.
        holder.thumbnail.setImageResource(R.mipmap.video_thumb_2x);
        holder.typeIcon.setImageResource(R.mipmap.ic_emergency_file);
        //如果filepath不为空
        if (!TextUtils.isEmpty(file.getFilePath()))
        {
            Bitmap bitmap = thumbnailCache.get(holder.thumbnail, file.getFilePath());
            //本地是否存在缩略图
            if (bitmap != null){
                holder.thumbnail.setImageBitmap(bitmap);
            }else {

                // The download type is set to the video-thumb flag before the file is given to a
                // DownloadJob.
                file.setDownloadType(VideoAmbaFile.DOWNLOAD_TYPE_VIDEO_THUMB_FLAG);

                if (!skipDownload)
                {
                    File thumbFile = new File(FileUtils.getDownloadDir(context), String.format("%d_%s.jpg",
                            file.getFileTime(), FileUtils.stripExtension(file.getFileName())));
                    // The callback follows the view's tag, so each view registers one, once.
                    if (holder.callback == null) {
                        holder.callback = new ThumbnailCallback(holder.thumbnail, thumbFile, thumbnailCache);
                        jobManager.addCallback(holder.callback);
                    }
                    // Each bind that misses the cache queues another job.
                    jobManager.addJobInBackground(new DownloadJob(file, DownloadJob.DOWNLOAD_PRIORITY_VIDEO_THUMB));
                }
            }

        }

        // The path test is case-sensitive, so only paths containing "EVENT" in capitals show the
        // type icon.
        if (!TextUtils.isEmpty(file.getFilePath()) && file.getFilePath().indexOf("EVENT") != -1){
            holder.typeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.typeIcon.setVisibility(View.GONE);
        }


        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured at bind time. refreshSelection redraws the old
                // row, and the next line redraws the new one so both frames update.
                refreshSelection(position);
                notifyItemChanged(selectedPosition);
            }
        });

    }


    public interface OnRecyclerViewListener {
        void onItemSelected(int position);
    }

    private static class ThumbnailCallback extends JobManagerCallbackAdapter {

        /**
         * The view is held through a soft reference so a pending callback does not keep it alive;
         * every use checks that it is still there.
         */
        private SoftReference<ImageView> imageRef;

        private ThumbnailCache cache;

        public ThumbnailCallback(ImageView imageView,  File jpegFile, ThumbnailCache thumbnailCache)
        {
            imageRef = new SoftReference<ImageView>(imageView);
            cache = thumbnailCache;
        }

        @Override
        public void onDone(@NonNull Job job)
        {
            if (job.isCancelled())
            {
                return;
            }

            final DownloadJob downloadJob = (DownloadJob) job;
            final String path = downloadJob.getVideoAmbaFile().getFilePath();
            // The view is updated only if it is still present, its tag still equals this job's
            // path, and the downloaded h264 file exists. Jobs for other files are ignored.
            if (imageRef.get() != null && path.equals(imageRef.get().getTag())
                    && FileUtils.pathExists(downloadJob.getVideoAmbaFile().getDownloadh264File()))
            {
                // The jpg name follows the same "<fileTime>_<stripped name>.jpg" pattern used
                // elsewhere, so a thumb already converted on disk is found again.
                final File file = new File(FileUtils.getDownloadDir(imageRef.get().getContext()), String.format("%d_%s.jpg",
                        downloadJob.getVideoAmbaFile().getFileTime(), FileUtils.stripExtension(downloadJob.getVideoAmbaFile().getFileName())));
                if (!FileUtils.fileExists(file))
                {
                    // The jpg is created only if it is missing, at 240 by 135, and is reused on
                    // later jobs for the same file.
                    MediaUtils.h264ToJpeg(downloadJob.getVideoAmbaFile().getDownloadh264File(), file.getAbsolutePath(),
                            240, 135);
                }

                // Decoding happens here inside onDone; only the view update is posted to the main
                // thread.
                final Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(file.getAbsolutePath(), 240);

                MainHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The reference and the tag are checked again because the view can be
                        // cleared or show another file before the runnable runs. A null bitmap
                        // shows the error icon.
                        if (imageRef.get() != null && path.equals(imageRef.get().getTag()))
                        {
                            if (bitmap != null)
                            {
                                // A cached bitmap lets the next bind of this path show it straight
                                // away without queuing another download.
                                cache.put(path, bitmap);
                                imageRef.get().setImageBitmap(bitmap);
                            }
                            else
                            {
                                imageRef.get().setImageResource(R.mipmap.ic_image_error);
                            }
                        }
                    }
                });

            }

        }
    }
}
