/*
 * Plays a video stream full screen in landscape through RDPlayer, either as a replay with a seek
 * bar or as a live feed showing the device's record time. initData reads the URL, start position,
 * live flag and drop count from the launching intent and sets up the controls. The player is built
 * and the URL opened only once the TextureView surface exists. Player callbacks post their view
 * changes through MainHandler. Leaving a replay returns the current position as the "time" extra
 * on the same intent.
 */
package com.ralvelix.app.Modul.local

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.SeekBar
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.MainHandler
import com.ralvelix.app.util.NetworkUtils
import com.ralvelix.app.util.StringUtils
import com.evvalia.player.Player
import com.evvalia.player.RDPlayer
import kotlinx.android.synthetic.main.activity_full_videl.*
import kotlin.concurrent.thread

class FullScreenActivity : BaseActivity(), RDPlayer.OnOpenFileCallback, RDPlayer.OnPlayCallback{

    private var videoUrl: String? = null
    private var live = false
    private var startTime = 0.0
    /**
     * Passed to setVideoDropCount for replays; it comes from the "testtime" extra and is 50 when
     * that is absent, while live playback uses 0.
     */
    private var videoDropCount = 50
    /**
     * Written on the worker thread in refreshRecordTime and read by the runnable it posts.
     */
    private var recordTime: Int = 0
    private var player: RDPlayer? = null

    override fun useEventBus() = false

    override fun getLayoutId(): Int {
        // requestWindowFeature only takes effect before the content view is set, so these window
        // changes must stay ahead of inflating the returned layout.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // 设置横屏显示
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        return R.layout.activity_full_videl
    }

    override fun onResume() {
        // The countdown is started only for replays, and onPlaying cancels it once playback ticks
        // arrive.
        if (!live) {
            BackMainManager.instance.startCountDown(this)
        }
        super.onResume()
    }

    override fun onPause() {
        BackMainManager.instance.cancelCountDown()
        super.onPause()
    }

    override fun initData() {
        if (intent != null) {
            videoUrl = intent.getStringExtra(AppConfig.pathKey)
            startTime = intent.getDoubleExtra("time",0.0)
            live = intent.getBooleanExtra(AppConfig.liveType,false)
            videoDropCount = intent.getIntExtra("testtime",50)

            mProgressBar?.visibility = View.VISIBLE
            iv_full?.visibility = View.VISIBLE

            iv_full!!.setImageResource(R.mipmap.ic_unfullscreen)
            var layoutParam = iv_full!!.layoutParams as RelativeLayout.LayoutParams
            layoutParam.topMargin =   NetworkUtils.dpToPixels(20f,this)
            layoutParam.rightMargin = NetworkUtils.dpToPixels(70f,this)
            iv_full!!.setLayoutParams(layoutParam)

            if (!live) {
                mSeekBar.visibility = View.VISIBLE
                mCurrentTextView.visibility = View.VISIBLE
                mDurationTextView.visibility = View.VISIBLE
                iv_twinkle?.visibility = View.GONE
            } else {
                mSeekBar.visibility = View.GONE
                mCurrentTextView?.visibility = View.VISIBLE
                mCurrentTextView?.textSize = 16f
                mDurationTextView.visibility = View.GONE
                iv_twinkle?.visibility = View.VISIBLE
            }

            iv_full.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finishPlayback()
                }
            })

            // 配置 Surface
            mVideoView.run {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    // If the surface returns after being destroyed, a new player is built here,
                    // since releasePlayer cleared the old one.
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        createPlayer()
                        player?.open(videoUrl, 5)
                    }

                    // Closes the player with the surface; VideoView does not read the result and
                    // releases the SurfaceTexture itself.
                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        releasePlayer()
                        return false
                    }

                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

                    }

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

                    }
                }
            }
            if (!live) {
                // 设置回放拖动事件
                mSeekBar.run {
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {
                            player?.pause()
                        }

                        override fun onStopTrackingTouch(seekBar: SeekBar) {
                            // Thumb position is scaled to a stream time: duration 120.0 with
                            // progress 25 of max 100 gives 30.0, which is sought to before
                            // playback resumes.
                            val position = player?.duration!! * seekBar.progress / seekBar.max
                            player?.seek(position)
                            player?.play()
                        }

                    })
                }
            } else {
                refreshRecordTime()
            }
        }

    }

    override fun onBackPressed() {
        finishPlayback()
        super.onBackPressed()
    }

    /**
     * For a replay the position is rebuilt from the seek bar before releasePlayer, while duration
     * is still readable. It is written as "time" on the launching intent, replacing the start time
     * read in initData, and returned with RESULT_OK.
     */
    private fun finishPlayback() {
        if (!live) {
            player?.apply {
                val time = this.duration
                val position = time * mSeekBar.progress / mSeekBar.max
                intent.putExtra("time", position)
            }
            releasePlayer()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }else{
            releasePlayer()
            finish()
        }
    }

    override fun onPlayBegan() {
        // run here is Kotlin's scope function, not Runnable.run, so the block is not executed now;
        // this is the Runnable, which is only posted.
        Runnable {
            LogUtils.debug("播放onPlayBegan：")
            mProgressBar?.visibility = View.GONE
        }.run {
            MainHandler.getHandler().post(this)
        }

    }

    override fun onPlayEnded() {
        LogUtils.debug("播放onPlayEnded：")
        Runnable {
           finish()
        }.run {
            MainHandler.getHandler().post(this)
        }
    }

    override fun onPlaying(currentTime: Double, duration: Double) {
        Runnable {
            // Live playback leaves the views to refreshRecordTime, so ticks are ignored.
            if (live){
                return@Runnable
            }
            BackMainManager.instance.cancelCountDown()
            LogUtils.debug("播放中："+currentTime+","+duration)
            mCurrentTextView?.text = StringUtils.formatTime(currentTime)
            mDurationTextView?.text = StringUtils.formatTime(duration)

            // 更新播放进度
            val p = currentTime * mSeekBar?.max!! / duration
            mSeekBar?.progress = p.toInt()
        }.run {
            MainHandler.getHandler().post(this)
        }
    }

    override fun onBufferBegan() {
       LogUtils.debug("播放onBufferBegan：")
    }

    override fun onBufferEnded() {
        LogUtils.debug("播放onBufferEnded：")
    }

    override fun onFileClosed(p0: String?) {
        LogUtils.debug("关闭视频地址:"+p0)
    }

    override fun onFileOpened(p0: String?) {
        LogUtils.debug("打开视频地址成功:"+p0)
    }

    override fun onFileOpenFailed(p0: String?) {
        LogUtils.debug("打开视频地址失败:"+p0)
    }

    /**
     * Each call starts a thread that reads the record time, then posts a runnable delayed by 1000
     * ms that updates the views and calls this method again. The cycle stops once the activity is
     * finishing or mCurrentTextView is null. A positive time shows the text and iv_twinkle; zero
     * or less hides both.
     */
    fun refreshRecordTime() {
        if (mCurrentTextView == null) {
            return
        }

        thread {
            if (isFinishing) {
                return@thread
            }
           recordTime = mAmbaSDK.deviceRecordTime
            Runnable {
                if (recordTime > 0) {
                    mCurrentTextView?.visibility = View.VISIBLE
                    iv_twinkle?.visibility = View.VISIBLE
                    mCurrentTextView.text = StringUtils.formatSeconds(recordTime)
                } else {
                    mCurrentTextView?.visibility = View.GONE
                    iv_twinkle?.visibility = View.GONE
                }
                mCurrentTextView?.text = StringUtils.formatSeconds(recordTime)
                refreshRecordTime()
            }.run {
                MainHandler.getHandler().postDelayed(this, 1000)
            }

        }
    }

    /**
     * The null check keeps a second surface callback from replacing an existing player. For a
     * replay, the seek to startTime is issued before open in onSurfaceTextureAvailable.
     */
    private fun createPlayer() {
        if (player != null) {
            return
        }

        Player.enableLog(false)

        player = RDPlayer()
        if (live) {
            player?.setVideoDropCount(0)
        } else {
            player?.seek(startTime) // 回放需要seek
            player?.setVideoDropCount(videoDropCount)
        }
        player?.setLive(live)
        player?.setDecodeType(1)
        player?.setVideoView(mVideoView)
        player?.setOnOpenFileCallback(this)
        player?.setOnPlayCallback(this)


    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Replaces the landscape lock from getLayoutId before leaving: portrait on small screens,
     * landscape when NetworkUtils reports a large screen.
     */
    override fun onStop() {
        if (!NetworkUtils.isLargeScreen(this)) {
            // 设置竖屏显示
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }else{
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        super.onStop()
    }

    /**
     * Clearing the field lets createPlayer build a fresh player and turns later player?. calls
     * into no-ops.
     */
    private fun releasePlayer() {

        if (player != null) {
            player?.close(false)
            player = null  // 销毁播放器
        }
    }


}
