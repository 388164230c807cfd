/*
 * Reads the device SSID and password, lets the user edit them, and writes changed values back to
 * the device after checks and a confirmation dialog. initData starts a worker thread that loads
 * both values into the ssid and psw fields and fills the two text fields on the main thread. It
 * also links text edits, the save button and the back button. SaveClickListener checks the input
 * against the loaded fields and then opens a dialog whose confirm button runs
 * ConfirmClickListener. ConfirmClickListener stops recording and the viewfinder, writes the SSID
 * and then the password, and on success closes the screen and posts two bus events 500 ms apart.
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

/**
 * Screen for editing the device Wi-Fi SSID and password. The device stores the SSID with
 * AppConfig.deviceNamePrefix in front, and this screen edits only the part after it.
 */
class SsidOrPswSetActivity : BaseActivity() {
    /**
     * Holds the full SSID as read from the device, prefix included. It stays empty until the
     * loading thread sets it, and the save check compares against it.
     */
    var ssid = ""
    /**
     * Holds the password as read from the device, and stays empty until the loading thread sets
     * it.
     */
    var psw = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_ssid_psw
    }

    override fun useEventBus(): Boolean {
        return false
    }

    override fun initData() {
        BackMainManager.instance.startCountDown(this)
        findViewById<TextView>(R.id.tvTitle).text = "设置SSID和密码"
        // The device reads run on a worker thread. The views are filled afterwards through the
        // main handler, because Android views may only be touched on the main thread.
        thread {
            ssid = mAmbaSDK.getSettingItem(ConfigKeys.cameraSsid)
            psw = mAmbaSDK.getSettingItem(ConfigKeys.cameraPassword)
            // Only the part of the SSID after the app prefix is shown for editing
            val shownSsid = ssid.drop(AppConfig.deviceNamePrefix.length)
            MainHandler.getHandler().post{
                findViewById<EditText>(R.id.tv_ssid).setText(shownSsid)
                findViewById<EditText>(R.id.tv_psw).setText(psw)
            }
        }
        val tv_ssid = findViewById<EditText>(R.id.tv_ssid)
        // Each edit in either field calls startCountDown again, the same call made when the screen
        // opens and on each save press.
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
                BackMainManager.instance.startCountDown(this@SsidOrPswSetActivity)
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
                BackMainManager.instance.startCountDown(this@SsidOrPswSetActivity)
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        findViewById<TextView>(R.id.tv_save)
            .setOnClickListener(SaveClickListener())
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Checks the trimmed input in a fixed order and stops at the first failure with a toast. The
     * order is: unchanged values, empty SSID, empty password, non-digit password, then password
     * length.
     */
    private inner class SaveClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            BackMainManager.instance.startCountDown(this@SsidOrPswSetActivity)
            val ssid = findViewById<EditText>(R.id.tv_ssid).
            text.toString().trim()
            val psw = findViewById<EditText>(R.id.tv_psw)
                .text.toString().trim()
            // The prefix is added back before comparing, because the field holds only the part
            // after it while the loaded ssid holds the full name. This runs before the empty
            // checks, so clearing both fields while the loaded values are still empty counts as
            // unchanged.
            if(AppConfig.deviceNamePrefix + ssid == this@SsidOrPswSetActivity.ssid && psw == this@SsidOrPswSetActivity.psw){
                ToastUtil.show("设置一样，无需修改")
                return
            }
            if (StringUtils.isEmpty(ssid)) {
                ToastUtil.show("请输入SSID")
                return
            }
            if (StringUtils.isEmpty(psw)) {
                ToastUtil.show("请输入密码")
                return
            }
            if(!StringUtils.isDigits(psw)){
                ToastUtil.show("密码只能是数字")
                return
            }
            // The length must be 8 to 16 inclusive. For example, "1234567" (7 digits) is rejected,
            // while "12345678" and a 16-digit password pass.
            if(psw.length < 8 ||psw.length>16){
                ToastUtil.show("密码只能是数字8~16位密码")
                return
            }
            IosAlertDialog(this@SsidOrPswSetActivity)
                .builder()
                .setGone()
                .setTitle("设置SSID和密码")
                .setMsg("你确定要更改SSID与密码吗？")
                .setNegativeButton("取消",null)
                .setPositiveButton(
                    "确定",
                    ConfirmClickListener(
                        ssid,
                        psw
                    )
                )
                .show()
        }

        /**
         * Its ssid and psw parameters shadow the activity fields, so the writes below use the
         * confirmed input and not the loaded values.
         */
        private inner class ConfirmClickListener(
            private val ssid: String,
            private val psw: String
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // The device calls run on a worker thread. Recording is stopped first, then after
                // a one-second pause the viewfinder is stopped, and only then is any setting
                // written.
                thread {
                    mAmbaSDK.stopDeviceRecord()
                    Thread.sleep(1000)
                    mAmbaSDK.stopDeviceVF()
                    // The SSID is written with the prefix restored. A negative result stops before
                    // the password write, and a later password failure leaves the already written
                    // SSID in place.
                    if (mAmbaSDK.settingDeviceItem(ConfigKeys.cameraSsid,(AppConfig.deviceNamePrefix + ssid))<0){
                        ToastUtil.show("设置SSID失败，请重试")
                        return@thread
                    }
                    if (mAmbaSDK.settingDeviceItem(ConfigKeys.cameraPassword,(psw))<0){
                        ToastUtil.show("设置密码失败，请重试")
                        return@thread
                    }

                    // On success the screen closes, a formatCode event carrying 0 is posted at
                    // once, and a fileListCode event follows 500 ms later.
                    MainHandler.getHandler().post{
                        finish()
                        EventBusHelper.post(BusEvent(AppConfig.formatCode,0))
                        MainHandler.getHandler().postDelayed(PostEventRunnable, 500)
                    }
                }
            }

        }
    }

    /**
     * One object instance serves every delayed post of the fileListCode event.
     */
    private object PostEventRunnable : Runnable {
        override fun run() {
            EventBusHelper.post(BusEvent<Int>(AppConfig.fileListCode))
        }
    }
}
