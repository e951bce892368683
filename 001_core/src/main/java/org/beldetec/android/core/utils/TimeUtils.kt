/*
 * Formats epoch milliseconds as text. The one-argument form builds a fresh SimpleDateFormat in the
 * device locale on each call; the other uses the caller's formatter.
 */
package org.beldetec.android.core.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * description:  时间格式化
 */
object TimeUtils {

    private const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"

    fun millis2String(millis: Long): String {
        return millis2String(millis, SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault()))
    }

    fun millis2String(millis: Long, format: SimpleDateFormat): String {
        return format.format(Date(millis))
    }
}
