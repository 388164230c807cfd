/*
 * Holds fixed app-wide values: the device host, numeric codes, database and key names, the
 * on-device firmware path, the update info URL, and the video split options.
 */
package com.ralvelix.app.config

object AppConfig {

    val hostAddress = "192.168.40.1"

    private const val iCode = 274
    private const val qCode = 260
    private const val rCode = 261

    val fileListCode = 272
    val settingsCode = 257
    val formatCode = 265
    val recordStartCode = 262
    val recordStopCode = 263
    val previewCode = 264
    val statusCode = 258
    private const val fCode = 1122850

    val dbName = "uldvr_db"
    val pathKey = "path"
    val liveType = "live"
    val firmwarePath = "/tmp/SD0/AmbaSysFW.bin"
    // 升级信息; the JVM property update.server names another update server (README).
    val firmwareUrl: String
        get() = System.getProperty("update.server")?.let { "$it/dvr/soft/info.txt" }
            ?: "http://firmware.example/dvr/soft/info.txt"

    val setupCode = 4113

    /**
     * Evaluates to 515.
     */
    val paramCode = 2 * 256 + 3

    // 视频时长
    private const val durationKey = "duration"
    private const val sdkInitTag = "AmbaSDK_init"
    val deviceNamePrefix = "Demo_DVR_II_"
    /**
     * These exact strings are compared with and written to the split setting by VideoSetActivity,
     * in segment order.
     */
    val timeOptions = arrayListOf("1minute", "2minute", "3minute")
}
