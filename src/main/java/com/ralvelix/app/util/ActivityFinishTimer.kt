/*
 * Counts down for a screen held through a SoftReference. When the count ends, it finishes that
 * activity, or for HomeActivity it posts previewCode false, and in both cases it posts a sticky
 * formatCode 0 on the main handler half a second later. If the activity has been reclaimed by
 * then, onFinish does nothing.
 */
package com.ralvelix.app.util

import android.app.Activity
import android.os.CountDownTimer
import com.ralvelix.app.Modul.HomeActivity
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.base.BaseFragment
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import java.lang.ref.SoftReference

/**
 * Closes the screen that started the countdown when it ends; onTick is intentionally empty. On
 * HomeActivity it posts previewCode false instead.
 */
class ActivityFinishTimer : CountDownTimer {

    /**
     * One shared object, so every timer posts the same runnable instance.
     */
    private object StatusResetRunnable : Runnable {
        override fun run() {
            EventBusHelper.postSticky(BusEvent<Int>(AppConfig.formatCode, 0))
        }
    }

    private var activityRef: SoftReference<Activity>? = null

    constructor(millisInFuture: Long, countDownInterval: Long, activity: BaseActivity) : super(millisInFuture, countDownInterval) {
        this.activityRef = SoftReference(activity)
    }

    constructor(millisInFuture: Long, countDownInterval: Long, fragment: BaseFragment) : super(millisInFuture, countDownInterval) {
        if (activityRef != null) {
            activityRef!!.clear()
            activityRef = null
        }
        // fragment.activity can be null for a detached fragment, and then onFinish skips all of
        // its work.
        this.activityRef = SoftReference(fragment.activity)
    }

    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {
        if (activityRef != null && activityRef!!.get() != null) {
            if (activityRef!!.get() !is HomeActivity) {
                activityRef!!.get()!!.finish()
            } else {
                EventBusHelper.post(BusEvent<Boolean>(AppConfig.previewCode, false))
            }
            MainHandler.getHandler().postDelayed(StatusResetRunnable, 500L)
        }
    }
}
