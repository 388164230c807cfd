/*
 * Shows one picture for the VideoAmbaFile passed as the "file" extra by decoding it from local
 * storage into iv. Orientation follows screen size: portrait on small screens, landscape on large
 * ones. The back button closes the screen, and the countdown runs only while the activity is
 * resumed.
 */
package com.ralvelix.app.Modul.local

import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseActivity
import com.ralvelix.app.config.BackMainManager
import com.ralvelix.app.entity.VideoAmbaFile
import com.ralvelix.app.util.FileUtils
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.NetworkUtils
import com.ralvelix.app.util.StringUtils
import kotlinx.android.synthetic.main.activity_show_picture.*
import java.io.File
import java.io.FileInputStream
import java.net.URI

class LocalShowPictureActivity : BaseActivity() {

    override fun useEventBus() = false
    override fun getLayoutId(): Int {
        if (!NetworkUtils.isLargeScreen(this)) {
            // 设置竖屏显示
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }else{
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        return R.layout.activity_show_picture
    }

    override fun initData() {
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish();
            }
        })
    }

    override fun onResume() {
        BackMainManager.instance.startCountDown(this)
        super.onResume()
    }

    override fun onPause() {
        BackMainManager.instance.cancelCountDown()
        super.onPause()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        var videoAmbaFile  = intent.getSerializableExtra("file")  as VideoAmbaFile
        // Without a stored locationImageThumb, the picture is looked up in the download dir as
        // fileTime, an underscore, the stripped file name and .jpg. For example, fileTime 42 with
        // a stripped name clip gives 42_clip.jpg.
        var uriPath = if (StringUtils.isEmpty(videoAmbaFile.locationImageThumb)) {
             File(FileUtils.getDownloadDir(this), String.format("%d_%s.jpg", videoAmbaFile.getFileTime(),FileUtils.stripExtension(videoAmbaFile.getFileName())))

        }else{
             File(videoAmbaFile.getLocationImageThumb())
        }

        val uri:URI? = uriPath.toURI()
        // A picture not fetched yet leaves the screen empty.
        val f = if (FileUtils.fileExists(uriPath)) FileInputStream(File(uri)) else return
        // decodeStream returns null for an unreadable image, which also leaves the screen empty.
        var bitmap =  BitmapFactory.decodeStream(f)
        iv.setImageBitmap(bitmap)


        LogUtils.debug("打开map的高:"+bitmap?.getHeight());
        LogUtils.debug("打开map的宽:"+bitmap?.getWidth());
        // The stream is closed only after decodeStream has read it; the earlier return skips this
        // when no file exists.
        f.close()

    }

}
