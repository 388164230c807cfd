/*
 * Lets the user set the device's video resolution and split duration through two segment controls.
 * On start, a worker thread reads both current settings and posts the matching selections to the
 * main thread. Each tap restarts the countdown. It then calls stopDeviceRecord and stopDeviceVF on
 * a worker thread, writes the chosen value, and toasts success for a non-negative result code.
 * Both listeners rely on segment indexes lining up with fixed value lists.
 */
package com.ralvelix.app.Modul.setting

import com.toast.util.ToastUtil
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.config.ConfigKeys
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.MainHandler
import kotlinx.android.synthetic.main.activity_video_set.*
import kotlin.concurrent.thread

class VideoSetActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_video_set
    }

    override fun initData() {
        LogUtils.debug("initData1")
        /**
         * 开启计时器
         */
        BackMainManager.instance.startCountDown(this)
        iv_back.setOnClickListener { finish() }
        tvTitle.text = "录像设置"
        // 设置相关①：
        thread {
            val resolution = mAmbaSDK.getSettingItem("video_resolution")
            LogUtils.debug("视频质量：$resolution")
            val duration = mAmbaSDK.getSettingItem(ConfigKeys.videoSplit)

            MainHandler.getHandler().post {
                // Only the exact 720p string selects index 1. Any other reading, including 1080p
                // or null, falls back to index 0.
                if ("1280x720 30P 16:9" == resolution) {
                    resolution_segment_control.setSelectedIndex(1)
                } else {
                    resolution_segment_control.setSelectedIndex(0)
                }

                // Keeps the last match in timeOptions, so "2minute" gives 1. A duration that
                // matches nothing, such as null, leaves index 0.
                var index = 0
                for (i in AppConfig.timeOptions.indices) {
                    if (duration == AppConfig.timeOptions[i]) {
                        index = i
                    }
                }
                time_segment_control.setSelectedIndex(index)  // 默认第一项
            }
        }
        resolution_segment_control.setOnSegmentControlClickListener { index ->
            /**
             * 开启计时器
             */
            BackMainManager.instance.startCountDown(this)
            thread {
                mAmbaSDK.stopDeviceRecord()
                mAmbaSDK.stopDeviceVF()
                // Index 0 writes 1920x1080 and 1 writes 1280x720. Any other index skips the write
                // and yields -1, reported as failure after the device was already stopped.
                val code = when (index) {
                    0 -> mAmbaSDK.settingDeviceItem("video_resolution", "1920x1080 30P 16:9")
                    1 -> mAmbaSDK.settingDeviceItem("video_resolution", "1280x720 30P 16:9")
                    else -> -1
                }
                if (code >= 0) {
                    ToastUtil.show("设置成功")
                } else {
                    ToastUtil.show("设置失败")
                }
            }
        }
        time_segment_control.setOnSegmentControlClickListener { index ->
            /**
             * 开启计时器
             */
            BackMainManager.instance.startCountDown(this)
            thread {
                mAmbaSDK.stopDeviceRecord()
                // Pauses one second between the two stop calls, which the resolution listener does
                // not do.
                Thread.sleep(1000)
                mAmbaSDK.stopDeviceVF()
                // The segment index addresses timeOptions directly, so index 2 writes "3minute".
                val ret = mAmbaSDK.settingDeviceItem(ConfigKeys.videoSplit, AppConfig.timeOptions[index])
                if (ret >= 0) {
                    ToastUtil.show("设置成功")
                } else {
                    ToastUtil.show("设置失败")
                }
            }
        }
    }

    override fun useEventBus(): Boolean {
        return false
    }

}
