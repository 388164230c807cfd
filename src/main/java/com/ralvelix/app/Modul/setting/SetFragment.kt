/*
 * Settings screen for a device reached through mAmbaSDK. initData wires six menu rows: each opens
 * its setting activity while the device is running, and otherwise calls startCountDown and shows a
 * toast. syncSettings reads the ADAS and audio-mic items on a worker thread, then sets the two
 * check boxes on the main thread and attaches listeners that write "on" or "off" back on new
 * threads. It runs from initData and again each time the fragment is shown; hiding the fragment
 * calls cancelCountDown.
 */
package com.ralvelix.app.Modul.setting

import android.widget.CheckBox
import android.widget.LinearLayout
import com.toast.util.ToastUtil
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseFragment
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.config.ConfigKeys
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.MainHandler
import kotlin.concurrent.thread

class SetFragment : BaseFragment() {

    /**
     * syncSettings runs first and returns at once, since its device reads happen on a background
     * thread. Each row checks isRunning when it is clicked, not when it is set up, so a device
     * connected later works without running initData again.
     */
    override fun initData() {
        syncSettings()
        requireView().findViewById<LinearLayout>(R.id.ll_video_set).setOnClickListener {

            if(mAmbaSDK.isRunning())
            {
                openActivity(VideoSetActivity::class.java)

            }else
            {

                // Without a running device the click opens no activity; it only calls
                // startCountDown and shows a toast.
                BackMainManager.instance.startCountDown(this);

                ToastUtil.show("请连接设备")
            }



        }
        requireView().findViewById<LinearLayout>(R.id.ll_gsensor).setOnClickListener {

            if(mAmbaSDK.isRunning())
            {
                openActivity(GsensorSetActivity::class.java)

            }else
            {
                BackMainManager.instance.startCountDown(this);

                ToastUtil.show("请连接设备")
            }

        }
        requireView().findViewById<LinearLayout>(R.id.ll_ssid_psw).setOnClickListener {

            if(mAmbaSDK.isRunning())
            {
                openActivity(SsidOrPswSetActivity::class.java)

            }else
            {
                BackMainManager.instance.startCountDown(this);

                ToastUtil.show("请连接设备")

            }
        }
        // ll_ssid_psw2 opens SsidOrPswSetActivity2, a different activity from the one the
        // ll_ssid_psw row opens.
        requireView().findViewById<LinearLayout>(R.id.ll_ssid_psw2).setOnClickListener {

            if(mAmbaSDK.isRunning())
            {
                openActivity(SsidOrPswSetActivity2::class.java)

            }else
            {
                BackMainManager.instance.startCountDown(this);

                ToastUtil.show("请连接设备")

            }
        }

        requireView().findViewById<LinearLayout>(R.id.ll_hight_set).setOnClickListener {

            if(mAmbaSDK.isRunning())
            {
                openActivity(HightSetActivity::class.java)

            }else
            {
                BackMainManager.instance.startCountDown(this);

                ToastUtil.show("请连接设备")

            }
        }

        requireView().findViewById<LinearLayout>(R.id.ll_verction).setOnClickListener {

            if(mAmbaSDK.isRunning())
            {
                openActivity(VersionActivity::class.java)

            }else
            {
                BackMainManager.instance.startCountDown(this);

                ToastUtil.show("请连接设备")

            }
        }

    }


    // Reads the ADAS and audio switches from the device on a worker thread and binds the check boxes on the main thread.
    private fun syncSettings() {
        // startCountDown is called even when the device is not running; in that case nothing else
        // happens, so the boxes keep their previous checked state and listeners.
        BackMainManager.instance.startCountDown(this)

        if(mAmbaSDK.isRunning) {
            // The old listeners are removed first, so re-checking the boxes writes nothing back.
            requireView().findViewById<CheckBox>(R.id.ck_adas).setOnCheckedChangeListener(null)
            requireView().findViewById<CheckBox>(R.id.ck_speek).setOnCheckedChangeListener(null)
            // Recording and the viewfinder are stopped before either setting is read, and all
            // these device calls stay off the main thread.
            thread {
                mAmbaSDK.stopDeviceRecord()
                mAmbaSDK.stopDeviceVF()
                // The connection can drop during the stop calls, so isRunning is checked again
                // here; if it is false, the else branch clears both boxes instead.
                if (mAmbaSDK.isRunning) {
                    val adas = mAmbaSDK.getSettingItem(ConfigKeys.adasSetting)
                    val speek = mAmbaSDK.getSettingItem(ConfigKeys.audioMic)

                    MainHandler.runOnUiThread(Runnable {
                        // Nothing to bind once the view is gone (the app was left meanwhile).
                        if (view == null) return@Runnable
                        // A string is compared with exactly "on", so any other value, including
                        // null, leaves the box unchecked.
                        requireView().findViewById<CheckBox>(R.id.ck_speek).setChecked(speek == "on")
                        requireView().findViewById<CheckBox>(R.id.ck_adas).setChecked(adas == "on")

                        // The listeners are attached only after setChecked, so showing the values
                        // read from the device sends no write; only later user toggles do.
                        requireView().findViewById<CheckBox>(R.id.ck_adas).setOnCheckedChangeListener({ buttonView, isChecked ->
                            BackMainManager.instance.startCountDown(this)

                            LogUtils.debug("ck_adas-->Checked")
                            // The write checks isRunning again on the worker thread and stops
                            // recording and the viewfinder before it sends the value, as the read
                            // does.
                            thread {
                                if (mAmbaSDK.isRunning) {
                                    mAmbaSDK.stopDeviceRecord()
                                    mAmbaSDK.stopDeviceVF()
                                    // For example, checking the box sends
                                    // settingDeviceItem(adasSetting, "on") and clearing it sends
                                    // "off".
                                    if (isChecked) {
                                        mAmbaSDK.settingDeviceItem(ConfigKeys.adasSetting, "on")
                                    } else {
                                        mAmbaSDK.settingDeviceItem(ConfigKeys.adasSetting, "off")
                                    }
                                } else
                                    ToastUtil.show("请连接设备")
                            }
                        })
                        // Follows the ck_adas pattern but writes ConfigKeys.audioMic.
                        requireView().findViewById<CheckBox>(R.id.ck_speek).setOnCheckedChangeListener { buttonView, isChecked ->
                            BackMainManager.instance.startCountDown(this)
                            LogUtils.debug("ck_speek-->Checked")
                            thread {
                                if (mAmbaSDK.isRunning) {
                                    mAmbaSDK.stopDeviceRecord()
                                    mAmbaSDK.stopDeviceVF()
                                    if (isChecked) {
                                        mAmbaSDK.settingDeviceItem(ConfigKeys.audioMic, "on")
                                    } else {
                                        mAmbaSDK.settingDeviceItem(ConfigKeys.audioMic, "off")
                                    }
                                } else
                                    ToastUtil.show("请连接设备")
                            }
                        }
                    })
                } else {
                    // This path runs when the device stopped between the first check and the read.
                    // Both boxes show unchecked, but the same write listeners are still attached,
                    // and each toggle checks isRunning before it sends anything.
                    MainHandler.runOnUiThread(Runnable {
                        if (view == null) return@Runnable
                        requireView().findViewById<CheckBox>(R.id.ck_speek).setChecked(false)
                        requireView().findViewById<CheckBox>(R.id.ck_adas).setChecked(false)

                        requireView().findViewById<CheckBox>(R.id.ck_adas).setOnCheckedChangeListener({ buttonView, isChecked ->
                            BackMainManager.instance.startCountDown(this)

                            thread {
                                if (mAmbaSDK.isRunning) {
                                    mAmbaSDK.stopDeviceRecord()
                                    mAmbaSDK.stopDeviceVF()
                                    if (isChecked) {
                                        mAmbaSDK.settingDeviceItem(ConfigKeys.adasSetting, "on")
                                    } else {
                                        mAmbaSDK.settingDeviceItem(ConfigKeys.adasSetting, "off")
                                    }
                                } else
                                    ToastUtil.show("请连接设备")
                            }
                        })

                        requireView().findViewById<CheckBox>(R.id.ck_speek).setOnCheckedChangeListener { buttonView, isChecked ->
                            BackMainManager.instance.startCountDown(this)
                            thread {
                                if (mAmbaSDK.isRunning) {
                                    mAmbaSDK.stopDeviceRecord()
                                    mAmbaSDK.stopDeviceVF()
                                    if (isChecked) {
                                        mAmbaSDK.settingDeviceItem(ConfigKeys.audioMic, "on")
                                    } else {
                                        mAmbaSDK.settingDeviceItem(ConfigKeys.audioMic, "off")
                                    }
                                } else
                                    ToastUtil.show("请连接设备")
                            }
                        }
                    })
                }
            }

        }
    }

    override fun useEventBus(): Boolean {
       return false
    }

    /**
     * Every id looked up in this class must exist in this layout, or findViewById returns null and
     * the calls made on the result throw.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_set
    }

    override fun onDestroyView() {
        super.onDestroyView()

}
    /**
     * Hiding the fragment cancels the countdown. Showing it again calls syncSettings, which
     * restarts the countdown and reads both settings from the device again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        LogUtils.debug("是否不可见"+hidden)
        if (hidden) {
            BackMainManager.instance.cancelCountDown()
        }else
        {
            syncSettings()
        }
    }

}
