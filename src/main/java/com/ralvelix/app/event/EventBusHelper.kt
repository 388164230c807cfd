/*
 * Wraps the default greenrobot EventBus instance. register and unregister check the current
 * registration first, so repeated calls are ignored, and post or postSticky deliver BusEvent
 * objects.
 */
package com.ralvelix.app.event

import org.greenrobot.eventbus.EventBus

object EventBusHelper {

    fun register(subscriber: Any) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber)
        }
    }

    fun unregister(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber)
        }
    }

    fun post(event: BusEvent<*>) {
        EventBus.getDefault().post(event)
    }

    fun postSticky(event: BusEvent<*>) {
        EventBus.getDefault().postSticky(event)
    }

}
