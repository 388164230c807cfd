/*
 * Runs the app-wide setup at process start. Logging is switched off first, then the job queue,
 * toasts and crash handler are initialized. AndroidAutoSize is also told to honour per-fragment
 * adaptation.
 */
package com.ralvelix.app.base

import android.app.Application
import com.toast.util.ToastUtil
import com.ralvelix.app.config.CrashHandler
import com.ralvelix.app.thread.JobQueueManager
import com.ralvelix.app.util.LogUtils
import me.jessyan.autosize.AutoSizeConfig
import java.util.concurrent.atomic.AtomicBoolean

class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LogUtils.setEnabled(false)
        JobQueueManager.instance.init(this)
        ToastUtil.init(this)
        CrashHandler.instance.init(this)
        AutoSizeConfig.getInstance().setCustomFragment(true)
    }

    companion object {
        private val initialized = AtomicBoolean(false)
    }
}
