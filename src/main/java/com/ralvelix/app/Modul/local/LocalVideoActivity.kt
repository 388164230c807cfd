/*
 * Plays a downloaded recording with JCVideoPlayer. The "file" extra supplies only fileTime, which
 * loads the stored record from VideoFileStore. That record gives the title, the playback path and
 * the thumbnail. Back presses go to the player first, and pausing releases all its videos.
 */
package com.ralvelix.app.Modul.local

import android.view.View
import android.view.WindowManager
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.database.VideoFileStore
import com.ralvelix.app.entity.VideoAmbaFile
import com.ralvelix.app.util.ImageLoader
import com.ralvelix.app.util.LogUtils
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer
import kotlinx.android.synthetic.main.actvity_location_video.*
import me.jessyan.autosize.internal.CancelAdapt

class LocalVideoActivity : BaseActivity(), CancelAdapt {

    override fun useEventBus() = false

    override fun getLayoutId(): Int {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        return R.layout.actvity_location_video
    }

    override fun initData() {

        var file = intent.getSerializableExtra("file") as VideoAmbaFile

        LogUtils.debug("本地视频地址:"+file.toString())

        var videoFile = VideoFileStore(this).loadById(file.getFileTime())

        tv_title.setText(videoFile.fileName.toString())

        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })


     videoPlayerView.setUp("file://"+videoFile.locationFileThumb, 2, videoFile.filePath)
      ImageLoader.loadImage(this,videoFile.locationFileThumb,videoPlayerView.thumbImageView)
       videoPlayerView.startVideo()
    }

    override fun onBackPressed() {
        // When backPress returns true the player has consumed the press, so the activity stays
        // open.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    override fun onPause() {
        BackMainManager.instance.cancelCountDown()
        super.onPause();
        JCVideoPlayer.releaseAllVideos();
    }

}
