/*
 * Hosts the file tab: it picks which child list fragment fills file_content and wires the radio
 * tabs to swap between the album and video children. Large screens get only the video child. Other
 * screens start on the album child, and show the video tab only while mAmbaSDK reports running.
 * Becoming visible reruns that setup and posts setupCode true, while hiding posts false and closes
 * the store; previewCode events hide or restore the title and tabs.
 */
package com.ralvelix.app.Modul.file

import android.support.v4.app.FragmentTransaction
import android.view.View
import android.widget.RadioGroup
import com.ralvelix.app.Modul.file.fragment.AlbumFragment
import com.ralvelix.app.Modul.file.fragment.VideoFragment
import com.ralvelix.app.R
import com.ralvelix.app.base.BaseFragment
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.database.VideoFileStore
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import com.ralvelix.app.util.LogUtils
import com.ralvelix.app.util.NetworkUtils
import kotlinx.android.synthetic.main.fragment_file.*

class FileFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_file
    override fun useEventBus(): Boolean = true
    override fun initData() {
        // 恢复标题
        tv_title?.visibility = View.VISIBLE
        // On a large screen the album tab is never offered, so the video child is the only content
        // placed in file_content.
        if (NetworkUtils.isLargeScreen(activity)) {
            // 显示 rb_Video 隐藏 rb_Album
            rb_Video.visibility = View.VISIBLE
            rb_Album.visibility = View.GONE
            var transaction: FragmentTransaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.file_content, VideoFragment())
            transaction.commit()
        } else {
            // 根据 SDK 是否运行显示或隐藏 rb_Video
            if (!mAmbaSDK.isRunning){
                rb_Video.visibility =
                    View.GONE
            }else{
                rb_Video.visibility =
                    View.VISIBLE
            }
            var transaction: FragmentTransaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.file_content, AlbumFragment())
            transaction.commit()
            // On the first initData the listener below is not attached yet, so checking this tab
            // does not cause a second replace.
            rb_Album.isChecked = true
        }
        // 设置 RadioGroup 的选中状态监听器
        val group: RadioGroup? = radioGroup
        // Each later initData sets a fresh listener, and it replaces the earlier one because a
        // RadioGroup holds a single change listener.
        if (group != null) {
            group.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
                var transaction: FragmentTransaction = childFragmentManager.beginTransaction()
                // Every check builds a new child instead of reusing one, so switching tabs reloads
                // that list; an unmatched id commits an empty transaction and keeps the current
                // child.
                when (checkedId) {
                    R.id.rb_Album -> transaction.replace(R.id.file_content, AlbumFragment())
                    R.id.rb_Video -> transaction.replace(R.id.file_content, VideoFragment())
                }
                transaction.commit()
            })
        }
    }
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        LogUtils.debug("FileFragment---》hidden是否可见" + hidden)
        // Showing the tab reruns initData, which replaces the child fragment again; the setupCode
        // event is what AlbumFragment listens for to reload or stop its countdown.
        if (!hidden) {  // 如果界面可见了，就去加载数据源
            initData()
            EventBusHelper.post(BusEvent(AppConfig.setupCode, true))
        } else {
            EventBusHelper.post(BusEvent(AppConfig.setupCode, false))
            // The lazily created store is closed every time the tab is hidden.
            dbHelper.close()
        }
    }
    private val dbHelper by lazy {
        VideoFileStore(activity)
    }
    override fun onEvent(event: BusEvent<*>) {
        // 检查事件代码
        if (event.code == AppConfig.previewCode) {
            // 显示或隐藏视图
            if (event.data as Boolean) {
                tv_title?.visibility = View.GONE
                radioGroup?.visibility = View.GONE
            } else {
                tv_title?.visibility = View.VISIBLE
                radioGroup?.visibility = View.VISIBLE
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
