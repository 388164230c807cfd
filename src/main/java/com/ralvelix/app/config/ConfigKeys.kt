/*
 * Collects the string keys for device settings on the companion, where they are read as
 * ConfigKeys.videoSplit and so on; the interface declares no members of its own. The public
 * entries are plain vals, so Java callers reach them through companion getters. The private const
 * entries, including an SD card path, cannot be read from outside ConfigKeys.
 */
package com.ralvelix.app.config

interface ConfigKeys {
    companion object {
        val videoSplit = "video_split"
        /**
         * 重力感应
         */
        val gsensorSetting = "gsensor_setting"
        val parkingMode = "Parking_mode"
        val adasSetting = "adas_setting"
        /**
         * 录制
         */
        val dvrRecNormal = "dvr_rec_naormal"
        /**
         * 麦克风
         */
        val audioMic = "audio_mic"
        val fwDatetime = "fw_datetime"
        /**
         * 硬件版本
         */
        val hwVersion = "hw_version"
        /**
         * 软件版本
         */
        val fwVersion="fw_version"
        /**
         * wifi ssid
         */
        val cameraSsid="camera_ssid"
        /**
         * wifi password
         */
        val cameraPassword="camera_password"
        val wifiEssid="wifi_essid"
        /**
         * 相机密码
         */
        val staPassword="sta_password"
        /**
         * 相机时间
         */
        val cameraClock="camera_clock"
        private const val parkMonitor = "park_monitor"
        private const val recordSwitch = "record_switch"
        private const val beepSound = "beep_sound"
        private const val apkFlicker = "Apk_flicker"
        private const val apkEv = "Apk_ev"
        private const val sdCardPath ="/tmp/SD0/AMBA"
        private const val dvrRecEvent = "dvr_rec_event"
    }
}
