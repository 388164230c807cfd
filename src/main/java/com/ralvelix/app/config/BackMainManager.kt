package com.ralvelix.app.config

import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.base.BaseFragment
import com.ralvelix.app.util.ActivityFinishTimer
import com.ralvelix.app.util.MainHandler

class BackMainManager private constructor() {

    private var countDownTimer: ActivityFinishTimer? = null

    fun startCountDown(activity: BaseActivity) {
        // Runs on the main thread (at once when already there, so a cancel right after it still
        // applies) so replacing the single timer happens on one thread; each start discards the
        // previous timer.
        MainHandler.runOnUiThread {
            cancelCountDown()
            // 120000 ms total with 1000 ms ticks, so two minutes.
            countDownTimer = ActivityFinishTimer(120000, 1000, activity)
            countDownTimer!!.start()
        }
    }

    fun startCountDown(fragment: BaseFragment) {
        MainHandler.runOnUiThread {
            cancelCountDown()
            countDownTimer = ActivityFinishTimer(120000, 1000, fragment)
            countDownTimer!!.start()
        }
    }

    /**
     * Not posted, so call it from the main thread.
     */
    fun cancelCountDown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }


    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            BackMainManager()
        }
    }
}
