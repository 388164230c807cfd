/*
 * Shows the live camera stream from the device reached through mAmbaSDK, along with its recording
 * clock, SD card, microphone, resolution, GPS position and a speed needle. Once the texture
 * surface exists, initPlayer and openStreamIfReady open the RTSP stream. A successful open starts
 * the blink animation and the 5-second device status loop. refreshState, triggered by bus events
 * or by the page being shown again, reads settings on a worker thread and then starts the record
 * clock and the GPS poll on the main thread. isPageHidden and the loaded flag are shared across
 * all these paths, and blocking SDK calls stay off the main thread while view changes are posted
 * back to it.
 */
package com.ralvelix.app.Modul.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.toast.util.ToastUtil
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseFragment
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.config.ConfigKeys
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.MainHandler
import com.ralvelix.app.util.NetworkUtils
import com.ralvelix.app.util.PreferenceHelper
import com.ralvelix.app.util.StringUtils
import com.ralvelix.app.view.WaitDialog
import com.ralvelix.app.view.iosDialog.IosAlertDialog
import com.flyco.roundview.RoundLinearLayout
import com.flyco.roundview.RoundTextView
import com.evvalia.ambasdk.Amba
import com.evvalia.ambasdk.AmbaData
import com.evvalia.ambasdk.AmbaSDK
import com.evvalia.player.Player
import com.evvalia.player.RDPlayer
import com.evvalia.player.view.VideoView
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread

/**
 * Acts as the player's open, play and stream callback target. Callbacks that touch views or timers
 * post that work through MainHandler instead of doing it on the calling thread.
 */
class HomeFragment : BaseFragment(), RDPlayer.OnOpenFileCallback, RDPlayer.OnPlayCallback, RDPlayer.OnStreamCallback {
    /**
     * When true, updateDeviceStatus, onGPSData and the recordStop event return early. Since the
     * status loop and the GPS poll only reschedule from inside those methods, this flag also ends
     * both loops.
     */
    private var isPageHidden = false
    /**
     * The current status-loop runnable. Clearing or replacing it stops an older loop at its next
     * turn, because rescheduling compares against this field by identity.
     */
    private  var updateRunnable: Runnable? = null
    /**
     * A daemon Timer that drives RecordClockTask once a second. It is cancelled by stopUpdateLoop
     * and before refreshState starts a new one.
     */
    private var clockTimer: Timer? = null
    /**
     * The needle target angle in degrees, computed in onGPSData and clamped to
     * minRotation..maxRotation.
     */
    private var currentRotation = 0.0F  // 当前旋转角度
    /**
     * Set as soon as an animation is built, not when it finishes, so each new animation starts
     * from the previous target angle.
     */
    private var lastRotation = 0.0F  // 上次的旋转角度，初始为0
    /**
     * The last speed read from GPS data. An empty reading keeps it unchanged, so the needle holds
     * its position.
     */
    private var currentSpeed = 0.0F
    /**
     * Assigned only in startTwinkleAnimation, so reading it before the first file open throws.
     */
    lateinit var twinkleAnimation: AlphaAnimation
    private var player: RDPlayer? = null
    /**
     * Seconds of recording reported by the device. refreshState writes it on a worker thread, and
     * it becomes the start value of RecordClockTask.
     */
    private var recordTime: Int = 0
    /**
     * The task run by clockTimer. stopAllTimers cancels it on its own, apart from the timer.
     */
    private var clockTask: RecordClockTask? = null
    private var fullscreen: Boolean = false
    /**
     * Epoch milliseconds of the last tap checked by isDebounced. It is updated on every check,
     * including rejected ones.
     */
    private var lastClickTime: Long = 0
    private var minRotation: Float = -120f // 最小速度为0，旋转为-120度
    /**
     * Upper bound for the needle; with minRotation it gives a 240-degree sweep.
     */
    private var maxRotation: Float = 120f
    /**
     * Passed to setLive when the player is built.
     */
    private val isLive = true
    companion object {
        /**
         * Photo taps that come less than this many milliseconds after the previous tap are
         * ignored.
         */
        private const val CLICK_INTERVAL_MS = 500
    }

    /**
     * Built on first access with the no-argument Handler constructor, so it binds to the looper of
     * the thread that first reads it. In the shown paths that is startUpdateLoop, which runs
     * inside a MainHandler post.
     */
    private val mHandler by lazy {
        Handler()
    }
    /**
     * A single shared instance, so removeCallbacks can cancel the pending poll. It reads GPS on
     * MainHandler's thread and hands the result to onGPSData, which posts this same runnable
     * again.
     */
    private val gpsPoll = Runnable { onGPSData(mAmbaSDK.getGPSInfo()) }
    /**
     * Runs the first status check at once. Each run captures the runnable itself so
     * updateDeviceStatus can later tell whether it is still the current loop.
     */
    private fun startUpdateLoop() {
        updateRunnable = Runnable {
            // The device calls block, so each update runs on a worker thread; views change in
            // main-thread posts.
            val loop = updateRunnable
            thread { updateDeviceStatus(loop) }
        }
        mHandler.post(updateRunnable!!)
    }
    /**
     * Runs on a worker thread. A hidden page, or an SDK that is not running, ends the loop without
     * rescheduling, and the second case also switches to the default page.
     */
    private fun updateDeviceStatus(loop: Runnable?) {
        if (isPageHidden) return
        if (!mAmbaSDK.isRunning()) {
            MainHandler.post {
                view?.findViewById<LinearLayout>(R.id.ll_content)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.ll_def)?.visibility = View.VISIBLE
            }
            return
        }
        // A local value that shadows the recordTime field, which stays unchanged. Zero hides the
        // running clock and the blink icon.
        val recordTime = mAmbaSDK.getDeviceRecordTime()
        if (recordTime == 0) {
            // These posts run on the main thread in the order they were posted, so the card-status
            // post below wins. For example, with a time of 0 but card_ok, the clock still ends up
            // visible.
            MainHandler.post {
                view?.findViewById<TextView>(R.id.mCurrentTextView)?.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.iv_twinkle)?.visibility = View.GONE
            }
        }else{
            MainHandler.post {
                view?.findViewById<TextView>(R.id.mCurrentTextView)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.iv_twinkle)?.visibility = View.VISIBLE
            }
        }
        val deviceStatus = AmbaSDK.getInstance().getDeviceStatus()
        // Settings are read fresh on every pass, so changes made on the device appear within one
        // 5-second cycle.
        val camera_cardstatus = AmbaSDK.getInstance().getSettingItem("camera_cardstatus")
        val currentEventStatus =
            AmbaSDK.getInstance().getSettingItem("camera_eventstatus")
        LogUtils.debug("5秒设备_紧急录像状态：$currentEventStatus")
        val recordAudioStatus = AmbaSDK.getInstance().getSettingItem(ConfigKeys.audioMic)
        LogUtils.debug("5秒设备_录音状态：$recordAudioStatus")
        // Recording is started or restarted only while the card reports card_ok. Otherwise the
        // clock, the blink icon and the SD icon show the off state.
        if (StringUtils.isEqual(camera_cardstatus, "card_ok")) {//sd卡存在
            MainHandler.post {
                view?.findViewById<ImageView>(R.id.iv_sd_status)?.setImageResource(R.mipmap.status_bar_sd_on)
                view?.findViewById<TextView>(R.id.mCurrentTextView)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.iv_twinkle)?.visibility = View.VISIBLE
            }
            // Status 1 goes straight to startDeviceRecord. Any status other than 1 or 3 first
            // calls resetDeviceVF and starts recording only on a non-negative result. Status 3
            // leaves recording as it is.
            if (deviceStatus == 1) {
                thread {
                    mAmbaSDK.startDeviceRecord()
                }
            } else if (deviceStatus != 3) {
                thread {
                    val apiResult = mAmbaSDK.resetDeviceVF()
                    if (apiResult >= 0) {//开启录像
                        mAmbaSDK.startDeviceRecord()
                    }
                }
            }
        } else {
            MainHandler.post {
                view?.findViewById<TextView>(R.id.mCurrentTextView)?.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.iv_twinkle)?.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.iv_sd_status)
                    ?.setImageResource(R.mipmap.status_sd_off)
            }
        }
        // The mic state is saved under the audioMic preference key on every pass, before the icon
        // is updated.
        PreferenceHelper.put(activity, "audioMic", recordAudioStatus)
        if (recordAudioStatus == "on") {
            MainHandler.post {
                view?.findViewById<ImageView>(R.id.iv_mic)
                    ?.setImageResource(R.mipmap.status_bar_mic_on)
            }
        } else {
            MainHandler.post {
                view?.findViewById<ImageView>(R.id.iv_mic)
                    ?.setImageResource(R.mipmap.status_mic_off)
            }
        }
        // Any event status other than the normal constant shows the video_event icon.
        if (currentEventStatus == Amba.CAMERA_EVENT_STATUS_NORMAL) {
            MainHandler.post {
                view?.findViewById<ImageView>(R.id.video_event)?.visibility = View.GONE
            }
        }else{
            MainHandler.post {
                view?.findViewById<ImageView>(R.id.video_event)?.visibility = View.VISIBLE
            }
        }
        // Reschedules the same runnable, so the loop repeats every 5000 ms until one of the early
        // returns ends it, or stopUpdateLoop (or a new startUpdateLoop) has replaced it meanwhile.
        MainHandler.post { if (loop != null && loop === updateRunnable) mHandler.postDelayed(loop, 5000) } // 每5秒更新一次
    }
    /**
     * Cancels the clock timer, removes any queued status run and clears updateRunnable. A run
     * already on a worker thread still completes, but it will not reschedule because the identity
     * check fails.
     */
    private fun stopUpdateLoop() {
        clockTimer?.cancel()
        updateRunnable?.let { mHandler.removeCallbacks(it) }
        updateRunnable = null
    }
    override fun getLayoutId(): Int = R.layout.fragment_home

    /**
     * Opts into the event bus so onEvent receives the settings, param, file-list and record-stop
     * codes.
     */
    override fun useEventBus(): Boolean {
        return true
    }

    /**
     * Built once on first use with the activity of that moment, then reused for every
     * time-mismatch prompt.
     */
    private val myDialog:IosAlertDialog by lazy {
        IosAlertDialog(activity).builder()
    }

    /**
     * Clears loaded so openStreamIfReady can open the stream again, then stops the timers on the
     * main thread.
     */
    override fun onFileClosed(p0: String?) {
        LogUtils.debug("打开关闭文件$p0")
        loaded.set(false)
        MainHandler.getHandler().post {
            stopAllTimers()
        }
    }

    /**
     * A successful open is what starts the blink animation and, through it, the 5-second status
     * loop.
     */
    override fun onFileOpened(p0: String?) {
        LogUtils.debug("打开文件" + p0)
        MainHandler.getHandler().post {
            startTwinkleAnimation()
        }
    }

    /**
     * Handled like a close: loaded is reset so a later openStreamIfReady may retry, and the timers
     * stop.
     */
    override fun onFileOpenFailed(p0: String?) {
        LogUtils.debug("打开文件失败" + p0)
        loaded.set(false)
        MainHandler.post {
            stopAllTimers()
        }
    }

    /**
     * Counts up from the current recordTime, with no initial delay and one tick per second.
     * requireView means the view must still exist.
     */
    private fun startRecordTimer() {
        clockTask = RecordClockTask(requireView().findViewById(R.id.mCurrentTextView), recordTime)
        clockTimer = Timer(true)
        clockTimer?.schedule(clockTask, 0, 1000)
    }

    @SuppressLint("SetTextI18n")
    fun onGPSData(gpsData: AmbaData) {
        if (isPageHidden) return
        // An empty reading leaves the coordinates and currentSpeed unchanged, but the needle is
        // still redrawn from the old speed.
        if (gpsData.isNotEmpty()) {
            val longitudeText = view?.findViewById<TextView>(R.id.tv_gps_e)
            longitudeText?.text = "E:" + String.format("%.2f", gpsData["longitude"]?.toFloat())
            val latitudeText = view?.findViewById<TextView>(R.id.tv_gps_n)
            latitudeText?.text = "N:" + String.format("%.2f", gpsData["latitude"]?.toFloat())
            gpsData["speed"]?.let {
                currentSpeed = it.toFloat()
            }
        }
        val speedText = requireView().findViewById<TextView>(R.id.test_speed)
        speedText.text = String.format("" + currentSpeed)
        LogUtils.debug("速度+$currentSpeed+KM/H")
        // Each later threshold overrides the earlier formula, and the result is offset from -120
        // degrees. For example, 10 gives -110; 30 gives 30*11/10-120 = -87; 60 gives 60*13/11-120
        // ≈ -49.1; 120 gives 120*16/13-120 ≈ 27.7.
        if (currentSpeed >= 0)
            currentRotation = currentSpeed * 1 + minRotation
        if (currentSpeed >= 20) {
            currentRotation = currentSpeed * 11 / 10 * 1 + minRotation
        }
        if (currentSpeed >= 50) {
            currentRotation = currentSpeed * 13 / 11 * 1 + minRotation
        }
        if (currentSpeed >= 80) {
            currentRotation = currentSpeed * 13 / 11 * 1 + minRotation
        }
        if (currentSpeed >= 110) {
            currentRotation = currentSpeed * 16 / 13 * 1 + minRotation
        }
        // Keeps the needle on the dial. For example, a speed of 200 gives 200*16/13-120 ≈ 126.2,
        // which is cut to 120. A negative speed matches no branch, so the previous angle is
        // clamped and reused.
        currentRotation = Math.max(Math.min(maxRotation, currentRotation), minRotation)
        val rotation = createRotation(currentRotation)
        val needleView = requireView().findViewById<ImageView>(R.id.iv_zz)
        // Polls GPS again every 500 ms, matching the 500 ms needle animation. A new poll replaces
        // the pending one, so one loop runs; it continues only while the needle is visible and
        // the page is not hidden, and onDestroy ends it.
        if (needleView.visibility == View.VISIBLE) {
            requireView().findViewById<ImageView>(R.id.iv_zz).startAnimation(rotation)
            // 500毫秒后再次读取GPS信息
            MainHandler.getHandler().removeCallbacks(gpsPoll)
            MainHandler.getHandler().postDelayed(gpsPoll, 500)
        }
    }

    /**
     * Pivots at the horizontal centre and bottom edge of the needle image, so the needle swings
     * around its base.
     */
    private fun createRotation(rotation: Float): RotateAnimation {
        // 确保每次旋转的角度都是从上次的角度开始
        val rotateAnimation =
            RotateAnimation(lastRotation, rotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f)
        // Keeps the needle at its end angle between polls, since nothing else moves the view.
        rotateAnimation.fillAfter = true // 设置动画结束后保持最后一帧的状态
        rotateAnimation.duration = 500
        lastRotation = rotation  // 更新上次的旋转角度
        return rotateAnimation
    }

    /**
     * Opens only when the texture surface is available and the SDK is running. compareAndSet on
     * loaded lets one open through until onFileClosed or onFileOpenFailed clears the flag. It is
     * called from both the surface callback and the settings event.
     */
    private fun openStreamIfReady() {
        val videoView = view?.findViewById<VideoView>(R.id.mVideoView)
        if (videoView?.isAvailable == true) {
            if (mAmbaSDK.isRunning && loaded.compareAndSet(false, true)) {
                LogUtils.debug("开始打开文件" + mAmbaSDK.isRunning)
                // Closes any previous session before opening the live RTSP path.
                player?.close()
                player?.open(mAmbaSDK.liveRtspPath(), 5)
            }
        }
    }

    /**
     * Puts every view into the normal, non-full-screen layout with the seek bar and duration
     * hidden, then binds listeners. It shows the default page only when the saved connection flag
     * is false and the SDK is also not running.
     */
    override fun initData() {
        view?.findViewById<LinearLayout>(R.id.ll_content)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.ll_def)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.bt_camera_full).visibility = View.GONE
        view?.findViewById<ImageView>(R.id.iv_full)?.visibility = View.VISIBLE
        view?.findViewById<RoundLinearLayout>(R.id.rl_status)?.visibility = View.VISIBLE
        view?.findViewById<FrameLayout>(R.id.sl_speed)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.mCurrentTextView)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.mCurrentTextView)?.textSize = 16f
        view?.findViewById<ImageView>(R.id.iv_twinkle)?.visibility = View.VISIBLE
        view?.findViewById<SeekBar>(R.id.mSeekBar)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.mDurationTextView).visibility = View.GONE
        bindClickListeners()
        val isConnected = PreferenceHelper.get(activity, "ssid_conne", false) as Boolean
        LogUtils.debug("是否连接正常：$isConnected")
        if (!isConnected && !mAmbaSDK.isRunning) {
            view?.findViewById<LinearLayout>(R.id.ll_content)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.ll_def)?.visibility = View.VISIBLE
            return
        }
        view?.findViewById<LinearLayout>(R.id.ll_content)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.ll_def)?.visibility = View.GONE
    }

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    fun isFullscreen(): Boolean {
        return fullscreen
    }
    @SuppressLint("WrongConstant")
    private fun bindClickListeners() {
        // Toggles full screen. Entering makes the video box fill its parent and hides the title,
        // status and speed panels; leaving restores the fixed height and the panels. The new state
        // is then posted as previewCode on the event bus.
        view?.findViewById<ImageView>(R.id.iv_full)?.setOnClickListener {
            setFullscreen(!isFullscreen())
            if(isFullscreen()){
                requireView().findViewById<ImageView>(R.id.bt_camera_full).visibility=View.VISIBLE
                // The normal height is 216 dp converted to pixels.
                view?.findViewById<RelativeLayout>(R.id.video_main)?.layoutParams?.height=ViewGroup.LayoutParams.MATCH_PARENT
                view?.findViewById<RelativeLayout>(R.id.video_main)?.layoutParams?.width=ViewGroup.LayoutParams.MATCH_PARENT
                //隐藏相关参数
                view?.findViewById<FrameLayout>(R.id.fl_title)?.visibility=View.GONE
                view?.findViewById<RoundLinearLayout>(R.id.rl_status)?.visibility=View.GONE
                view?.findViewById<FrameLayout>(R.id.sl_speed)?.visibility=View.GONE
            }else{
                requireView().findViewById<ImageView>(R.id.bt_camera_full).visibility=View.GONE
                view?.findViewById<RelativeLayout>(R.id.video_main)?.layoutParams?.width=ViewGroup.LayoutParams.MATCH_PARENT
                view?.findViewById<RelativeLayout>(R.id.video_main)?.layoutParams?.height=NetworkUtils.dpToPixels(216f, activity)
                //显示参数
                view?.findViewById<FrameLayout>(R.id.fl_title)?.visibility=View.VISIBLE
                view?.findViewById<RoundLinearLayout>(R.id.rl_status)?.visibility=View.VISIBLE
                view?.findViewById<FrameLayout>(R.id.sl_speed)?.visibility=View.VISIBLE
            }
            EventBusHelper.post(BusEvent(AppConfig.previewCode, isFullscreen()))
        }
        requireView().findViewById<VideoView>(R.id.mVideoView)
            .setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
                // Player creation and the first open both wait for the surface, because the player
                // renders into this view.
                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    initPlayer()
                    openStreamIfReady()
                }

                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    // Dropping the player here means the next available surface builds a fresh one
                    // through initPlayer.
                    destroyPlayer()
                    // VideoView does not read this result: it releases the SurfaceTexture itself.
                    return false
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            })

        // Opens the system Wi-Fi settings in a new, cleared task and finishes the host activity.
        // Nothing happens if no activity can handle the intent.
        requireView().findViewById<RoundTextView>(R.id.tv_set_wifi).setOnClickListener {
            activity?.let {
                val wifiSet = Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                wifiSet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                wifiSet.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                if (wifiSet.resolveActivity(it.packageManager) != null) {
                    startActivity(wifiSet);
                    it.finish()
                }
            }

        }
        requireView().findViewById<ImageView>(R.id.bt_camera_full).setOnClickListener {
            takePhoto()
        }
        requireView().findViewById<ImageView>(R.id.bt_camera)
            .setOnClickListener { takePhoto() }
    }

    /**
     * The device call runs on a worker thread, and an empty result counts as a failure. The result
     * dialog is shown on the main thread and dismissed after 2000 ms if it is still open.
     */
    private fun takePhoto(){
        if(isDebounced())return
        thread {
            val deviceTakePhoto = mAmbaSDK.deviceTakePhoto()
            MainHandler.post {
                val waitDialog = WaitDialog(activity)
                if (StringUtils.isEmpty(deviceTakePhoto)) {
                    waitDialog.setText("拍照失败!")
                } else {
                    waitDialog.setText("拍照成功!")
                }
                waitDialog.show()
                MainHandler.getHandler().postDelayed(
                    {
                        if (waitDialog.isShowing) {
                            waitDialog.dismiss()
                        }
                    },
                    2000
                )
            }
        };
    }
    /**
     * Returns true when a tap comes less than 500 ms after the previous check. Because
     * lastClickTime is updated even for rejected taps, taps at 0, 400 and 800 ms let only the
     * first one through.
     */
    fun isDebounced(): Boolean {
        val currentTime= System.currentTimeMillis()
        val tooSoon=currentTime-lastClickTime< CLICK_INTERVAL_MS
        lastClickTime=currentTime
        return tooSoon

    }

    /**
     * Cancels the clock task, clears the blink animation and ends the status loop, which also
     * cancels clockTimer. The GPS poll is left running here.
     */
    private fun stopAllTimers() {
        clockTask?.cancel()
        view?.findViewById<ImageView>(R.id.iv_twinkle)?.clearAnimation()
        stopUpdateLoop()
    }

    /**
     * Each call builds a new fade between 0.2 and 1.0 alpha over 1 second, reversing forever, and
     * then restarts the status loop. Any older loop stops after its pending pass because
     * updateRunnable is replaced.
     */
    private fun startTwinkleAnimation() {
        twinkleAnimation = AlphaAnimation(0.2f, 1.0f).apply {
            duration = 1000
            repeatCount = Animation.INFINITE //设置动画重复次数
            repeatMode = Animation.REVERSE //设置动画循环模式
        }
        requireView().findViewById<ImageView>(R.id.iv_twinkle).setAnimation(twinkleAnimation)
        twinkleAnimation.start() // 开始动画
        startUpdateLoop()
    }

    /**
     * Releases the player, stops the timers and the status loop, and removes the pending GPS poll
     * before the base-class cleanup.
     */
    override fun onDestroy() {
        destroyPlayer()
        stopAllTimers()
        MainHandler.getHandler().removeCallbacks(gpsPoll)
        super.onDestroy()
    }

    /**
     * Creates the player once per surface lifetime and does nothing if one already exists. Setup
     * sets logging, drop count, live mode, decode type and target view, then points all three
     * callback listeners at this fragment.
     */
    private fun initPlayer() {
        if (player != null) {
            return
        }
        player = RDPlayer()
        Player.enableLog(true)
        //输出渲染跳帧
        player?.setVideoDropCount(0)
        //设置打开文件类型，直播/回放
        player?.setLive(isLive)
        player?.setDecodeType(1)
        //设置video
        player?.setVideoView(view?.findViewById<VideoView>(R.id.mVideoView))
        //设置监听
        player?.setOnStreamCallback(this)
        player?.setOnPlayCallback(this)
        player?.setOnOpenFileCallback(this)
    }

    /**
     * A home page whose ll_content is gone counts as hidden even when the fragment is shown. The
     * loops therefore stay off until a settings event clears the flag.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        LogUtils.debug("HomeFragment---》是否不可见" + hidden);
        val contentView = view?.findViewById<LinearLayout>(R.id.ll_content)
        if (contentView != null && contentView.visibility == View.GONE) {
            isPageHidden = true;
        } else {
            isPageHidden = hidden;
        }
        if (!hidden) {
            // Fragment显示时重新开始录像并打开视频流
            thread {
                // On show, resetDeviceVF and startDeviceRecord run on a worker thread. Then, on
                // the main thread, state is refreshed and the stream is reopened directly, without
                // going through loaded.
                if (mAmbaSDK.isRunning) {
                    mAmbaSDK.resetDeviceVF()
                    mAmbaSDK.startDeviceRecord();
                    MainHandler.getHandler().post {
                        refreshState()
                        LogUtils.debug("设备进入开始")
                        player?.open(mAmbaSDK.liveRtspPath(), 5)
                    }
                }
            }
        } else {
            // 如果Fragment被隐藏，则关闭播放
            thread {
                // Hiding only closes the stream, off the main thread; the player object is kept
                // for the next show.
                player?.close()
            }
        }
    }

    /**
     * Nulling the player lets initPlayer build a new one later. The status loop is stopped here as
     * well, because it belongs to an open stream.
     */
    private fun destroyPlayer() {
        LogUtils.debug("destroyPlayer");
        if (player != null) {
            player?.close()
            player = null
        }
        stopUpdateLoop() // 在播放器销毁时停止更新循环

    }

    /**
     * A capture failure stops the record clock, the blink animation and the status loop on the
     * main thread.
     */
    override fun onCaptureFailed(p0: String?) {

        MainHandler.post {
            stopAllTimers()
        }

    }

    override fun onCaptureSuccess(p0: String?) {
        LogUtils.debug("onCaptureSuccess" + p0);
    }

    /**
     * Handles four codes and ignores any other.
     */
    override fun onEvent(busEvent: BusEvent<*>) {
        val code = busEvent.code
        // Device setup done: marks the connection as saved, expects a Boolean payload, unhides the
        // page, refreshes state and tries to open the stream.
        if (AppConfig.settingsCode == code) {
            PreferenceHelper.put(activity, "ssid_conne", true)
            val complete = busEvent.data as Boolean
            if (complete) {
                ToastUtil.show("设备初始化完成")
            }
            isPageHidden = false;
            refreshState()
            openStreamIfReady()
        } else if (AppConfig.paramCode == code) {//设备异常
            // Device error: stops the loop, closes the stream, marks the connection as lost and
            // shows the default page. The isShowToast preference limits the getAppVersionName call
            // to the first time.
            LogUtils.debug("设备异常")
            stopUpdateLoop()
            player?.close()
            PreferenceHelper.put(activity, "ssid_conne", false)
            view?.findViewById<LinearLayout>(R.id.ll_content)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.ll_def)?.visibility = View.VISIBLE
            isPageHidden = true;
            val isShowToast = PreferenceHelper.get(activity, "isShowToast", false) as Boolean
            if (!isShowToast) {
                PreferenceHelper.put(activity, "isShowToast", true)
                NetworkUtils.getAppVersionName(activity)
            }
        } else if (AppConfig.fileListCode == code) {
            // Shows the default page and marks the connection as lost, without closing the player.
            // The status loop ends at its next check of isPageHidden.
            PreferenceHelper.put(activity, "ssid_conne", false)
            isPageHidden = true;
            view?.findViewById<LinearLayout>(R.id.ll_content)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.ll_def)?.visibility = View.VISIBLE
        } else if (AppConfig.recordStopCode == code) {
            // Only while the page is shown and the SDK is running: refreshes the clock and, if the
            // payload has deviceTime, may prompt about a clock mismatch. The payload is cast
            // unchecked to a string map.
            if (isPageHidden) return
            if (!mAmbaSDK.isRunning) {
                view?.findViewById<LinearLayout>(R.id.ll_content)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.ll_def)?.visibility = View.VISIBLE
                return
            }
            val dataList = busEvent.data as HashMap<String, String>
            updateClock(System.currentTimeMillis())
            if (dataList.containsKey("deviceTime")) {
                val deviceTimeStr = dataList["deviceTime"]
                activity?.let { showTimeMismatchDialog(it, deviceTimeStr) }
            }
        }

    }

    /**
     * Skips a null device time, a mismatch the user has already confirmed once (def_time), and a
     * prompt that is already showing. The dialog cannot be cancelled.
     */
    private fun showTimeMismatchDialog(activity: FragmentActivity, deviceTime: String?) {
        if (deviceTime == null) return
        val isTimeRun = PreferenceHelper.get(activity, "def_time", false) as Boolean
        if (isTimeRun) return
        val currentTimeMillis = System.currentTimeMillis()
        val strTime = StringUtils.formatTime(currentTimeMillis, "yyyy-MM-dd HH:mm:ss")
        if (myDialog.isShowing) return
        LogUtils.debug("onPlaying111111111111111111111111111111")
        myDialog.setCancelable(false)
        myDialog.setGone()
            .setTitle("设备时间与本地时间不一致").setMsg("设备时间:$deviceTime\n本地时间:$strTime")
            .setPositiveButton("确定") {
                // def_time is saved before the device call, so the prompt never returns, even if
                // setting the device clock then fails.
                PreferenceHelper.put(this@HomeFragment.activity, "def_time", true) //不再弹出框
                thread {
                    // Sends the local time when the button is pressed.
                    val apiResult = mAmbaSDK.settingDeviceItem(ConfigKeys.cameraClock,
                        StringUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
                    // A non-negative result counts as success, and the on-screen clock is then
                    // redrawn on the main thread.
                    if (apiResult >= 0) {
                        ToastUtil.show("设备时间修改成功")
                        MainHandler.getHandler().post {
                            updateClock(System.currentTimeMillis())
                        }
                    } else {
                        LogUtils.error("设置设备时间失败")
                    }
                }
            }.show()
    }

    @SuppressLint("SetTextI18n")
    private fun refreshState() {
        // Leaves full screen through the iv_full toggle, so the flag, the layout and the tab bar
        // return to normal together.
        if (isFullscreen()) view?.findViewById<ImageView>(R.id.iv_full)?.performClick()
        val isConnected = PreferenceHelper.get(activity, "ssid_conne", false) as Boolean
        LogUtils.debug("是否连接正常：$isConnected")

        if (!isConnected && !mAmbaSDK.isRunning) {
            view?.findViewById<LinearLayout>(R.id.ll_content)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.ll_def)?.visibility = View.VISIBLE
            onDestroy()
            resetUi()
        } else {
            view?.findViewById<LinearLayout>(R.id.ll_content)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.ll_def)?.visibility = View.GONE
        }

        // The SDK calls block, so they run here, and all resulting view changes go in one
        // main-thread post.
        thread{
            if (mAmbaSDK.isRunning) {
                val recordTimeStr = mAmbaSDK.getSettingItem(ConfigKeys.videoSplit)
                LogUtils.debug("录制时间：$recordTimeStr")
                val cardStatus = mAmbaSDK.getSettingItem("camera_cardstatus")
                LogUtils.debug("sd卡状态：$cardStatus")
                val audioStatus = mAmbaSDK.getSettingItem(ConfigKeys.audioMic)
                LogUtils.debug("录音$audioStatus")
                val resolution = mAmbaSDK.getSettingItem("video_resolution")
                LogUtils.debug("视频质量：$resolution")
                val gpsData = mAmbaSDK.getGPSInfo()
                // Written on this worker thread and then read in the post below as the clock's
                // start value.
                recordTime = mAmbaSDK.getDeviceRecordTime()
                MainHandler.post {
                    LogUtils.debug("获取录像时间111：$recordTime")
                    // Home may be gone by the time the camera has answered: then nothing is shown
                    // and no clock or GPS poll starts.
                    val tvTime = view?.findViewById<TextView>(R.id.mCurrentTextView) ?: return@post
                    tvTime.text = StringUtils.formatSeconds(recordTime);
                    // Cancelling first keeps only one clock timer. onGPSData then starts or
                    // replaces the single GPS poll.
                    clockTimer?.cancel()
                    startRecordTimer()
                    onGPSData(gpsData);
                    if (StringUtils.isEqual("card_ok", cardStatus)) {
                        view?.findViewById<ImageView>(R.id.iv_sd_status)
                            ?.setImageResource(R.mipmap.status_bar_sd_on)
                    } else {
                        view?.findViewById<ImageView>(R.id.iv_sd_status)
                            ?.setImageResource(R.mipmap.status_sd_off)
                    }

                    // A split value outside the first three options leaves tv_rec showing its
                    // previous text.
                    if (recordTimeStr == AppConfig.timeOptions[0]) {
                        view?.findViewById<TextView>(R.id.tv_rec)?.text = "REC\n1min"
                    } else if (recordTimeStr == AppConfig.timeOptions[1]) {
                        view?.findViewById<TextView>(R.id.tv_rec)?.text = "REC\n2min"
                    } else if (recordTimeStr == AppConfig.timeOptions[2]) {
                        view?.findViewById<TextView>(R.id.tv_rec)?.text = "REC\n3min"
                    }

                    if (audioStatus == "on") {
                        view?.findViewById<ImageView>(R.id.iv_mic)
                            ?.setImageResource(R.mipmap.status_bar_mic_on)
                    } else {
                        view?.findViewById<ImageView>(R.id.iv_mic)
                            ?.setImageResource(R.mipmap.status_mic_off)
                    }

                    // Only this exact string shows 720P; every other value, including null, shows
                    // 1080P.
                    if (resolution == "1280x720 30P 16:9") {
                        view?.findViewById<TextView>(R.id.tv_resolution)?.text = String.format("720P\n30FPS")
                    } else {
                        view?.findViewById<TextView>(R.id.tv_resolution)?.text = String.format("1080P\n30FPS")
                    }
                }
            } else {
                MainHandler.post {
                    view?.findViewById<LinearLayout>(R.id.ll_content)?.visibility = View.GONE
                    view?.findViewById<LinearLayout>(R.id.ll_def)?.visibility = View.VISIBLE
                    onDestroy()
                    resetUi()
                }
            }
        };
        //默认时间
        updateClock(System.currentTimeMillis())
    }

    /**
     * Restores the mic, resolution and split labels to their defaults: mic off, 1080P and 1
     * minute.
     */
    private fun resetUi() {
        view?.findViewById<ImageView>(R.id.iv_mic)?.setImageResource((R.mipmap.status_mic_off));
        view?.findViewById<TextView>(R.id.tv_resolution)?.text = String.format("1080P\n30FPS")
        view?.findViewById<TextView>(R.id.tv_rec)?.text = "REC\n1min"
        requireView().findViewById<ImageView>(R.id.iv_zz).visibility
    }

    /**
     * Writes the date as yyyy-MM-dd and the time as HH:mm into two separate views.
     */
    @SuppressLint("SetTextI18n")
    private fun updateClock(mills: Long) {

        val dateformat = StringUtils.formatTime(mills, "yyyy-MM-dd")
        val timeformat = StringUtils.formatTime(mills, "HH:mm")
        view?.findViewById<TextView>(R.id.tv_nian)?.text = "" + dateformat
        view?.findViewById<TextView>(R.id.tv_time)?.text = "" + timeformat

    }

    /**
     * run executes on the Timer thread each second, but the text change and the increment happen
     * together in the main-thread post. The first tick therefore shows the start value, and each
     * later tick adds one second.
     */
    private class RecordClockTask(val mCurrentTextView: TextView, var time: Int) : TimerTask() {
        override fun run() {
            LogUtils.debug("获取录像时间+$time")
            MainHandler.post {
                mCurrentTextView.text = StringUtils.formatSeconds(time)
                time++
            }
        }
    }


    override fun onPlaying(p0: Double, p1: Double) {

    }

    /**
     * Hides the loading spinner once playback starts. requireView means the view must still exist
     * when the post runs.
     */
    override fun onPlayBegan() {
        MainHandler.post { requireView().findViewById<ProgressBar>(R.id.mProgressBar).visibility = View.GONE }

    }

    /**
     * Closes the player at the end of playback. loaded is not reset here; that happens in
     * onFileClosed.
     */
    override fun onPlayEnded() {
        LogUtils.debug("onPlayEnded")
        player?.close()
    }

    override fun onBufferBegan() {
        LogUtils.debug("onBufferBegan")
    }

    override fun onBufferEnded() {
        LogUtils.debug("onBufferEnded")
    }

    override fun onRecordEnded(p0: String?) {

    }

    override fun onRecordBegan(p0: String?) {

    }

    override fun onRecordFailed(p0: String?) {

        // A record failure stops the timers and the status loop, the same way a capture failure
        // does.
        MainHandler.post {
            stopAllTimers()
        }

    }

}
