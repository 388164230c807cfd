/*
 * Edits the SSID and password used in STA mode. The code reads them from wifiEssid and
 * staPassword, shows them unchanged, and writes them back after checks and a confirmation. The
 * flow matches the access-point screen: a worker thread loads both values into the ssid and psw
 * fields, edits and the save button are linked to startCountDown, and StaSaveClickListener opens a
 * dialog that runs StaConfirmClickListener. The differences are that no prefix is stripped or
 * restored and the password has no digit or length rule. On success, two bus events are posted 500
 * ms apart.
 */
package com.ralvelix.app.Modul.setting

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.toast.util.ToastUtil
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.config.ConfigKeys
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import com.ralvelix.app.util.MainHandler
import com.ralvelix.app.util.StringUtils
import com.ralvelix.app.view.iosDialog.IosAlertDialog
import kotlin.concurrent.thread

/**STA模式的SSID及密码设置 */
class SsidOrPswSetActivity2 : BaseActivity() {
    /**
     * Holds the STA SSID exactly as read from the device. It stays empty until the loading thread
     * sets it, and the save check compares against it.
     */
    var ssid = ""
    /**
     * Holds the STA password as read from the device, and stays empty until loaded.
     */
    var psw = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_ssid_psw2
    }

    override fun useEventBus(): Boolean {
        return false
    }

    override fun initData() {
        BackMainManager.instance.startCountDown(this)
        findViewById<TextView>(R.id.tvTitle).text = "设置STA模式的SSID和密码"
        // The device reads run on a worker thread. The text fields are set afterwards on the main
        // thread through the main handler.
        thread {
            ssid = mAmbaSDK.getSettingItem(ConfigKeys.wifiEssid)
            psw = mAmbaSDK.getSettingItem(ConfigKeys.staPassword)
            MainHandler.getHandler().post{
                findViewById<EditText>(R.id.tv_ssid).setText(ssid)
                findViewById<EditText>(R.id.tv_psw).setText(psw)
            }
        }
        val tv_ssid = findViewById<EditText>(R.id.tv_ssid)
        // Each change in either field calls startCountDown again, as opening the screen and
        // pressing save do.
        tv_ssid.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                BackMainManager.instance.startCountDown(this@SsidOrPswSetActivity2)
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        val tv_psw = findViewById<EditText>(R.id.tv_psw)
        tv_psw.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                BackMainManager.instance.startCountDown(this@SsidOrPswSetActivity2)
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        findViewById<TextView>(R.id.tv_save)
            .setOnClickListener(StaSaveClickListener())
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Rejects the input with a toast at the first failed check: unchanged values, empty SSID, then
     * empty password. Any other non-empty password goes straight to the confirmation dialog.
     */
    private inner class StaSaveClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            BackMainManager.instance.startCountDown(this@SsidOrPswSetActivity2)
            val ssid = findViewById<EditText>(R.id.tv_ssid).
            text.toString().trim()
            val psw = findViewById<EditText>(R.id.tv_psw)
                .text.toString().trim()
            // The values are compared directly with no prefix handling. Because this runs before
            // the empty checks, clearing both fields while the loaded values are still empty
            // counts as unchanged.
            if(ssid == this@SsidOrPswSetActivity2.ssid && psw == this@SsidOrPswSetActivity2.psw){
                ToastUtil.show("设置一样，无需修改")
                return
            }
            if (StringUtils.isEmpty(ssid)) {
                ToastUtil.show("请输入STA模式的SSID")
                return
            }
            if (StringUtils.isEmpty(psw)) {
                ToastUtil.show("请输入STA模式的密码")
                return
            }
            IosAlertDialog(this@SsidOrPswSetActivity2)
                .builder()
                .setGone()
                .setTitle("设置STA模式的SSID和密码")
                .setMsg("你确定要更改STA模式的SSID与密码吗？")
                .setNegativeButton("取消",null)
                .setPositiveButton(
                    "确定",
                    StaConfirmClickListener(
                        ssid,
                        psw
                    )
                )
                .show()
        }

        /**
         * Its ssid and psw parameters shadow the activity fields, so the writes below use the
         * confirmed input.
         */
        private inner class StaConfirmClickListener(
            private val ssid: String,
            private val psw: String
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // On a worker thread, recording is stopped, then after one second the viewfinder,
                // before the STA settings are written.
                thread {
                    mAmbaSDK.stopDeviceRecord()
                    Thread.sleep(1000)
                    mAmbaSDK.stopDeviceVF()
                    // The SSID is written first. A negative result stops before the password
                    // write, and a later password failure leaves the new SSID in place.
                    if (mAmbaSDK.settingDeviceItem(ConfigKeys.wifiEssid,(ssid))<0){
                        ToastUtil.show("设置STA模式的SSID失败，请重试")
                        return@thread
                    }
                    if (mAmbaSDK.settingDeviceItem(ConfigKeys.staPassword,(psw))<0){
                        ToastUtil.show("设置密码失败，请重试")
                        return@thread
                    }

                    // On success the screen closes and posts a formatCode event carrying 0. A
                    // fileListCode event follows 500 ms later.
                    MainHandler.getHandler().post{
                        finish()
                        EventBusHelper.post(BusEvent(AppConfig.formatCode,0))
                        MainHandler.getHandler().postDelayed(StaPostEventRunnable, 500)
                    }
                }
            }

        }
    }

    /**
     * One object instance is reused for every delayed post of the fileListCode event.
     */
    private object StaPostEventRunnable : Runnable {
        override fun run() {
            EventBusHelper.post(BusEvent<Int>(AppConfig.fileListCode))
        }
    }
}
