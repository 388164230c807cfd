/*
 * Holds one date group of VideoAmbaFile entries plus a download flag, and sorts groups newest
 * first by parsing each "yyyy-MM-dd" time.
 */
package com.ralvelix.app.entity

import java.io.Serializable
import java.text.SimpleDateFormat

class LocalGroupFile : Serializable, Comparable<LocalGroupFile> {

    var time: String? = null

    var list: List<VideoAmbaFile>? = null

    /**
     * 当前组是否正在下载
     */
    var isDownload = false

    /**
     * Inverts the date order, so an earlier day returns 1 and sorts after a later one; a null time
     * fails on the non-null assertion.
     */
    override fun compareTo(other: LocalGroupFile): Int {
        val format = SimpleDateFormat("yyyy-MM-dd")
        val date1 = format.parse(time!!)
        val date2 = format.parse(other.time!!)

        if (date1!!.compareTo(date2!!) < 0) {
            return 1
        } else if (date1.compareTo(date2) > 0) {
            return -1
        }
        return 0
    }


    companion object {
        private const val serialVersionUID = -6795227502534688001L
    }
}
