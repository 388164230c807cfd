/*
 * Builds the help screen. On setup it starts a background fetch of update information and wires
 * click handlers that open the manual, firmware and two agreement screens, or confirm and then
 * wipe cached data. Every handler except the manual entry restarts the BackMainManager countdown,
 * as do onResume and becoming visible again; hiding the fragment cancels it. Worker threads
 * started here touch the UI only through MainHandler posts.
 */
package com.ralvelix.app.Modul.help

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.toast.util.ToastUtil
import com.ralvelix.app.Modul.setting.FirmwareActivity
import com.ralvelix.app.Modul.setting.PdfDocActivity
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseFragment
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.data.LocalDataHelper
import com.ralvelix.app.database.UpgradeDao2
import com.ralvelix.app.entity.Upgrade
import com.ralvelix.app.thread.DownloadService
import com.ralvelix.app.thread.JobQueueManager
import com.ralvelix.app.util.CacheManager
import com.ralvelix.app.util.FileUtils
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.MainHandler
import com.ralvelix.app.view.iosDialog.IosAlertDialog
import java.net.URL
import java.util.Properties
import kotlin.concurrent.thread

class HelpFragment : BaseFragment() {

    /**
     * 清楚缓存
     */
    private fun clearCache() {

        // Runs on a new background thread so that store clearing and recursive deletes do not
        // block the UI.
        thread {
            LocalDataHelper(activity).clearAll()
            // Queued jobs and the running download are stopped before the directories below are
            // removed.
            mAmbaSDK.cancelDownloadFile()
            // The job manager is nullable; when it is null nothing is cleared.
            JobQueueManager.instance.jobManager?.clear()
            // Both dirs are deleted (and does not short-circuit). The success message shows only
            // when both succeed; otherwise nothing is shown.
            if (FileUtils.deleteRecursively(FileUtils.getDownloadDir(activity)
                ) and FileUtils.deleteRecursively(FileUtils.getAppDir(activity))
            ) {
                // Toasts need the main thread, so the message is posted from this worker thread.
                MainHandler.getHandler().post { ToastUtil.show("清除成功") }
            }
        }


    }

    /**
     * 检查更新: the update information (key=value lines named as Upgrade's fields) goes into the
     * upgrade record; a manual of another version is downloaded by DownloadService.
     */
    private fun checkUpgrade() {
        // The application context is taken up front for use on the worker thread; if the fragment
        // has no activity, no fetch happens.
        val context = activity?.applicationContext ?: return
        thread {
            try {
                val info = Properties()
                // Kotlin's reader() decodes UTF-8, and use closes the stream after Properties
                // parses it.
                URL(AppConfig.firmwareUrl).openStream().reader().use { info.load(it) }
                val store = UpgradeDao2(context)
                // With no stored record, a new one with id 1 is filled in and saved.
                val upgrade = store.getUpgrade() ?: Upgrade().apply { id = 1L }
                // The old manual version is kept before the overwrite so that a change can be
                // detected after saving; keys missing from the response leave their fields null.
                val manualVersion = upgrade.manual_version
                upgrade.apply {
                    upgrade_version = info.getProperty("upgrade_version")
                    upgrade_file_md5 = info.getProperty("upgrade_file_md5")
                    upgrade_file_size = info.getProperty("upgrade_file_size")
                    upgrade_url = info.getProperty("upgrade_url")
                    upgrade_info = info.getProperty("upgrade_info")
                    upgrade_date = info.getProperty("upgrade_date")
                    manual_version = info.getProperty("manual_version")
                    manual_file_md5 = info.getProperty("manual_file_md5")
                    manual_url = info.getProperty("manual_url")
                }
                store.saveUpgrade(upgrade)
                // Example: stored "1.0" and fetched "1.1" start the download, while equal values
                // (including both null) do not.
                if (upgrade.manual_version != manualVersion) {
                    context.startService(Intent(context, DownloadService::class.java)
                        .putExtra("update_pdf", true).putExtra("upgrade", upgrade))
                }
            } catch (e: Exception) {
                // Network, parse or store failures are only printed; nothing is saved if the
                // failure comes before saveUpgrade.
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        BackMainManager.instance.startCountDown(this)
    }

    /**
     * This runs when the fragment is shown or hidden in place, so the countdown stops only while
     * the fragment is hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        LogUtils.debug("是否不可见$hidden")
        if (hidden) {
            BackMainManager.instance.cancelCountDown()
        } else {
            BackMainManager.instance.startCountDown(this)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_help
    }


    override fun initData() {
        // The update check runs again each time initData runs.
        checkUpgrade()
        view!!.findViewById<LinearLayout>(R.id.ll_help_doc).setOnClickListener {
            openActivity(PdfDocActivity::class.java) }
        view!!.findViewById<LinearLayout>(R.id.ll_cache_clear).setOnClickListener {
            BackMainManager.instance.startCountDown(this)
            // If the fragment is detached, no dialog is built.
            if (activity == null)
                return@setOnClickListener
            IosAlertDialog(activity!!).builder().setGone()
                .setTitle("清除缓存")
                .setMsg("你确定要清除本地缓存文件吗？")
                .setNegativeButton(
                    "取消", null
                )
                .setPositiveButton("确定") {
                    // CacheManager is cleared first, then clearCache does the rest on its worker
                    // thread.
                    CacheManager.getInstance().clearCache(activity)
                    clearCache()
                }.show()
        }
        view!!.findViewById<LinearLayout>(R.id.ll_gjsj).setOnClickListener {
            BackMainManager.instance.startCountDown(this)
            openActivity(FirmwareActivity::class.java) }

        view!!.findViewById<TextView>(R.id.User_Agreement).setOnClickListener {
            BackMainManager.instance.startCountDown(this)
            openActivity(UserAgreementActivity::class.java) }
        view!!.findViewById<TextView>(R.id.User_Agreement2).setOnClickListener {
            BackMainManager.instance.startCountDown(this)
            openActivity(UserAgreementActivity2::class.java) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun useEventBus(): Boolean {
        return false
    }
}
