/*
 * Keeps one lazily created, process-wide JobManager built from a fixed configuration. jobManager
 * stays null until init is given a Context, and each init call replaces it with a new JobManager.
 * JobLogger sends the queue's log lines to LogUtils after formatting them with String.format.
 */
package com.ralvelix.app.thread

import android.content.Context
import com.ralvelix.app.util.LogUtils
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration
import com.birbit.android.jobqueue.log.CustomLogger

class JobQueueManager private constructor() {
    /**
     * Can only be set inside the class, so callers must call init first or they will read null.
     */
    var jobManager: JobManager? = null
        private set

    fun init(context: Context) {
        configure(context)
    }

    private fun configure(context: Context) {
        val configuration = Configuration.Builder(context)
            .customLogger(JobLogger())
            .minConsumerCount(1)//always keep at least one consumer alive
            .maxConsumerCount(3)//up to 3 consumers at a time
            .loadFactor(3)//3 jobs per consumer
            .consumerKeepAlive(120)//wait 2 minute
            .build()


        jobManager = JobManager(configuration)

    }

    internal class JobLogger : CustomLogger {
        override fun d(text: String, vararg args: Any) {
            LogUtils.debug(String.format(text, *args))
        }

        override fun e(t: Throwable, text: String, vararg args: Any) {
            t.printStackTrace()
            LogUtils.error(String.format(text, *args))
        }

        override fun e(text: String, vararg args: Any) {
            LogUtils.error(String.format(text, *args))
        }

        override fun v(text: String, vararg args: Any) {
            LogUtils.info(String.format(text, *args))
        }

        /**
         * Tells the job queue library that debug logging is off.
         */
        override fun isDebugEnabled(): Boolean {
            return false
        }
    }

    companion object {
        /**
         * SYNCHRONIZED lazy creation gives a single instance even when several threads access it
         * first at the same time.
         */
        val instance: JobQueueManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            JobQueueManager()
        }
    }
}
