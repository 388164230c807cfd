/*
 * Hosts the main screen, where a radio-group tab bar switches between four fragments that share
 * one container. Each tab change runs one transaction that hides every fragment created so far,
 * then adds the selected fragment on first use or shows it afterwards. Setup starts a device init
 * service, selects the home tab and registers a Wi-Fi receiver. Bus events can return the user to
 * the home tab or toggle full-screen preview, which also changes the orientation. On destroy it
 * unregisters the receiver, winds down the SDK, database and a service, and clears the job queue
 * on a background thread.
 */
package com.ralvelix.app.Modul

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.support.v4.app.FragmentTransaction
import android.view.View
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.RadioGroup
import com.toast.util.ToastUtil
import com.ralvelix.app.Modul.file.FileFragment
import com.ralvelix.app.Modul.help.HelpFragment
import com.ralvelix.app.Modul.home.HomeFragment
import com.ralvelix.app.Modul.setting.SetFragment
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.database.DatabaseManager
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.WifiBroadcastReceiver
import com.ralvelix.app.service.DeviceInitService
import com.ralvelix.app.service.NetUidvrService
import com.ralvelix.app.thread.JobQueueManager
import com.ralvelix.app.util.ActivityStack
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.NetworkUtils
import com.ralvelix.app.util.PreferenceHelper
import com.birbit.android.jobqueue.JobManager

class HomeActivity : BaseActivity() , RadioGroup.OnCheckedChangeListener {

    private var homeFragment: HomeFragment? = null
    private var fileFragment: FileFragment? = null
    private var setFragment: SetFragment? = null
    private var helpFragment: HelpFragment? = null
    /**
     * Holds the Int carried by the most recent formatCode event.
     */
    private var eventValue =0
    /**
     * The same instance registered in initData is passed to unregisterReceiver in exitApp, so both
     * calls refer to the same receiver.
     */
    private var wifiReceiver: WifiBroadcastReceiver? = null

    /**
     * Besides returning the layout, this sets side effects before the layout is used: the screen
     * stays on, and orientation is portrait unless NetworkUtils reports a large screen, in which
     * case it is landscape.
     */
    override fun getLayoutId(): Int {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (!NetworkUtils.isLargeScreen(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }else{
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        return R.layout.activity_main
    }

    /**
     * The listener is set before rd_home is checked so that the check can reach onCheckedChanged,
     * which adds HomeFragment as the first visible tab.
     */
    override fun initData() {
        startService(Intent(this, DeviceInitService::class.java))
        val radioGroup = findViewById<RadioGroup>(R.id.radio_group)
        radioGroup?.setOnCheckedChangeListener(this)
        findViewById<RadioButton>(R.id.rd_home)?.isChecked = true
// 注册 WifiBroadcastReceiver 监听 WiFi 状态变化
         wifiReceiver = WifiBroadcastReceiver()
        // These actions cover signal strength changes, connection state changes and Wi-Fi being
        // switched on or off.
        val wifiFilter = IntentFilter().apply {
            addAction(WifiManager.RSSI_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        }
        registerReceiver(wifiReceiver, wifiFilter)
    }

    /**
     * Each fragment is created only once and then reused with show/hide, so its state survives tab
     * switches. A checkedId that matches no case leaves every fragment hidden.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        hideAllFragments(transaction)
        when (checkedId) {
            R.id.rd_home -> {
                if (homeFragment == null) {
                    homeFragment = HomeFragment()
                    transaction.add(R.id.fragment_container, homeFragment!!)
                } else {
                    transaction.show(homeFragment!!)
                }
            }
            R.id.rd_file -> {
                if (fileFragment == null) {
                    fileFragment = FileFragment()
                    transaction.add(R.id.fragment_container, fileFragment!!)
                } else {
                    transaction.show(fileFragment!!)
                }
            }
            R.id.rd_help -> {
                if (helpFragment == null) {
                    helpFragment = HelpFragment()
                    transaction.add(R.id.fragment_container, helpFragment!!)
                } else {
                    transaction.show(helpFragment!!)
                }
            }
            R.id.rd_set -> {
                if (setFragment == null) {
                    setFragment = SetFragment()
                    transaction.add(R.id.fragment_container, setFragment!!)
                } else {
                    transaction.show(setFragment!!)
                }
            }
        }
        // This commit does not throw if the state is already saved, but the change may then be
        // lost on restore.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Fragments that have not been created yet are null and are skipped.
     */
    fun hideAllFragments(transaction: FragmentTransaction) {
        homeFragment?.let { transaction.hide(it) }
        fileFragment?.let { transaction.hide(it) }
        helpFragment?.let { transaction.hide(it) }
        setFragment?.let { transaction.hide(it) }
    }


    override fun useEventBus(): Boolean {
       return true
    }

    /**
     * A formatCode event casts its data to Int. If the tab bar was hidden by full screen, it is
     * shown again and the screen is forced to portrait. Home is then checked, which shows
     * HomeFragment through onCheckedChanged when the selection changes.
     */
    override fun onEvent(event: BusEvent<Any?>) {
        super.onEvent(event)
        if (event.code == AppConfig.formatCode) {
            eventValue = event.data as Int
            if (findViewById<RadioGroup>(R.id.radio_group)?.visibility == View.GONE){
                findViewById<RadioGroup>(R.id.radio_group)?.visibility = View.VISIBLE
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            findViewById<RadioButton>(R.id.rd_home)?.isChecked = true
        }else if (event.code == AppConfig.previewCode){
            // Entering full screen hides the tab bar and forces landscape. Leaving it forces
            // portrait, even on large screens where getLayoutId chose landscape.
            val isFull = event.data as Boolean
            if (isFull){
                findViewById<RadioGroup>(R.id.radio_group)?.visibility = View.GONE
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }else{
                findViewById<RadioGroup>(R.id.radio_group)?.visibility = View.VISIBLE
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        LogUtils.debug("Changed" + newConfig.orientation)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Teardown in exitApp runs before this activity is removed from ActivityStack and before the
     * superclass handles onDestroy.
     */
    override fun onDestroy() {
       exitApp()
        ActivityStack.getInstance().exit(this, false)
        super.onDestroy()
    }

    /**
     * The SDK is told to cancel downloads, start device recording and stop, in that order. Job
     * cleanup runs on a new thread so that onDestroy does not wait for it.
     */
    fun exitApp() {
        unregisterReceiver(wifiReceiver)
        PreferenceHelper.put(this, "isShowToast", false)
        mAmbaSDK.cancelDownloadFile()
        DatabaseManager.getInstance().release()
        mAmbaSDK.startDeviceRecord()
        mAmbaSDK.stop()
        LogUtils.warn("应用退出")
        stopService(Intent(this, NetUidvrService::class.java))
        Thread(ClearJobsTask.instance).start()

    }

    /**
     * Clears the pending jobs, then destroys the manager. The manager is read from JobQueueManager
     * each time, and each read is null-checked on its own.
     */
    internal class ClearJobsTask : Runnable {
        override fun run() {
            val jobManager: JobManager? =
                JobQueueManager.instance.jobManager
            if (jobManager != null) {
                jobManager.clear()
            }

            val managerToDestroy: JobManager? =
                JobQueueManager.instance.jobManager
            if (managerToDestroy != null) {
                managerToDestroy.destroy()
            }

        }


        companion object {
            /**
             * A single shared runnable, so every exitApp call starts a new Thread that runs this
             * same object.
             */
            val instance = ClearJobsTask()
        }
    }

    /**
     * Starting at 0 means the first back press is always more than 2000 ms after it, so it only
     * shows the toast.
     */
    private var lastBackPressTime: Long = 0

    /**
     * A second press within 2000 ms finishes the activity. For example, a press at t=10000 shows
     * the toast; a press at 11500 (diff 1500) finishes, while a press at 12500 (diff 2500) shows
     * the toast again and resets the time.
     */
    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastBackPressTime > 2000) {
            ToastUtil.show("再按一次退出程序")
            lastBackPressTime = currentTime
        } else {
            finish()
        }
    }
}
