/*
 * Offers two device operations behind confirmation dialogs: formatting the SD card and restoring
 * factory settings. Both run the same sequence on a worker thread. That sequence cancels any
 * download, stops recording, waits one second, stops VF, clears the JobQueueManager queue, then
 * calls the SDK and treats a negative return as failure. A successful format also empties the
 * local VideoFileStore. A successful restore goes back to the main thread to store the "def_set"
 * flag, close the page and post two bus events, the second one half a second later through
 * ResetDoneEventPoster.
 */
package com.ralvelix.app.Modul.setting

import android.view.View
import android.widget.ImageView
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.database.VideoFileStore
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import com.ralvelix.app.thread.JobQueueManager
import com.ralvelix.app.util.MainHandler
import com.ralvelix.app.util.PreferenceHelper
import com.ralvelix.app.view.iosDialog.IosAlertDialog
import com.toast.util.ToastUtil
import com.flyco.roundview.RoundTextView
import kotlin.concurrent.thread

/**
 * 高级设置页面
 */
class HightSetActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_hight

    /**
     * A single shared Runnable, posted 500 ms after a successful restore, that sends a BusEvent
     * carrying AppConfig.fileListCode.
     */
    private object ResetDoneEventPoster : Runnable {
        override fun run() {
            EventBusHelper.post(BusEvent<Int>(AppConfig.fileListCode))
        }
    }

    override fun initData() {
        // SDK logging is switched on each time this page initialises.
        mAmbaSDK.enableSDKLog(true)
        BackMainManager.instance.startCountDown(this)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<RoundTextView>(R.id.tv_gsh).setOnClickListener {

            formatSdSD()
        }

        findViewById<RoundTextView>(R.id.tv_defaut).setOnClickListener {

            BackMainManager.instance.startCountDown(this)
            IosAlertDialog(this).builder()
                .setGone()
                .setTitle("出厂设置")
                .setMsg("你确定要恢复出厂设置吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton(
                    "确定",
                    View.OnClickListener {
                        // The confirm handler moves the whole device sequence, including the
                        // one-second sleep, onto a new thread so the UI thread does not wait on
                        // it.
                        thread {
                            // Download and recording are halted before the queue is cleared and
                            // the device restored; the safe call on jobManager skips the clear
                            // when it is null.
                            mAmbaSDK.cancelDownloadFile()
                            mAmbaSDK.stopDeviceRecord()
                            Thread.sleep(1000)
                            mAmbaSDK.stopDeviceVF()
                            // 清空任务队列
                            JobQueueManager.instance.jobManager?.clear()
                            // Only a negative result counts as failure; zero or any positive value
                            // takes the success path.
                            if (mAmbaSDK.restoreDevice() < 0) {
                                ToastUtil.show("出厂设置失败")
                            } else {
                                MainHandler.getHandler().post {
                                    // The preference write, finish and bus posts all run on the
                                    // main thread through MainHandler.
                                    PreferenceHelper.saveBoolean(this, "def_set", true)
                                    finish()
                                    // formatCode is posted with value 0 at once, and the
                                    // fileListCode event follows 500 ms later from
                                    // ResetDoneEventPoster.
                                    EventBusHelper.post(BusEvent(AppConfig.formatCode, 0))
                                    MainHandler.getHandler().postDelayed(ResetDoneEventPoster, 500)
                                }
                            }
                        }
                    }
                ).show()
        }
    }


    /**
     * SD卡格式化
     */
    private fun formatSdSD() {
        // Each tap on the format button restarts the BackMainManager countdown before asking for
        // confirmation.
        BackMainManager.instance.startCountDown(this)
        IosAlertDialog(this).builder()
            .setGone()
            .setTitle("格式化")
            .setMsg("你需要格式化设备吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton(
                "确定",
                View.OnClickListener {
                    thread {
                        mAmbaSDK.cancelDownloadFile()
                        mAmbaSDK.stopDeviceRecord()
                        Thread.sleep(1000)
                        mAmbaSDK.stopDeviceVF()
                        // 清空任务队列
                        JobQueueManager.instance.jobManager?.clear()
                        // On failure the local list is left as it is; on success every
                        // VideoFileStore record is deleted before the success toast.
                        if (mAmbaSDK.formatSDCard() < 0) {
                            ToastUtil.show("格式化失败")
                        } else {
                            // 清空列表
                            VideoFileStore(this).deleteAll()
                            ToastUtil.show("格式化成功")
                        }
                    }
                }
            ).show()
    }

    override fun useEventBus(): Boolean = false

}
