/*
 * Entry screen that holds back the main screen until the user accepts the agreement and grants
 * runtime permissions. While the stored isShow flag is false, a non-cancelable dialog lets the
 * user refuse, which closes the app, or agree, which stores the flag and opens the agreement
 * screen. Once the flag is set, storage and location permissions are requested. A grant leads
 * through an SSID check to HomeActivity after 350 ms. A permanent denial sends the user to the
 * settings page, and returning from it requests the permissions again.
 */
package com.ralvelix.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.ralvelix.app.Modul.HomeActivity
import com.ralvelix.app.Modul.help.UserAgreementActivity
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.database.UpgradeDao2
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.MainHandler
import com.ralvelix.app.util.NetworkUtils
import com.ralvelix.app.util.PreferenceHelper
import com.ralvelix.app.view.iosDialog.IosAlertDialog
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

class SplashActivity : BaseActivity() {

    /**
     * A new instance is created on each requestPermissions call.
     */
    private var upgradeStore: UpgradeDao2? = null
    private val requiredPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * requestWindowFeature only takes effect before content is added, so it runs here before the
     * layout id is returned. Orientation follows the same large-screen rule as HomeActivity.
     */
    override fun getLayoutId(): Int {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        if (!NetworkUtils.isLargeScreen(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        return R.layout.activity_splash
    }

    /**
     * Back is not passed on to the default handling, so it does not leave the splash screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }



    override fun useEventBus(): Boolean {
        return false
    }

    /**
     * The agree branch opens the agreement screen but does not request permissions here. The debug
     * log prints the isShow value captured earlier, which is still false.
     */
    override fun initData() {
        val isShow = PreferenceHelper.get(this, "isShow", false)
        if (isShow == false) {
            // 用户未同意协议
            IosAlertDialog(this).builder()
                .setGone()
                .setTitle(getString(R.string.hide_title))
                .setMsg(getString(R.string.hide_msg))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.but_refuse),
                    View.OnClickListener {
                        finish()
                    })
                .setNegativeButton(
                    getString(R.string.but_Agree),
                    View.OnClickListener {
                        PreferenceHelper.put(this@SplashActivity, "isShow", true)
                        LogUtils.debug("请求的数据22" + isShow)
                        openActivity(UserAgreementActivity::class.java)
                    })
                .show()
        } else {
            // 用户已同意，进行权限申请
            requestPermissions()
        }
    }

    // 请求权限
    fun requestPermissions() {
        // If permissions are denied but none is denied permanently, nothing happens and the user
        // gets no further prompt.
        upgradeStore = UpgradeDao2(this)
        AndPermission.with(this)
            .runtime()
            .permission(requiredPermissions)
            .onGranted(object : Action<List<String>> {
                override fun onAction(permissions: List<String>?) {
                    // 权限授予成功，检查 SSID 后跳转到主页面
                    checkSsidThenProceed()
                }
            })
            .onDenied(object : Action<List<String>> {
                override fun onAction(permissions: List<String>) {
                    if (AndPermission.hasAlwaysDeniedPermission(this@SplashActivity, permissions)) {
                        showPermissionDeniedDialog(permissions)
                    }
                }
            })
            .start()
    }

    /**
     * The message lists the readable permission names, one per line. The button opens the app
     * settings page with request code 100, which onActivityResult handles. showAgreementDialog
     * runs right after the dialog is shown, not after the button is tapped.
     */
    @SuppressLint("StringFormatInvalid")
     fun showPermissionDeniedDialog(permissions: List<String>) {
        val permissionNames: List<String> = Permission.transformText(this, permissions)
        val message = getString(
            R.string.message_permission_always_failed,
            TextUtils.join("\n", permissionNames)
        )
        IosAlertDialog(this).builder().setCancelable(false).setGone().setTitle("权限申请")
            .setMsg(message).setPositiveButton("确定") {
            AndPermission.with(this@SplashActivity)
                .runtime()
                .setting()
                .start(100)
        }.show()

       showAgreementDialog()
    }

    /**
     * Builds the same refuse/agree dialog as initData, and only while the stored isShow flag is
     * false.
     */
    fun showAgreementDialog() {
        val isShow = PreferenceHelper.get(this, "isShow", false)
        if (isShow == false) {
            // 用户未同意协议
            IosAlertDialog(this).builder()
                .setGone()
                .setTitle(getString(R.string.hide_title))
                .setMsg(getString(R.string.hide_msg))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.but_refuse),
                    View.OnClickListener {
                        finish()

                    })
                .setNegativeButton(
                    getString(R.string.but_Agree),
                    View.OnClickListener {
                        PreferenceHelper.put(this@SplashActivity, "isShow", true)
                        openActivity(UserAgreementActivity::class.java)
                    })

        }
    }

    /**
     * Any result from the settings page triggers a new request, so returning without granting
     * leads back to the denial check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100) {
            // 从权限设置页返回后重新申请权限
            requestPermissions()
        }
    }

    /**
     * ssid_conne is reset to false first and set to true only when the SSID starts with the device
     * prefix, ignoring case. Both branches open HomeActivity after the same 350 ms delay; only the
     * stored flag differs.
     */
    fun checkSsidThenProceed() {
        PreferenceHelper.put(this, "ssid_conne", false)
        val ssidName =
            NetworkUtils.getWifiSsid(this)
        if (ssidName.startsWith(AppConfig.deviceNamePrefix, true)) {
            PreferenceHelper.put(this, "ssid_conne", true)
            MainHandler.getHandler().postDelayed(object : Runnable {
                override fun run() {
                    startHomeActivity()

                }
            }, 350)
        } else {
            MainHandler.getHandler().postDelayed(object : Runnable {
                override fun run() {
                    startHomeActivity()
                }
            }, 350)

        }

    }

    /**
     * Resets three stored flags, then starts HomeActivity with CLEAR_TASK combined with NEW_TASK,
     * which makes it the only activity in a fresh task, and finishes the splash screen.
     */
    private fun startHomeActivity() {
        PreferenceHelper.put(this, "isShowToast", false)
        PreferenceHelper.put(this, "def_set", false)
        PreferenceHelper.put(this, "def_time", false)
        val intent = Intent(this, HomeActivity::class.java)
        // 添加清除任务标记
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    companion object

}
