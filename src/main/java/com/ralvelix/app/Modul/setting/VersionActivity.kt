/*
 * Shows version details: it restarts the back-to-main countdown, reads rj, rq and yj from the
 * device on a worker thread, then posts them to the text views on the main thread. The app version
 * name is set directly on the calling thread.
 */
package com.ralvelix.app.Modul.setting

import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.config.ConfigKeys
import com.ralvelix.app.util.MainHandler
import com.ralvelix.app.util.NetworkUtils
import kotlinx.android.synthetic.main.activity_version.*
import kotlin.concurrent.thread

class VersionActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_version
    }

    override fun initData() {
        /**
         * 开启计时器
         */
        BackMainManager.instance.startCountDown(this)
        thread {
            val rj = mAmbaSDK.getSettingItem(ConfigKeys.fwVersion)
            val rq = mAmbaSDK.getSettingItem(ConfigKeys.fwDatetime)
            val yj = mAmbaSDK.getSettingItem(ConfigKeys.hwVersion)
            MainHandler.getHandler().post {
                // String templates turn a null setting result into the text "null" rather than an
                // empty view.
                tv_yj.text = "$yj"
                tv_rq.text = "$rq"
                tv_rj.text = "$rj"
            }
        }
        val appVersion = NetworkUtils.getAppVersionName(this)
        tv_appVersion.text = "$appVersion"

        iv_back.setOnClickListener {
            finish()
        }

    }

    override fun useEventBus(): Boolean {
        return false
    }
}
