/*
 * Gives the app's fragments a common lifecycle. EventBus registration happens in onCreate when
 * useEventBus() allows it, the layout from getLayoutId() is inflated into rootView, and initData
 * runs once the view exists. Unregistration follows in onDestroy. Events reach onEvent and
 * onStickyEvent through @Subscribe methods that drop nulls; the default onEvent shows a toast when
 * a settings-code event arrives. Like BaseActivity, it adapts to a 640dp design height.
 */
package com.ralvelix.app.base

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.toast.util.ToastUtil
import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import com.ralvelix.app.util.LogUtils
import com.evvalia.ambasdk.AmbaSDK
import me.jessyan.autosize.internal.CustomAdapt
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseFragment : Fragment(), Worker, CustomAdapt {
    override fun isBaseOnWidth(): Boolean {
        return false
    }

    val loaded = AtomicBoolean(false)

    override fun getSizeInDp(): Float {
        return 640F
    }

    protected val mAmbaSDK by lazy {
        AmbaSDK.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration happens before onCreateView, so a sticky event delivered now reaches
        // onStickyEvent while rootView is still unassigned, and reading rootView there throws.
        if (useEventBus()) {
            EventBusHelper.register(this)
        }
    }
    private var bundle: Bundle? = null
    protected lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false)
        bundle = arguments
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogUtils.debug("${javaClass.name}fragment=======onViewCreated")
        // Called here rather than in onCreateView so that rootView is already assigned when
        // subclasses initialize.
        initData()
    }


    override fun onResume() {
        super.onResume()
        LogUtils.debug("${javaClass.name}fragment=======onResume")
    }

    override fun onPause() {
        LogUtils.debug("${javaClass.name}fragment=======onPause")
        super.onPause()
    }

    override fun onDestroyView() {
        LogUtils.debug("${javaClass.name}fragment=======onDestroyView")
        super.onDestroyView()
    }

    override fun onDestroy() {
        LogUtils.debug("fragment=======onDestroy")
        // Must give the same answer as in onCreate; a different answer leaves the fragment
        // registered with EventBus.
        if (useEventBus()) {
            EventBusHelper.unregister(this)
        }
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBusCome(event: BusEvent<*>?) {
        if (event != null) {
            onEvent(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onStickyEventBusCome(event: BusEvent<*>?) {
        if (event != null) {
            onStickyEvent(event)
        }
    }

    /**
     * @param event
     */
    open fun onEvent(event: BusEvent<*>) {
        // A subclass that overrides onEvent without calling super loses this toast for
        // settingsCode events.
        if(event.code==AppConfig.settingsCode){
            ToastUtil.show("设备初始化完成")
        }
    }

    /**
     * @param clz
     * @param bundle
     * @description 启动activity
     */
    fun openActivity(clz: Class<*>, bundle: Bundle? = null) {
        val intent = Intent()
        // activity!! throws a NullPointerException when the fragment is not attached to an
        // activity.
        intent.setClass(activity!!, clz)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
    }

    open fun onStickyEvent(event: BusEvent<*>) {
    }

    /**
     * The fragment's view; throws when asked before onCreateView or after onDestroyView.
     */
    fun requireView(): View = view ?: throw IllegalStateException("$this has no view")
}
