/*
 * Shows the second agreement, the bundled asset "user2.pdf", in a PDFView with swipe paging and no
 * minimap. It uses its own layout and button ids, YES2 and NO2. YES2 opens HomeActivity. NO2
 * closes the task's activities and exits the process. The back arrow just finishes this screen,
 * and the countdown is started during setup.
 */
package com.ralvelix.app.Modul.help

import android.widget.ImageView
import com.ralvelix.app.Modul.HomeActivity
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.util.LogUtils
import com.flyco.roundview.RoundTextView
import com.joanzapata.pdfview.PDFView

/**
 * @ Description 用户协议2
 */
class UserAgreementActivity2: BaseActivity() {
    private var page = 1
    override fun getLayoutId(): Int {
        return R.layout.activity_user2
    }

    override fun useEventBus(): Boolean {
        return false
    }

    override fun initData() {
        BackMainManager.instance.startCountDown(this)
        LogUtils.debug("加载pdf-Asset")
        findViewById<PDFView>(R.id.pdfView).fromAsset(pdfName).defaultPage(page).showMinimap(false)
            .enableSwipe(true).load()
        this.findViewById<RoundTextView>(R.id.YES2).setOnClickListener {
            openActivity(HomeActivity::class.java) }
        this.findViewById<RoundTextView>(R.id.NO2).setOnClickListener {
            // The task's activities are closed first, so nothing stays in the back stack before
            // System.exit ends the process.
            finishAffinity()
            exitApp()
        }

        this.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }


    fun exitApp() {
        System.exit(0)
    }

    companion object {
        /**
         * This is an asset path relative to the assets folder, distinct from the first agreement's
         * file.
         */
        private var pdfName = "user2.pdf"
    }
}
