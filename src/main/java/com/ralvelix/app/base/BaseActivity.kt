/*
 * Gives the app's activities a shared lifecycle. onCreate logs, pushes the activity onto
 * ActivityStack, sets the layout from getLayoutId(), registers with EventBus when useEventBus()
 * allows it and then calls initData. onDestroy undoes the registration and removes the stack
 * entry. EventBus deliveries come in through the two @Subscribe methods, which drop nulls and
 * forward to onEvent or onStickyEvent for subclasses to override. AndroidAutoSize scaling is fixed
 * to a 640dp design height.
 */
package com.ralvelix.app.base

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper
import com.ralvelix.app.util.ActivityStack
import com.ralvelix.app.util.LogUtils
import com.evvalia.ambasdk.AmbaSDK
import me.jessyan.autosize.internal.CustomAdapt
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseActivity : android.support.v7.app.AppCompatActivity(), Worker, CustomAdapt {

    /**
     * Created on first access and reused afterwards, so an activity that never touches the SDK
     * never calls getInstance.
     */
    protected val mAmbaSDK by lazy {
        AmbaSDK.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.debug("${javaClass.name}.onCreate()")
        // Pushed before the layout and initData, so the stack already holds this activity while
        // subclass setup runs.
        ActivityStack.getInstance().push(this)
        setContentView(getLayoutId())
        // useEventBus() gates both register and unregister; it must return the same value in
        // onDestroy, or the EventBus registration is left behind.
        if (useEventBus()) {
            // Registering before initData means a pending sticky BusEvent reaches onStickyEvent
            // during this call, before any state that initData sets up exists.
            EventBusHelper.register(this)
        }
        initData()
    }

    /**
     * With false, AndroidAutoSize scales by screen height: a screen 1280px tall against the 640
     * from getSizeInDp gives a density of 2.
     */
    override fun isBaseOnWidth(): Boolean {
        return false
    }

    override fun getSizeInDp(): Float {
        return 640F
    }

    /**
     * 打开界面跳转
     *
     * @param clz  所要跳转的目的Activity类
     */
    fun openActivity(clz: Class<*>) {
        openActivity(clz, null);
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * 携带数据的页面跳转
     *
     * @param clz
     * @param bundle
     */
    fun openActivity(clz: Class<*>, bundle: Bundle?) {
        val intent = Intent()
        intent.setClass(this, clz)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBusCome(event:BusEvent<Any?>?){
        if(event!=null){
            onEvent(event)
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    fun onStickyEventBusCome(event:BusEvent<Any?>?){
        if(event!=null){
            onStickyEvent(event)
        }
    }
    open fun onEvent(event: BusEvent<Any?>) {

    }

    open fun onStickyEvent(event: BusEvent<Any?>) {

    }

    override fun onResume() {
        LogUtils.debug("${javaClass.name}.onResume()")
        super.onResume()
    }

    override fun onPause() {
        LogUtils.debug("${javaClass.name}.onPause()")
        super.onPause()
    }

    override fun onStop() {
        LogUtils.debug("${javaClass.name}.onStop()")
        super.onStop()
    }

    override fun onDestroy() {
        LogUtils.debug("${javaClass.name}.onDestroy()")
        if (useEventBus()) {
            EventBusHelper.unregister(this)
        }
        ActivityStack.getInstance().remove(this)
        super.onDestroy()
    }
}
