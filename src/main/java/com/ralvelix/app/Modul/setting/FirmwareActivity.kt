/*
 * Runs a firmware screen that downloads a firmware file over the network and then pushes it to a
 * connected device to install it. The private state field decides what the single tv_sj button
 * does. refreshUpgradeState sets that state from the Wi-Fi SSID and an MD5 check of the stored
 * file. UpgradeClickListener then either starts downloadFirmware on a worker thread or, after a
 * fresh MD5 check, calls runUpgrade. Both paths cancel the BackMainManager countdown started in
 * initData, show a non-cancelable LoadingDialog and report back on the UI thread. After a
 * successful upgrade, PostUpgradeEventTask posts fileListCode, which onEvent turns into another
 * refreshUpgradeState.
 */
package com.ralvelix.app.Modul.setting

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.toast.util.ToastUtil
import com.ralvelix.app.Modul.HomeActivity
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.database.UpgradeDao2
import com.ralvelix.app.entity.Upgrade
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import com.ralvelix.app.util.ActivityStack
import com.ralvelix.app.util.FileUtils
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.MainHandler
import com.ralvelix.app.util.NetworkUtils
import com.ralvelix.app.util.PreferenceHelper
import com.ralvelix.app.util.StringUtils
import com.android.tu.loadingdialog.LoadingDialog
import com.flyco.roundview.RoundTextView
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

class FirmwareActivity : BaseActivity() {
    /**
     * Button state codes; stateChecking is set only after a failed upgrade, and onClick has no
     * branch for it, so clicks do nothing until refreshUpgradeState runs again.
     */
    companion object {
        val stateUpgrade = 0
        var stateReady = 1
        var stateChecking = 2
        var stateDownload = 3
        var stateConnect = 4
        var stateFailed = 5
    }

    /**
     * Stays -1 until initData calls refreshUpgradeState.
     */
    private var state = -1
    /**
     * Replaced on each download or upgrade and cancelled in onPause.
     */
    var loadingDialog: LoadingDialog? = null
    var upgrade: Upgrade? = null
    var upgradeStore: UpgradeDao2? = null

    override fun useEventBus(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_firmware
    }

    override fun initData() {
        // Must be created before refreshUpgradeState; otherwise upgrade stays null and every field
        // shows its default.
        upgradeStore = UpgradeDao2(this@FirmwareActivity)

        findViewById<RoundTextView>(R.id.tv_sj).visibility = View.VISIBLE
        refreshUpgradeState()
        // Cancelled once a download or an upgrade starts.
        BackMainManager.instance.startCountDown(this)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        findViewById<RoundTextView>(R.id.tv_sj).setOnClickListener(UpgradeClickListener(this))
    }

    // 根据当前状态下载固件或向设备升级固件
    class UpgradeClickListener(private val activity: FirmwareActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            LogUtils.debug("gj_state:${activity.state}")
            if (activity.state == stateFailed || activity.state == stateDownload) {

                LogUtils.debug("upgrade_url${activity.upgrade?.upgrade_url}")
                // With an empty URL the click does nothing and shows no message.
                if (!StringUtils.isEmpty(activity.upgrade?.upgrade_url)) {
                    // Runs the network check and the blocking download off the UI thread.
                    thread(block = NetworkCheckAction(this))
                }
            } else if (activity.state == stateUpgrade || activity.state == stateReady || activity.state == stateConnect) {
                // Recomputes the MD5 at click time rather than trusting the state. A mismatch sets
                // stateFailed, so the next click goes to the download branch.
                val md5 = FileUtils.md5Of(File(activity.upgrade?.upgrade_file))
                if ((activity.upgrade?.upgrade_file_md5).equals(md5, true)) {
                    if (activity.mAmbaSDK.isRunning) {
                        activity.runUpgrade()
                    } else {
                        activity.findViewById<RoundTextView>(R.id.tv_sj).text = "请连接设备"
                        ToastUtil.show("请连接设备")
                    }
                } else {
                    activity.findViewById<TextView>(R.id.tv_sj).text = "固件损坏重新下载"
                    activity.state = stateFailed
                }
            }
        }

        /**
         * Runs on the worker thread. The dialog is posted to the UI thread, while downloadFirmware
         * then blocks this same worker thread.
         */
        class NetworkCheckAction(private val clickListener: UpgradeClickListener) : () -> Unit {
            override fun invoke() {
                if (NetworkUtils.isOnline()) {
                    clickListener.activity.runOnUiThread(ShowDownloadDialogTask(this))
                    clickListener.activity.downloadFirmware()
                } else {
                    ToastUtil.show("网络连接失败，请检查网络")
                }
            }

            class ShowDownloadDialogTask(private val action: NetworkCheckAction) : Runnable {
                override fun run() {
                    val activity = action.clickListener.activity
                    BackMainManager.instance.cancelCountDown()
                    activity.findViewById<RoundTextView>(R.id.tv_sj).text = "固件下载中,请稍后"

                    activity.loadingDialog = LoadingDialog.Builder(activity)
                            .setMessage("固件下载中,请稍后...")
                            .setCancelable(false)
                            .setCancelOutside(false)
                            .create()
                    activity.loadingDialog?.show()
                }
            }
        }
    }

    private fun downloadFirmware() {
        // Names the file after the last part of the URL inside the app directory and recreates it,
        // so a partial earlier file is replaced.
        val file = File(FileUtils.getAppDir(this@FirmwareActivity), StringUtils.getFileName(upgrade?.upgrade_url))
        FileUtils.recreateFile(file)
        LogUtils.debug("下载固件${upgrade?.upgrade_url}")
        try {
            val urlConnection = URL(upgrade?.upgrade_url).openConnection()

            // On success the new path is saved through upgradeStore, so a later
            // refreshUpgradeState can find and verify the file.
            if (FileUtils.writeStream(file, urlConnection.getInputStream(), false)) {
                upgrade?.apply {
                    upgrade_file = file.absolutePath
                    upgradeStore?.saveUpgrade(this)
                }

                runOnUiThread {
                    findViewById<TextView>(R.id.tv_sj).text = "请连接设备"
                    loadingDialog?.cancel()
                    state = stateConnect
                    // The state ends at stateUpgrade, so the next click takes the
                    // MD5-check-and-upgrade branch.
                    state = stateUpgrade
                    ToastUtil.show("下载固件成功，请连接设备")
                }
            } else {
                runOnUiThread {
                    findViewById<TextView>(R.id.tv_sj).text = "下载失败"
                    ToastUtil.show("下载失败")
                    loadingDialog?.cancel()
                    state = stateFailed
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread {
                findViewById<TextView>(R.id.tv_sj).text = "下载失败"
                ToastUtil.show("下载失败")
                loadingDialog?.cancel()
                state = stateFailed
            }
        }
    }

    private fun runUpgrade() {
        BackMainManager.instance.cancelCountDown()
        findViewById<RoundTextView>(R.id.tv_sj).text = "固件更新中，请稍后"
        loadingDialog = LoadingDialog.Builder(this@FirmwareActivity)
            .setMessage("固件更新中，请稍后...")
            .setCancelable(false)
            .setCancelOutside(false)
            .create()
        loadingDialog?.show()


        thread {
            // Stops device recording and the viewfinder before the upload; if the device is not
            // running, the thread just returns.
            if (mAmbaSDK.isRunning) {
                mAmbaSDK.stopDeviceRecord()
                mAmbaSDK.stopDeviceVF()
            } else return@thread

            // Uploads to AppConfig.firmwarePath first, then asks the device to upgrade from that
            // path; a negative code from either step counts as failure.
            val uploadCode = mAmbaSDK.uploadFile(AppConfig.firmwarePath, upgrade?.upgrade_file) //uploadFile手机向相机上传文件
            LogUtils.debug("固件上传${uploadCode}")
            if (uploadCode >= 0) {
                val upgradeCode = mAmbaSDK.upgrade(AppConfig.firmwarePath)
                LogUtils.debug("固件更新${upgradeCode}")
                runOnUiThread {
                    loadingDialog?.cancel()
                    if (upgradeCode >= 0) {
                        ToastUtil.show("更新成功")
                        findViewById<RoundTextView>(R.id.tv_sj).visibility = View.GONE
                        // Copying the version into old_upgrade_version and saving it records which
                        // firmware is now installed.
                        upgrade?.old_upgrade_version = upgrade?.upgrade_version
                        upgrade?.apply {
                            upgradeStore?.saveUpgrade(this)
                        }
                        // Finishes whatever activity is on top unless it is HomeActivity.
                        if (ActivityStack.getInstance().currentActivity() !is HomeActivity) {
                            ActivityStack.getInstance().currentActivity().finish()
                        }

                        EventBusHelper.post(BusEvent(AppConfig.formatCode, 0))

                        // After 500 ms, PostUpgradeEventTask posts fileListCode, which onEvent
                        // uses to call refreshUpgradeState.
                        MainHandler.getHandler().postDelayed(PostUpgradeEventTask, 500)
                    } else {
                        findViewById<RoundTextView>(R.id.tv_sj).text = "固件更新失败"
                        ToastUtil.show("更新失败")
                        state = stateChecking
                    }
                }
            } else {
                runOnUiThread {
                    findViewById<RoundTextView>(R.id.tv_sj).text = "固件更新失败"
                    loadingDialog?.dismiss()
                    state = stateChecking
                    ToastUtil.show("更新失败")
                }
            }
        }
    }

    private fun refreshUpgradeState() {
        upgrade = upgradeStore?.getUpgrade()
        LogUtils.debug("查询upgrade_url${upgrade}")
        // An SSID that starts with deviceNamePrefix (case ignored) means the phone is on the
        // device's Wi-Fi. The ssid_conne flag records this.
        if (NetworkUtils.getWifiSsid(this@FirmwareActivity).startsWith(AppConfig.deviceNamePrefix, true)) {
            PreferenceHelper.put(this, "ssid_conne", true)
            findViewById<RoundTextView>(R.id.tv_sj).visibility = View.VISIBLE
            // On device Wi-Fi, a file with a matching MD5 gives stateUpgrade; a missing or
            // mismatched file gives stateDownload.
            if (FileUtils.pathExists(upgrade?.upgrade_file)) {
                val md5 = FileUtils.md5Of(File(upgrade?.upgrade_file))
                if (md5.equals(upgrade?.upgrade_file_md5, true)) {
                    findViewById<RoundTextView>(R.id.tv_sj).text = "固件升级"
                    state = stateUpgrade
                } else {
                    findViewById<RoundTextView>(R.id.tv_sj).text = "请连接网络,下载升级"
                    state = stateDownload
                }
            } else {
                findViewById<RoundTextView>(R.id.tv_sj).text = "请连接网络,下载升级"
                state = stateDownload
            }
        } else {
            findViewById<RoundTextView>(R.id.tv_sj).visibility = View.VISIBLE
            findViewById<RoundTextView>(R.id.tv_sj).text = "下载"
            state = stateDownload
            if (FileUtils.pathExists(upgrade?.upgrade_file)) {
                val md5 = FileUtils.md5Of(File(upgrade?.upgrade_file))
                if (md5.equals(upgrade?.upgrade_file_md5, true)) {
                    findViewById<RoundTextView>(R.id.tv_sj).text = "请连接设备"
                    ToastUtil.show("请连接设备")
                    state = stateConnect
                }
            }
        }

        // Without a stored record, the version, size and info labels show fixed placeholder text.
        if (StringUtils.isEmpty(upgrade?.upgrade_version)) {
            findViewById<TextView>(R.id.tv_gjbb).text = "版本：v0.1"
        } else {
            findViewById<TextView>(R.id.tv_gjbb).text = "版本：v${upgrade?.upgrade_version}"
        }

        if (StringUtils.isEmpty(upgrade?.upgrade_file_size)) {
            findViewById<TextView>(R.id.tv_size).text = "0.1M"
        } else {
            findViewById<TextView>(R.id.tv_size).text = "${upgrade?.upgrade_file_size}"
        }

        if (StringUtils.isEmpty(upgrade?.upgrade_info)) {
            findViewById<TextView>(R.id.tv_tip).text = ""
        } else {
            findViewById<TextView>(R.id.tv_tip).text = "${upgrade?.upgrade_info}"
        }


    }

    override fun onPause() {
        // Only closes the dialog; any worker thread keeps running.
        loadingDialog?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        // Stops any upload that runUpgrade's thread still has in progress.
        mAmbaSDK.cancelUpload()
        super.onDestroy()
    }

    override fun onEvent(event: BusEvent<Any?>) {
        // Other event codes are ignored.
        if (event.code == AppConfig.fileListCode) {
            refreshUpgradeState()
        }
    }
}
