/*
 * Shows the video files of a connected camera device, grouped by date, with an inline player, a
 * full-screen handoff, thumbnail loading, download and delete. initData wires two RecyclerViews,
 * the listeners and the TextureView. loadData then fetches the device list on a background thread,
 * and groupByDate picks the newest date group and builds the date picker. Selecting an item in the
 * horizontal gallery sets currentFile, which the playback, thumbnail, download and delete paths
 * then read. The RDPlayer exists only while the texture surface does, and bus events from
 * elsewhere reset or hide the screen.
 */
package com.ralvelix.app.Modul.file.fragment

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import com.toast.util.ToastUtil
import com.ralvelix.app.Modul.adapter.FileVideoAdapter
import com.ralvelix.app.Modul.adapter.FileVideoDownloadAdapter
import com.ralvelix.app.Modul.local.FullScreenActivity
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseFragment
import com.ralvelix.app.config.VideoSyncHelper
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.entity.VideoAmbaFile
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import com.ralvelix.app.thread.JobQueueManager
import com.ralvelix.app.thread.download.DownloadJob
import com.ralvelix.app.util.BitmapDecoder
import com.ralvelix.app.util.FileUtils
import com.ralvelix.app.util.LoadingHelper
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.MainHandler
import com.ralvelix.app.util.NetworkUtils
import com.ralvelix.app.util.StringUtils
import com.ralvelix.app.view.iosDialog.IosAlertDialog
import com.android.tu.loadingdialog.LoadingDialog
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.evvalia.ambasdk.AmbaFile
import com.evvalia.player.RDPlayer
import com.evvalia.player.mediautils.MediaUtils

import kotlinx.android.synthetic.main.fragment_device_video.*

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * Serves as both the open-file and the play callback of its own RDPlayer, so setupPlayer registers
 * this instance for both.
 */
class VideoFragment : BaseFragment(), RDPlayer.OnOpenFileCallback, RDPlayer.OnPlayCallback {

    /**
     * Null until the surface texture becomes available and again after releasePlayer; every use
     * goes through ?., so calls made in between do nothing.
     */
    private var player: RDPlayer? = null
    /**
     * The file picked in the gallery, set by onItemSelected and by delete; play, full screen,
     * download, thumbnail and status handling all read it.
     */
    private var currentFile: VideoAmbaFile?=null
     /**
      * Built by groupByDate after a non-empty load, so video_time has no picker to show before the
      * first list is grouped.
      */
     var dateDialog: AlertDialog?=null
     /**
      * Toggled by video_full; while it is true, a close or a failed open keeps video_full visible
      * so the user can leave full screen.
      */
     var fullScreen=false
     /**
      * Updated when the gallery stops scrolling and used as the start of the range that is
      * rebound.
      */
     var firstVisiblePosition = 0
    /**
     * Keyed by getFileDirTime(); replaced on each non-empty load, and the picker dialog keeps
     * reading the map it was built with.
     */
    private var dateGroups: HashMap<String, java.util.ArrayList<VideoAmbaFile>>?=null
    private var loadingDialog: LoadingDialog?=null
    /**
     * Guards loadData so that only one device list fetch runs at a time.
     */
    private val loadingFlag = AtomicBoolean(false)
    /**
     * The key of the date group currently shown, also written into video_time.
     */
    var selectedDate: String=""

     /**
      * Passed to setupPlayer when the surface appears and reset per file in onItemSelected: 15 for
      * a file whose duration is under 5, and 35 otherwise.
      */
     var dropCount = 35
    override fun getLayoutId(): Int = R.layout.fragment_device_video
    /**
     * Lazy, so the adapter and its job manager are first created in initData, once the fragment
     * has an activity.
     */
    private val adapter: FileVideoAdapter by lazy {
        FileVideoAdapter(
             activity, JobQueueManager.instance.jobManager
        )
    }
    /**
     * Its downloading flag is the shared lock that lets only one video download be queued at a
     * time.
     */
    private  val downloadAdapter: FileVideoDownloadAdapter by lazy {
        FileVideoDownloadAdapter(
             activity
        )
    }
    private var loadingHelper: LoadingHelper?=null

    /**
     * Playback has started, so the spinner and play button are hidden and the countdown stops
     * until playback ends or fails.
     */
    override fun onPlayBegan() {
        MainHandler.post {
            LogUtils.debug("播放onPlayBegan：")
            BackMainManager.instance.cancelCountDown()
            mProgressBar?.visibility = View.GONE
            stop_video?.visibility = View.GONE
        }


    }

    override fun onBufferBegan() {
        LogUtils.debug("播放onBufferBegan：")
    }

    /**
     * Natural end of the stream: the countdown restarts and the player is closed on the main
     * handler.
     */
    override fun onPlayEnded() {
        LogUtils.debug("播放onPlayEnded：")
        MainHandler.post {
            BackMainManager.instance.startCountDown(this)
            player?.close()
        }
    }

    override fun onBufferEnded() {
        LogUtils.debug("播放onBufferEnded：")
    }

    /**
     * Each progress report is posted to the main handler, because it switches the controls to the
     * playing state and moves the seek bar.
     */
    override fun onPlaying(currentTime: Double, duration: Double) {
        LogUtils.debug("播放中："+currentTime+","+duration)
        MainHandler.post {
            video_download?.visibility = View.GONE
            mProgressBar?.visibility = View.GONE
            video_full?.visibility = View.VISIBLE
            stop_video?.visibility=View.GONE
            video_thumb?.visibility=View.GONE
            mCurrentTextView?.text = StringUtils.formatTime(currentTime)
            mDurationTextView?.text = StringUtils.formatTime(duration)
            mSeekBar?.run {
                // Maps the time onto the seek bar range: with max 100, currentTime 30 and duration
                // 120, the progress is 25.
                val progress = currentTime * max / duration
                this.progress = progress.toInt()
                // Reaching the duration is handled like onPlayEnded: the countdown restarts and
                // the player is closed.
                if (duration <= currentTime)
                {
                    BackMainManager.instance.startCountDown(this@VideoFragment)
                    player?.close()
                }
            }
        }

    }

    /**
     * Returns the inline view to idle: the thumbnail and play button come back, and the seek bar
     * and time label go to zero.
     */
    override fun onFileClosed(player: String?) {
        LogUtils.debug("关闭视频地址:"+player)
        MainHandler.post {
            video_thumb?.visibility = View.VISIBLE
            stop_video?.visibility=View.VISIBLE
            if (!fullScreen) {
                video_full?.visibility = View.GONE
            }
            mSeekBar?.progress = 0
            mCurrentTextView?.text = StringUtils.formatTime(0.toDouble())
        }
    }

    /**
     * Any running device download is cancelled first; the spinner then shows until onPlayBegan or
     * onPlaying hides it.
     */
    override fun onFileOpened(player: String?) {
        mAmbaSDK.cancelDownloadFile()
        LogUtils.debug("打开视频地址成功:"+player)
        MainHandler.post {
            mProgressBar?.visibility = View.VISIBLE
            stop_video?.visibility=View.GONE
            video_thumb?.visibility=View.GONE
            video_download?.visibility = View.GONE
        }
    }

    /**
     * Shows the failing path in a toast and restores the thumbnail and play button so that
     * playback can be retried.
     */
    override fun onFileOpenFailed(player: String?) {
        LogUtils.debug("打开视频地址失败:"+player)
        MainHandler.post {
            BackMainManager.instance.startCountDown(this)
            ToastUtil.show("打开视频地址失败:" + player)
            video_thumb?.visibility = View.VISIBLE
            stop_video?.visibility=View.VISIBLE
            if (!fullScreen) {
                video_full?.visibility = View.GONE
            }
        }
    }

    /**
     * The player is released on the main thread before the view goes away; cancelling the device
     * download and clearing the job queue run on a new thread.
     */
    override fun onDestroyView() {
        releasePlayer()
        thread {
            mAmbaSDK.cancelDownloadFile()
            val jobManager = JobQueueManager.instance.jobManager
            jobManager?.clear()
        }
        super.onDestroyView()
    }

    /**
     * Cancelling dialogs here keeps none of them attached after the fragment leaves the screen.
     */
    override fun onPause() {
        LogUtils.debug("onPause")
        cancelDialogs()
        super.onPause()
    }
    /**
     * Order matters here: the loading dialog must exist before loadData shows it, and the adapters
     * and listeners must be in place before data arrives.
     */
    override fun initData() {//初始化
        LogUtils.debug("initData")
        val loadBuilder = LoadingDialog.Builder(activity).setMessage(getString(R.string.Loading)).setCancelable(false).setCancelOutside(
            false
        )
        // The countdown starts as soon as the screen initialises and is restarted on each user
        // action below.
        BackMainManager.instance.startCountDown(this)
        loadingDialog = loadBuilder.create()
        mRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mRecyclerView?.setHasFixedSize(true)
        mRecyclerView?.adapter = downloadAdapter

        // grally_view is the horizontal gallery; the snap helper aligns the first visible item to
        // the start edge after a fling.
        grally_view?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        grally_view?.setHasFixedSize(true)
        val gravitySnapHelper = GravitySnapHelper(Gravity.START)
        gravitySnapHelper.attachToRecyclerView(grally_view)
        // Stable ids must be set before the adapter is attached, because RecyclerView refuses the
        // change once the adapter has observers.
        adapter.setHasStableIds(true)
        grally_view?.adapter = adapter
        initViews()
        initSurface()
        loadData()
    }

    /**
     * Sets the inline player's starting visibilities and time label, then installs the listeners,
     * so it runs once per view creation from initData.
     */
    fun initViews() {
        video_thumb?.visibility = View.VISIBLE
        mProgressBar?.visibility = View.GONE
        mSeekBar?.visibility = View.VISIBLE
        ll_video_top?.visibility = View.GONE
        video_full?.visibility = View.GONE
        iv_full?.visibility = View.VISIBLE
        iv_twinkle?.visibility = View.GONE
        video_bottom?.visibility = View.VISIBLE
        fl_top?.visibility = View.VISIBLE
        mCurrentTextView?.visibility = View.VISIBLE
        mCurrentTextView?.text = StringUtils.formatTime(0.toDouble())
        mDurationTextView?.visibility = View.VISIBLE
        initListeners()
    }

    /**
     * The dialog is shown on the calling thread and dismissed from the worker thread once grouping
     * ends.
     */
    private fun loadData() {//从设备加载视频列表
        LogUtils.debug("getData")
        try {
            loadingDialog?.show()
        } catch (e: Exception) {
            // Ignore any exceptions that may occur during dialog handling.
        }
        thread {
            // Only the thread that flips the flag from false to true loads the list; it clears the
            // flag afterwards so that a later loadData can run.
            if (loadingFlag.compareAndSet(false,true))
            {
                val allList = VideoSyncHelper.listDeviceVideos()
                groupByDate(allList)
                loadingFlag.set(false)
            }
            // Every worker dismisses the dialog, including one that lost the compareAndSet, so an
            // overlapping call also closes the dialog.
            loadingDialog?.dismiss()
        }

    }

    /**
     * Called from groupByDate's thread and from the date picker; the list must really be an
     * ArrayList, because it is cast before it reaches the adapter.
     */
    fun showDateFiles(selectListData: List<VideoAmbaFile>) {
        LogUtils.debug("视频文件加载个数"+selectListData.size)
        MainHandler.post{

            // Sorts in place on the main thread by VideoAmbaFile's own ordering, so the list held
            // in dateGroups is reordered too.
            Collections.sort(selectListData)
            adapter.setFiles(selectListData as java.util.ArrayList<VideoAmbaFile>)
            grally_view?.smoothScrollToPosition(0)
            tv_null?.visibility=View.GONE
            video_bottom?.visibility = View.VISIBLE
            fl_top?.visibility = View.VISIBLE
            if (adapter.files.isEmpty()) {
                mProgressBar?.visibility = View.GONE
            }
        }

    }

    /**
     * The player's lifetime follows the texture: each time the surface appears, a new RDPlayer is
     * set up with the current dropCount, and destroying the surface releases it.
     */
    fun initSurface() {
        mVideoView?.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                setupPlayer(dropCount)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                LogUtils.debug("onSurfaceTextureSizeChanged")
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                LogUtils.debug("onSurfaceTextureDestroyed")
                releasePlayer()
                // VideoView does not read this result: it releases the SurfaceTexture itself.
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                LogUtils.debug("mVideoView_onSurfaceTextureUpdated")
            }
        }
    }


    /**
     * Builds an AmbaFile from currentFile, asks the SDK for its RTSP path and opens that path with
     * "rtsp" swapped for "http"; nothing happens when no file is selected.
     */
    fun playCurrentFile() {
        currentFile?.let { file ->
            val ambaFile = AmbaFile()
            // The device path has "tmp/SD0" replaced with "DCIM" before the SDK builds the URL;
            // the full-screen handler applies the same rewrite.
            ambaFile.filepath = file.getFilePath().toString().replace("tmp/SD0", "DCIM")
            ambaFile.filetime = file.getFileTime()
            ambaFile.filename = file.getFileName()
            ambaFile.filesize = file.getFileSize()
            LogUtils.debug("open地址:" + mAmbaSDK.fileRtspPath(ambaFile, true))
            // A stream that is still playing is closed before the next open on the same player.
            if (player?.isPlaying == true) player?.close()
            video_download?.visibility = View.GONE
            player?.open(
                mAmbaSDK.fileRtspPath(ambaFile, true).replace(
                    "rtsp",
                    "http"
                ), 5
            )
        }
    }

    /**
     * Handles the result from the full-screen activity: a time of zero returns the inline view to
     * idle, and any other time seeks and reopens the current file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1112) {
            // getDoubleExtra gives 0.0 when the extra is absent, so param is null only when data
            // itself is null.
            val param = data?.getDoubleExtra("time", 0.0)
            param?.let {
                // A zero time closes the player and shows the thumbnail and play button, the same
                // as the null case below.
                if (it == 0.0) {
                    player?.close()
                    video_thumb?.visibility = View.VISIBLE
                    stop_video?.visibility=View.VISIBLE
                    video_full?.visibility = View.GONE
                } else {
                    video_thumb?.visibility = View.GONE
                    video_full?.visibility = View.VISIBLE
                    stop_video?.visibility=View.GONE
                    player?.seek(it)
                    playCurrentFile()
                }

            }
            if (param == null)
            {
                player?.close()
                video_thumb?.visibility = View.VISIBLE
                stop_video?.visibility=View.VISIBLE
                video_full?.visibility = View.GONE
            }

        }
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Installs all view listeners; the synthetic views used here without ?. must exist in the
     * layout, or these calls throw.
     */
    private fun initListeners() {
        grally_view?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                LogUtils.debug("滚动状态"+newState)
                // When scrolling stops, thumbnail downloads resume for the visible range; while
                // the list moves, the else branch closes playback and the adapter skips downloads.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)//状态空闲
                {
                    stop_video?.visibility=View.VISIBLE
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    //获取屏幕中第一个可视的图片所在的位置
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                    //获取屏幕中最后一个可见图片的位置
                    val lastVisibleItemPosition: Int = layoutManager.findLastVisibleItemPosition()
                    LogUtils.debug("第一个可见图片${firstVisiblePosition}，最后一个可见${lastVisibleItemPosition},图片更新数量${lastVisibleItemPosition - firstVisiblePosition + 1 }")
                    adapter.setSkipDownload(false)
                    // Queued jobs are cleared off the main thread, and then the visible items
                    // rebind: with first 3 and last 6, four items rebind.
                    thread{
                        val jobManager = JobQueueManager.instance.jobManager
                        jobManager?.clear()
                        MainHandler.post {
                            adapter.notifyItemRangeChanged(
                                firstVisiblePosition,
                                lastVisibleItemPosition - firstVisiblePosition + 1
                            )
                        }
                    }

                } else {
                    // Dragging or settling closes a playing stream and tells the adapter to skip
                    // downloads until the list is idle again.
                    if (player?.isPlaying == true) {
                        player?.close()
                    }
                    adapter.setSkipDownload(true)
                    stop_video?.visibility=View.GONE
                }
            }
        })

        // Toggles the inline player between filling the parent and a strip 216 dp high; the
        // countdown is cancelled in both directions.
        video_full.setOnClickListener {
            BackMainManager.instance.cancelCountDown()
            fullScreen = !fullScreen
            if (fullScreen) {
                ll_video_top?.setBackgroundColor(Color.parseColor("#00000000"))
                video_main?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                video_main?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                video_time?.visibility = View.GONE
                video_bottom?.visibility = View.GONE
                video_del?.visibility = View.GONE
            } else {
                ll_video_top?.setBackgroundColor(Color.parseColor("#63000000"))
                video_main?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                video_main?.layoutParams?.height =
                    NetworkUtils.dpToPixels(216f, activity)
                // When leaving full screen with the player idle, the button itself (it) is hidden
                // as well.
                if (!(player?.isPlaying == true))
                {
                    it?.visibility=View.GONE

                }
                video_time?.visibility = View.VISIBLE
                video_del?.visibility = View.VISIBLE
                video_bottom?.visibility = View.VISIBLE
            }
            // Other screens learn the new full-screen state through this bus event with
            // previewCode.
            EventBusHelper.post(BusEvent<Any>(AppConfig.previewCode, fullScreen))
        }

        // Selecting a file closes playback and makes the file current. A worker thread then reads
        // its device info to pick dropCount and load the thumbnail, while the header, download and
        // delete controls update at once.
        adapter.setOnRecyclerViewListener(object : FileVideoAdapter.OnRecyclerViewListener {
            override fun onItemSelected(position: Int) {
                BackMainManager.instance.startCountDown(this@VideoFragment)
                player?.close()
                currentFile = adapter.getFile(position)
                thread{
                    val currentTimeMillis = System.currentTimeMillis()
                    // This call runs on the worker thread; a null result leaves dropCount as it
                    // was.
                    val deviceFileInfo = mAmbaSDK.getDeviceFileInfo(currentFile?.getFilePath())
                    deviceFileInfo?.let {
                        LogUtils.debug("视频文件信息duration:${it.duration}")
                        dropCount = if (it.duration < 5) 15 else 35
                    }
                    val endTime = System.currentTimeMillis()
                    val timeElapsed = endTime - currentTimeMillis
                    // The value is applied to the live player too, because setupPlayer used
                    // dropCount only when the surface appeared.
                    player?.setVideoDropCount(dropCount)
                    // 延迟时间限制在0到200毫秒之间
                    val waitTime = max(0L, min(200L, timeElapsed))
                    // The thumbnail load waits as long as the info lookup took, capped at 200 ms:
                    // 80 ms elapsed waits 80 ms, and 350 ms elapsed waits 200 ms.
                    MainHandler.getHandler().postDelayed({updateThumbnail()},waitTime)
                }
                stop_video?.visibility=View.GONE
                video_download?.visibility = View.GONE
                // The header needs a file time; an item without one leaves the header and buttons
                // as they were.
                if (currentFile?.getFileTime() != null) {
                    val formatDate = StringUtils.formatDate(currentFile?.getFileTime()?.toLong()!!)
                    tv_video_time?.text = formatDate
                    ll_video_top?.visibility = View.VISIBLE
                    val dirPath = FileUtils.getDownloadDir(activity)
                    // A finished download is stored in the download directory as fileTime, an
                    // underscore, the name passed through stripExtension, and ".mp4"; onEvent
                    // checks the same name.
                    val mp4File = File(
                        dirPath,
                        String.format(
                            "%d_%s.mp4",
                            currentFile?.getFileTime(),
                            FileUtils.stripExtension(currentFile?.getFileName())
                        )
                    )
                    // Download and delete are offered only when no local mp4 exists and no
                    // download is running.
                    if (FileUtils.fileExists(mp4File)) {
                        video_download?.visibility = View.GONE
                        video_del?.visibility=View.GONE
                    } else if (downloadAdapter.downloading.get()) {
                        video_del?.visibility=View.GONE
                        video_download?.visibility = View.GONE
                    } else {
                        video_download?.visibility = View.VISIBLE
                        video_del?.visibility = View.VISIBLE
                    }
                    // Files of type 1 show the event flag; INVISIBLE keeps the flag's space in the
                    // layout.
                    if (currentFile?.getFileType() == 1) {
                        event_video_flag?.visibility=View.VISIBLE
                    } else {
                        event_video_flag?.visibility=View.INVISIBLE
                    }
                }
            }
        })

        // Opens the picker built by groupByDate only while the SDK reports that it is running.
        video_time.setOnClickListener {
            BackMainManager.instance.startCountDown(this@VideoFragment)
            if (mAmbaSDK.isRunning) {
                player?.close()
                dateDialog?.show()
            } else {
                ToastUtil.show("设备未连接")
            }
        }

        // After confirmation, deletes the selected file on the device, removes it from the gallery
        // and selects a neighbour.
        video_del.setOnClickListener { view ->
            player?.close()
            BackMainManager.instance.startCountDown(this@VideoFragment)
            activity?.let {
                IosAlertDialog(it).builder()
                    .setGone()
                    .setTitle("删除视频")
                    .setMsg("你确定要删除这视频文件吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定",object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            mAmbaSDK.cancelDownloadFile()
                            var index = 0
                            // Matches by file time rather than path and stops at the first match;
                            // when nothing matches, index stays 0 and nothing is removed.
                            for (i in 0 until adapter.files.size)
                            {
                                val ambaFile = adapter.files[i]
                                if (ambaFile.getFileTime() == currentFile?.getFileTime())
                                {
                                    index = i
                                    mAmbaSDK.deleteDeviceFile(currentFile?.getFilePath())
                                    adapter.files.removeAt(i)
                                    adapter.notifyItemRemoved(i)
                                    break
                                }
                            }
                            // Selects the item that moved into the deleted slot, or the new last
                            // item when the last one was deleted: of 3 files, deleting index 2
                            // leaves size 2 and selects 1, while deleting index 1 selects the file
                            // now at 1.
                            if (adapter.files.size > 0)
                            {
                                if (index == 0)
                                {
                                    adapter.selectPosition(0)
                                    currentFile = adapter.getFile(0)
                                }
                                else if (index == adapter.files.size)
                                {
                                    adapter.selectPosition(index -1)
                                    currentFile = adapter.getFile(index -1)
                                }
                                else
                                {
                                    adapter.selectPosition(index)
                                    currentFile = adapter.getFile(index)
                                }
                                // All rows rebind after the selection change, and the thumbnail
                                // for the new currentFile is loaded.
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount())
                                updateThumbnail()
                            }
                            else
                            {
                                // An emptied list switches to the empty view, as groupByDate does
                                // for an empty device list.
                                tv_null?.visibility=View.VISIBLE
                                video_bottom?.visibility = View.GONE
                                fl_top?.visibility = View.GONE
                            }
                        }

                    }).show()
            }


        }

        video_download?.setOnClickListener {
            startDownload()
        }
        // Full-screen playback of the selected file from the inline position; the position it
        // reaches comes back to onActivityResult(1112).
        iv_full?.setOnClickListener {
            // Sends the position taken from the seek bar: duration 120 with progress 25 of max 100
            // gives 30, and a null player gives 0.
            currentFile?.let { file ->
                val time = (player?.duration ?: 0.0) * mSeekBar.progress / mSeekBar.max
                player?.close()
                // Only the path is set on this AmbaFile, whereas playCurrentFile also sets the
                // time, name and size.
                val url = mAmbaSDK.fileRtspPath(AmbaFile().apply { filepath = file.getFilePath().replace("tmp/SD0", "DCIM") }, true)
                startActivityForResult(Intent(activity, FullScreenActivity::class.java)
                    .putExtra(AppConfig.pathKey, url.replace("rtsp", "http")).putExtra("time", time), 1112)
            }
        }
        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            // Touching the seek bar pauses playback, shows the play button and restarts the
            // countdown.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                BackMainManager.instance.startCountDown(this@VideoFragment)
                player?.pause()
                stop_video?.visibility=View.VISIBLE
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                BackMainManager.instance.startCountDown(this@VideoFragment)
                player?.let {
                    val duration = it.duration
                    stop_video?.visibility=View.GONE
                    // Converts progress back to a time: duration 120 with progress 50 of max 100
                    // seeks to 60.
                    val time = duration * seekBar.progress / seekBar.max
                    player?.seek(time)
                    player?.play()
                }
            }
        })
        // The play button reopens the current file through playCurrentFile.
        stop_video?.setOnClickListener {
            BackMainManager.instance.startCountDown(this@VideoFragment)
            playCurrentFile()
        }
    }

    /**
     * Queues a full video download of the current file, allowing one at a time through
     * downloadAdapter.downloading.
     */
    private fun startDownload() {
        BackMainManager.instance.cancelCountDown()
        stop_video?.visibility=View.GONE
        video_download?.visibility=View.GONE
        video_del?.visibility=View.GONE
        if (player?.isPlaying==true)
        {
            player?.close()
        }
        // The flag is taken before the file is checked, so two quick taps cannot both queue a job.
        if (downloadAdapter.downloading.compareAndSet(false,true))
        {
            currentFile?.let {
                // A job is queued only when the file's local thumb path does not exist; the file
                // is added to the download list, and the early return leaves the flag set for the
                // queued job.
                if (!FileUtils.fileExists(File(it.getLocationFileThumb()))) {
                    it.setDownloadType(VideoAmbaFile.DOWNLOAD_TYPE_VIDEO_FLAG)
                    downloadAdapter.addVideo(it)
                    val jobManager = JobQueueManager.instance.jobManager
                    jobManager?.addJobInBackground(DownloadJob(it , DownloadJob.DOWNLOAD_TAG, DownloadJob.DOWNLOAD_PRIORITY_VIDEO))
                    downloadAdapter.notifyDataSetChanged() // 更新适配器
                    return
                }

            }
            // Nothing was queued, so the flag is cleared again.
            downloadAdapter.downloading.set(false)
        }
        else
        {
            // The flag was already set, so another download is still under way.
            ToastUtil.show("已经存在一个下载任务，请完成后重试")
        }


    }


    /**
     * Loads the 720 jpg for currentFile in one of three ways: decode it if it exists, convert a
     * local h264 into it, or queue the h264 download and poll for it on a thread. The first two
     * ways run on the calling thread.
     */
    private fun updateThumbnail() {
        val dirPath = FileUtils.getDownloadDir(activity)
        // Names are fileTime, an underscore and the stripped name, followed by "_720.jpg" or
        // ".h264", sharing the base of the mp4 name.
        val thumbFile = File(dirPath, String.format("%d_%s_720.jpg", currentFile?.getFileTime(), FileUtils.stripExtension(currentFile?.getFileName())))
        if (!FileUtils.pathExists(thumbFile.absolutePath)) {
            LogUtils.debug("不存在720图片")
            val h264File = File(FileUtils.getDownloadDir(activity), String.format("%d_%s.h264", currentFile?.getFileTime(), FileUtils.stripExtension(currentFile?.getFileName())))
            if (!FileUtils.fileExists(h264File)) {
                LogUtils.debug("不存在h264")
                currentFile?.setDownloadType(VideoAmbaFile.DOWNLOAD_TYPE_VIDEO_BIG_THUMB_FLAG)
                val jobManager = JobQueueManager.instance.jobManager
                // The h264 is requested through the job queue with the video thumbnail priority.
                jobManager?.addJobInBackground(DownloadJob(currentFile , DownloadJob.DOWNLOAD_PRIORITY_VIDEO_THUMB))
                // The wait below is for this file; another one selected meanwhile keeps its thumbnail.
                val file = currentFile
                thread{
                    // 循环等待，直到文件存在或达到超时时间
                    val currentTimeMillis = System.currentTimeMillis()
                    var diff = 0L
                    // Checks every 500 ms until the file appears or more than 5000 ms have passed,
                    // so a file that never arrives is given up after about 5 to 5.5 seconds.
                    while (!FileUtils.fileExists(h264File)&& diff <= 5000) {
                        Thread.sleep(500) // 每0.5秒检查一次
                        val endTime = System.currentTimeMillis()
                        diff = endTime - currentTimeMillis
                    }

                    // 检查文件是否存在
                    if (FileUtils.fileExists(h264File)) {
                        // 文件存在，处理文件
                        h264To720Jpeg(h264File, thumbFile)
                        // Conversion and decoding stay on this worker thread; only the view update
                        // is posted.
                        val decodedBitmap = BitmapDecoder.decodeSampledBitmap(thumbFile.absolutePath, 720)
                        MainHandler.post {
                            if (file !== currentFile) return@post
                            LogUtils.debug("图片是否为空"+decodedBitmap.toString())
                            if (decodedBitmap != null) {
                                // The play button comes back only when the download list is empty.
                                if (downloadAdapter.itemCount <= 0) {
                                    stop_video?.visibility=View.VISIBLE
                                }
                                mProgressBar?.visibility = View.GONE
                                video_thumb?.visibility=View.VISIBLE
                                video_thumb?.setImageBitmap(decodedBitmap)
                            } else {
                                video_thumb?.setImageResource(R.mipmap.video_thumb_2x)
                            }
                        }
                    } else {
                        // 到达超时时间，文件仍然不存在
                        MainHandler.post {
                            if (file === currentFile) video_thumb?.setImageResource(R.mipmap.video_thumb_2x)
                        }

                    }
                }
            } else {
                LogUtils.debug("存在h264")
                // The h264 is already local here, so conversion and decoding run on the caller's
                // thread, which is the main thread when reached through onItemSelected's
                // postDelayed.
                h264To720Jpeg(h264File, thumbFile)
                val decodedBitmap = BitmapDecoder.decodeSampledBitmap(thumbFile.absolutePath, 720)
                MainHandler.post {
                    LogUtils.debug("图片是否为空"+decodedBitmap.toString())
                    if (decodedBitmap != null) {
                        if (downloadAdapter.itemCount <= 0) {
                            stop_video?.visibility = View.VISIBLE
                        }
                        mProgressBar?.visibility = View.GONE
                        video_thumb?.visibility=View.VISIBLE
                        video_thumb?.setImageBitmap(decodedBitmap)
                    } else {
                        video_thumb?.setImageResource(R.mipmap.video_thumb_2x)
                    }
                }
            }
        } else {
            LogUtils.debug("存在720图片")
            // The jpg already exists, so it is decoded directly with no conversion.
            val decodedBitmap = BitmapDecoder.decodeSampledBitmap(thumbFile.absolutePath, 720)
            if (decodedBitmap != null) {
                if (downloadAdapter.itemCount <= 0) {
                    stop_video?.visibility = View.VISIBLE
                }
                mProgressBar?.visibility = View.GONE
                video_thumb?.visibility=View.VISIBLE
                video_thumb?.setImageBitmap(decodedBitmap)
            } else {
                video_thumb?.setImageResource(R.mipmap.video_thumb_2x)
            }
        }
    }

    /**
     * Writes the 720 jpg under a name of this thread's own, then renames it into place, so another
     * updateThumbnail for the same file never decodes it half written.
     */
    private fun h264To720Jpeg(h264File: File, thumbFile: File) {
        // With thread id 42, a thumb named x_720.jpg is first written as x_720.jpg.42.
        val part = File("${thumbFile.path}.${Thread.currentThread().id}")
        // The conversion target size is 1280 by 720.
        MediaUtils.h264ToJpeg(h264File.absolutePath, part.absolutePath, 1280, 720)
        part.renameTo(thumbFile)
    }

    /**
     * Configures a fresh RDPlayer for the TextureView and registers this fragment for its open and
     * play callbacks.
     */
    fun setupPlayer(dropCount: Int) {//初始化播放器的一些参数
        player = RDPlayer()
        player?.setVideoDropCount(dropCount)
        player?.setLive(false)
        player?.setDecodeType(1)
        player?.setVideoView(mVideoView)
        player?.setOnOpenFileCallback(this)
        player?.setOnPlayCallback(this)
    }


    /**
     * Closes and drops the player, and also drops the loading dialog reference, so a later
     * loadData has no dialog to show until initData runs again.
     */
    fun releasePlayer() {
        if (player!= null) {
            player?.close()
            player =null
        }
        loadingDialog = null
        if (loadingHelper!=null) {
            loadingHelper?.release()
            loadingHelper = null
        }
    }

    /**
     * Synchronized on the fragment, so two loads cannot build dateGroups at the same time.
     */
    @Synchronized
    fun groupByDate(allList: List<VideoAmbaFile>) {
        // An empty device list shows the empty view and leaves dateGroups, selectedDate and the
        // picker as they were.
        if (allList.isEmpty()) {
            MainHandler.post {
                tv_null?.visibility=View.VISIBLE
                video_bottom?.visibility = View.GONE
                fl_top?.visibility = View.GONE
            }
            return
        }
        dateGroups = HashMap()
        dateGroups?.run {
            for (file in allList) {
                // Files are bucketed by getFileDirTime(), keeping the input order inside each
                // bucket.
                var group = this[file.getFileDirTime()]
                if (group == null) {
                    group = ArrayList<VideoAmbaFile>()
                    group.add(file)
                    this[file.getFileDirTime()] = group
                } else {
                    group.add(file)
                }
            }
            val keyList = ArrayList<String>()
            for ((key) in this.entries) {
                keyList.add(key)
            }
            // Keys are sorted in reverse string order, so "9" comes before "10" and "b" before
            // "a"; the first key becomes selectedDate.
            Collections.sort(keyList,DateDescComparator())
            LogUtils.debug("选择视频日期" + keyList.toString())
            if (keyList.isEmpty()) return
            selectedDate = keyList[0]
            this[selectedDate]?.let {
                showDateFiles(it)
            }
            // The picker is only created here; the video_time click shows it later.
            MainHandler.post {
                video_time?.text = selectedDate
                activity?.let {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(it)
                    builder.setTitle("请选择日期")
                        .setItems(keyList.toTypedArray(),
                            object : DialogInterface.OnClickListener{
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    player?.close()
                                    selectedDate = keyList[which]
                                    video_time?.text = selectedDate
                                    // Choosing a date reads the same map the dialog was built from
                                    // and replaces the gallery contents.
                                    this@run.get(selectedDate)?.let { selectDateFiles ->
                                        showDateFiles(selectDateFiles)
                                    }
                                    dialog?.cancel()
                                }

                            })
                    val dialog: AlertDialog = builder.create()
                    dateDialog = dialog
                }
            }

        }
    }

    /**
     * Either dialog may still be null, in which case it is skipped.
     */
    fun cancelDialogs() {
        dateDialog?.cancel()

        loadingDialog?.cancel()
    }

    /**
     * setupCode carries a Boolean that shows or hides this screen, and statusCode restores the
     * action buttons.
     */
    override fun onEvent(event: BusEvent<*>) {
        when (event.code) {
            AppConfig.setupCode -> {
                // The cast throws if the event data is not a Boolean.
                val show = event.data as Boolean
                // Showing the screen resets the layout and reloads the list unless a download is
                // running, in which case nothing changes.
                if (show) {
                    if (!downloadAdapter.downloading.get())
                    {
                        ll_video_top?.setBackgroundColor(Color.parseColor("#63000000")) // 调整顶部透明度
                        video_main?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                        video_main?.layoutParams?.height =
                            NetworkUtils.dpToPixels(216f, activity)
                        if (player?.isPlaying != true) {
                            video_full?.visibility = View.GONE
                        }
                        video_time?.visibility = View.VISIBLE
                        video_del?.visibility = View.VISIBLE
                        video_bottom?.visibility = View.VISIBLE
                        loadData()
                    }


                } else {
                    // Hiding the screen stops the countdown, playback and dialogs, and hides the
                    // thumbnail.
                    BackMainManager.instance.cancelCountDown()
                    loadingDialog?.dismiss()
                    player?.close()
                    video_thumb?.visibility = View.GONE
                    cancelDialogs()
                }
            }
            // Restores play and delete, and shows download only if the mp4 for the current file is
            // missing.
            AppConfig.statusCode -> {
                BackMainManager.instance.startCountDown(this)
                stop_video?.visibility=View.VISIBLE
                video_del?.visibility = View.VISIBLE
                val dirPath = FileUtils.getDownloadDir(activity)
                if (FileUtils.fileExists(
                        File(
                            dirPath,
                            String.format(
                                "%d_%s.mp4",
                                currentFile?.getFileTime(),
                                FileUtils.stripExtension(currentFile?.getFileName())
                            )
                        )
                    )
                ) {
                    video_download?.visibility = View.GONE
                } else {
                    video_download?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun useEventBus(): Boolean=true
    /**
     * Orders strings in descending order by String.compareTo; a null key throws through !!.
     */
    private class DateDescComparator : Comparator<String> {
        override fun compare(o1: String?, o2: String?): Int {
            return compareDates(o1!!, o2!!)
        }

        fun compareDates(date1: String, date2: String): Int {
            // Negating compareTo reverses the order: "b" against "a" gives a negative result, so
            // "b" sorts first.
            val desc = -date1.compareTo(date2)
            return desc
        }
    }
}
