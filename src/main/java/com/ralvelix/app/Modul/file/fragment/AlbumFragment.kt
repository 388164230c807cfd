/*
 * Shows local videos as a two-column grid split into sections by directory time. initData sets up
 * the grid and the loading dialog, then calls loadVideos. loadVideos syncs the file list through
 * VideoFileStore on a background thread, groups it, and posts the sorted sections to the adapter
 * on the main thread. An AtomicBoolean keeps syncs from overlapping. setupCode and recordStartCode
 * events trigger reloads, and the BackMainManager countdown runs from resume or a show event until
 * pause or a hide event.
 */
package com.ralvelix.app.Modul.file.fragment

import android.support.v7.widget.GridLayoutManager
import com.ralvelix.app.Modul.adapter.AlbumAdapter
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseFragment
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.config.VideoSyncHelper
import com.ralvelix.app.database.VideoFileStore
import com.ralvelix.app.entity.LocalGroupFile
import com.ralvelix.app.entity.VideoAmbaFile
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.thread.JobQueueManager
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.MainHandler
import com.ralvelix.app.util.NetworkUtils
import com.android.tu.loadingdialog.LoadingDialog
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup
import kotlinx.android.synthetic.main.base_recyclerview.*
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class AlbumFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.base_recyclerview
    override fun useEventBus(): Boolean = true
    override fun onResume() {
        LogUtils.debug("onResume")
        BackMainManager.instance.startCountDown(this)
        super.onResume()
    }
    override fun initData() {
        LogUtils.debug("initData")
        mRecyclerView.setHasFixedSize(true)
        // SectionedSpanSizeLookup gives section headers the full two spans, so only file items
        // share a row.
        val gridLayoutManager = GridLayoutManager(activity, 2)
        gridLayoutManager
            .spanSizeLookup = SectionedSpanSizeLookup(adapter, gridLayoutManager)
        mRecyclerView.layoutManager = gridLayoutManager
        mRecyclerView.adapter = adapter
        // Clears the guard so a recreated view can start a fresh load.
        loadingInProgress.set(false)
        loadingDialog = LoadingDialog.Builder(activity)
            .setMessage(getString(R.string.Loading))
            .setCancelable(false)
            .setCancelOutside(false)
            .create()
        loadVideos()
        mRecyclerView.setPadding(
            NetworkUtils.dpToPixels(5f, activity), 0,
            NetworkUtils.dpToPixels(5f, activity), 0
        )
    }
    fun loadVideos() {
        // Showing the dialog can throw when the window is not usable; the error is ignored and
        // loading goes on without it.
        try {
            loadingDialog?.show()
        } catch (e: Exception) {
        }
        thread {
            // A call made while a sync is running skips its own sync; the running sync's post
            // still dismisses the dialog.
            if (loadingInProgress.compareAndSet(false, true)) {
                videoFiles = VideoSyncHelper.syncPhotos(dbHelper)
                videoFiles?.let {
                    groupByDirTime(it)
                }
                loadingInProgress.set(false)
            }
        }
    }
    /**
     * Example: files with dir times A, B, A give section A with two files and section B with one.
     */
    private fun groupByDirTime(data: List<VideoAmbaFile>?) {
        val map: MutableMap<String, MutableList<VideoAmbaFile>?> = HashMap()
        data?.let {
            for (dataBean in data) {
                var datas = map.get(dataBean.fileDirTime)
                if (datas == null) {
                    map[dataBean.fileDirTime] = ArrayList<VideoAmbaFile>().apply {
                        add(dataBean)
                    }
                } else {
                    datas.add(dataBean)
                }
            }
        }
        val list = ArrayList<LocalGroupFile>()
        // HashMap iteration order is not fixed, so the sections are sorted later on the main
        // thread before display.
        for ((key, value) in map) {
            val section = LocalGroupFile()
            section.time = key
            section.list = value
            // Files inside a section are ordered by VideoAmbaFile's own comparison.
            section.list = section.list?.sorted()
            // Each section records whether the SDK was running at the moment the list was built.
            section.isDownload = mAmbaSDK.isRunning
            list.add(section)
        }
        LogUtils.debug("展示本地文件数据" + list.size)
        // The adapter and the dialog are touched only on the main thread.
        MainHandler.getHandler().post(Runnable {
            list.sort()
            adapter.setFiles(list)
            loadingDialog?.dismiss()
        })
    }
    override fun onPause() {
        BackMainManager.instance.cancelCountDown()
        loadingDialog?.dismiss()
        super.onPause()
    }
    override fun onDestroyView() {
        loadingDialog = null
        // The job queue is cleared off the main thread, and the adapter shares that same job
        // manager.
        thread { JobQueueManager.instance.jobManager?.clear() }
        super.onDestroyView()
    }
    override fun onEvent(event: BusEvent<*>) {
        val code: Int = event.code
        if (code == AppConfig.setupCode) {
            val show: Boolean = event.data as Boolean
            // 开始计时
            BackMainManager.instance.startCountDown(this)
            if (show) {
                loadVideos()
            } else {
                loadingDialog?.cancel()
                BackMainManager.instance.cancelCountDown()
            }
        } else if (code == AppConfig.recordStartCode) {
            // Starting a recording reloads the list.
            loadVideos()
        }
    }
    private val adapter: AlbumAdapter by lazy {
        // Built on first use with the shared job manager that onDestroyView later clears.
        AlbumAdapter(JobQueueManager.instance.jobManager)
    }
    private val dbHelper by lazy {
        VideoFileStore(activity)
    }
    var videoFiles: List<VideoAmbaFile>? = null
    var loadingDialog: LoadingDialog? = null
    /**
     * Set to true by the sync that wins compareAndSet and set back to false when that sync ends.
     */
    private val loadingInProgress = AtomicBoolean(false)
    override fun onDestroy() {
        super.onDestroy()
    }
}
