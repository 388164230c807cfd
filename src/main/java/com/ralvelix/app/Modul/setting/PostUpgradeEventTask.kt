/*
 * A shared Runnable that posts a fileListCode event; FirmwareActivity schedules it after a
 * successful upgrade.
 */
package com.ralvelix.app.Modul.setting

import com.ralvelix.app.config.AppConfig
import com.ralvelix.app.event.BusEvent
import com.ralvelix.app.event.EventBusHelper

object PostUpgradeEventTask : Runnable {
    override fun run() {
        EventBusHelper.post(BusEvent<Int>(AppConfig.fileListCode))
    }
}
