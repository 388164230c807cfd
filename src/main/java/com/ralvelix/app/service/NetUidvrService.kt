/*
 * Polls the camera every 10 seconds on a Timer thread, but only while the saved "ssid_conne"
 * preference is true, and reports the link state on the event bus. If the SDK is running and the
 * clock reading is empty, it posts paramCode. If there is a clock reading, it posts recordStopCode
 * with a map. If the SDK is not running, it cancels the timer, stops the service and posts
 * paramCode with 0.
 */
package com.ralvelix.app.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.ConfigKeys
import com.ralvelix.app.database.VideoFileStore
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.PreferenceHelper
import com.ralvelix.app.util.StringUtils
import com.evvalia.ambasdk.AmbaSDK
import java.util.Timer
import java.util.TimerTask

class NetUidvrService : Service() {

    private val timer = Timer()
    private val intervalMs = 10 * 1000
    private var fileStore: VideoFileStore? = null

    override fun onCreate() {
        super.onCreate()
        fileStore = VideoFileStore(this)
        timer.schedule(
            object : TimerTask() {
                override fun run() {
                    // Runs on the Timer's background thread, and the cast expects the stored value
                    // to be a Boolean.
                    val netState = PreferenceHelper.get(applicationContext, "ssid_conne", false)
                    if (netState as Boolean) {
                        checkConnection()
                    }
                }
            }, 0, intervalMs.toLong()
        )

    }

    private fun checkConnection() {
        if (AmbaSDK.getInstance().isRunning) {
            LogUtils.debug("是否连接" + AmbaSDK.getInstance().isRunning)
            val dvrtime = AmbaSDK.getInstance().getSettingItem(ConfigKeys.cameraClock)
            if (StringUtils.isEmpty(dvrtime)) {
                LogUtils.debug("是否连接--》无心跳")
                //连接断开的通知
                EventBusHelper.post(BusEvent<Int>(AppConfig.paramCode))
            } else {
                LogUtils.debug("是否连接--》有心跳")
                val map = HashMap<String, String>()
                val phoneTime = System.currentTimeMillis()
                val time = StringUtils.parseServerTime(dvrtime, "yyyy-MM-dd HH:mm:ss")
                // The difference is phone time minus device time in milliseconds. For example, a
                // device 90 seconds behind gives 90000, which is above the 60000 limit, so
                // deviceTime is added.
                val diff = phoneTime - time.time

                if (Math.abs(diff) > 60 * 1000) {
                    LogUtils.debug("开始对时_时间差：$diff")
                    map["deviceTime"] = dvrtime
                }

                //通知连接正常
                EventBusHelper.post(BusEvent<HashMap<String, String>>(AppConfig.recordStopCode, map))

            }
        } else {
            // A cancelled Timer cannot be rescheduled, so the service stops and the next start
            // polls again.
            LogUtils.debug("----------心跳_通知设备没在运行-------------")
            //取消轮询
            timer.cancel()
            stopSelf()
            //通知连接断开
            EventBusHelper.post(BusEvent<Int>(AppConfig.paramCode, 0))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        // Timer.cancel can be called again after checkConnection has already cancelled the timer,
        // and the second call has no effect.
        timer.cancel()
        fileStore?.close()
        super.onDestroy()
    }

}
