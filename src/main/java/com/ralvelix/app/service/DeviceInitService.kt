/*
 * Runs camera start-up work on the IntentService worker thread. It initializes the SDK through
 * VideoSyncHelper and starts recording according to the device status. On success it posts
 * settingsCode with true and starts NetUidvrService to watch the link. On failure it logs the SDK
 * error code and posts paramCode with no data.
 */
package com.ralvelix.app.service

import android.app.IntentService
import android.content.Intent
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.VideoSyncHelper
import com.ralvelix.app.database.VideoFileStore
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import com.ralvelix.app.util.LogUtils
import com.evvalia.ambasdk.AmbaSDK

class DeviceInitService : IntentService(DeviceInitService::class.java.name) {

    private var fileStore: VideoFileStore? = null

    override fun onDestroy() {
        fileStore?.close()
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()
        fileStore = VideoFileStore(this)
    }

    override fun onHandleIntent(intent: Intent?) {
        if (VideoSyncHelper.initSdk(this)) {

            // Reuses the store opened in onCreate and creates a new one only if that is null.
            fileStore = fileStore ?: VideoFileStore(this)


            //状态为1时直接开始录像，不为3时先重置VF再开始录像
            when {
                AmbaSDK.getInstance().deviceStatus == 1 ->
                    AmbaSDK.getInstance().startDeviceRecord()
                // Recording starts only when the reset returns zero or more, and status 3 skips
                // both the reset and the start.
                AmbaSDK.getInstance().deviceStatus != 3 ->
                    if (AmbaSDK.getInstance().resetDeviceVF() >= 0) {
                        AmbaSDK.getInstance().startDeviceRecord()
                    }
            }

            LogUtils.debug("设备初始化成功")

            //初始化成功
            EventBusHelper.post(BusEvent<Boolean>(AppConfig.settingsCode, true))

            //开启局域网连接检测服务
            startService(Intent(this, NetUidvrService::class.java))
        } else {
            LogUtils.debug("设备初始化失败" + AmbaSDK.getInstance().errorCode)
            //连接断开的通知
            EventBusHelper.post(BusEvent<Int>(AppConfig.paramCode))
        }
    }
}
