/*
 * Lets the user view and change two sensitivity settings on the device, collision and parking,
 * each through a three-segment control. initData reads both current values on a worker thread,
 * matches each string to its position in levels, and posts back to the main thread to select that
 * segment. A segment click runs the matching listener. The listener restarts the BackMainManager
 * countdown, then on a new thread stops recording, waits one second, stops VF, writes
 * levels[index] under its key and shows the result as a toast. Segment positions and the order of
 * strings in levels must stay aligned.
 */
package com.ralvelix.app.Modul.setting

import android.widget.ImageView
import android.widget.TextView
import kotlin.concurrent.thread
import com.toast.util.ToastUtil
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.config.ConfigKeys
import com.ralvelix.app.util.MainHandler
import com.sevenheaven.segmentcontrol.SegmentControl

/**
 * Gsensor设置页面
 */
class GsensorSetActivity : BaseActivity() {

    /**
     * 灵敏度等级
     */
    private val levels = arrayListOf("low", "medium", "high")

    override fun getLayoutId(): Int = R.layout.activity_gsensor_set

    /**
     * 碰撞灵敏度switch listener
     */
    inner class CollisionSegmentListener : SegmentControl.OnSegmentControlClickListener {

        override fun onSegmentControlClick(index: Int) {
            BackMainManager.instance.startCountDown(this@GsensorSetActivity)

            thread {
                // When mAmbaSDK.isRunning is false nothing is sent to the device and no toast is
                // shown.
                if (mAmbaSDK.isRunning) {
                    mAmbaSDK.stopDeviceRecord()
                    // Recording is stopped and followed by a one-second pause before VF is
                    // stopped; both stops happen before the setting is written.
                    Thread.sleep(1000)
                    mAmbaSDK.stopDeviceVF()
                    // Any return of zero or more counts as success; tapping index 2, for example,
                    // writes "high" under ConfigKeys.gsensorSetting.
                    if (mAmbaSDK.settingDeviceItem(ConfigKeys.gsensorSetting, levels[index]) >= 0) {
                        ToastUtil.show("设置碰撞灵敏度成功")
                    } else {
                        ToastUtil.show("设置碰撞灵敏度失败")
                    }
                }
            }
        }
    }


    /**
     * 停车灵敏度switch listener
     */
    inner class ParkingSegmentListener : SegmentControl.OnSegmentControlClickListener {

        /**
         * Runs the same stop-then-write sequence as the collision listener, but writes the chosen
         * level under ConfigKeys.parkingMode.
         */
        override fun onSegmentControlClick(index: Int) {
            BackMainManager.instance.startCountDown(this@GsensorSetActivity)

            thread {
                if (mAmbaSDK.isRunning) {
                    mAmbaSDK.stopDeviceRecord()
                    Thread.sleep(1000)
                    mAmbaSDK.stopDeviceVF()
                    if (mAmbaSDK.settingDeviceItem(ConfigKeys.parkingMode, levels[index]) >= 0) {
                        ToastUtil.show("设置泊车灵敏度成功")
                    } else {
                        ToastUtil.show("设置泊车灵敏度失败")
                    }
                }
            }
        }
    }

    override fun initData() {
        BackMainManager.instance.startCountDown(this)

        thread {

            // Both reads run off the main thread; the segment controls are only touched after
            // posting back through MainHandler.
            val collisionSensitivity = mAmbaSDK.getSettingItem(ConfigKeys.gsensorSetting)
            val parkingSensitivity = mAmbaSDK.getSettingItem(ConfigKeys.parkingMode)

            MainHandler.getHandler().post {

                // A value that matches no entry in levels, null included, leaves the index at 0,
                // so the control shows "low"; "medium" gives 1.
                var collisionIndex = 0
                for (i in 0 until levels.size) {
                    if (collisionSensitivity == levels[i]) {
                        collisionIndex = i
                    }
                }
                findViewById<SegmentControl>(R.id.collision_segment_control).setSelectedIndex(collisionIndex)

                var parkingIndex = 0
                for (i in 0 until levels.size) {
                    if (parkingSensitivity == levels[i]) {
                        parkingIndex = i
                    }
                }
                findViewById<SegmentControl>(R.id.Parking_segment_control).setSelectedIndex(parkingIndex)
            }
        }

        findViewById<TextView>(R.id.tvTitle).text = "G-Sensor设置"

        findViewById<SegmentControl>(R.id.collision_segment_control)
                .setOnSegmentControlClickListener(CollisionSegmentListener())

        findViewById<SegmentControl>(R.id.Parking_segment_control)
                .setOnSegmentControlClickListener(ParkingSegmentListener())

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    /**
     * Tells BaseActivity that this page does not use the event bus.
     */
    override fun useEventBus(): Boolean = false

}
