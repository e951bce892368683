/*
 * Wraps Android logcat calls in static helpers, and the write variants also build a "title
 * content" line, pass it through WuQiFileUtils.contentTime and hand it to WuQiFileUtils under a
 * key that defaults to UPGRADE_LOG_KEY.
 */
package org.beldetec.android.core.utils

import android.util.Log
import org.beldetec.android.core.utils.WuQiFileUtils.contentTime

object WuQiLog {

    // 是否开启logcat输出
    const val isLogcat: Boolean = true

    // logcat的等级
    const val logcatLevel = 3

    // 是否开启文件日志写入存储卡
    const val isWriteToSdcardPermission: Boolean = true

    /**
     * 错误级别的日志
     */
    @JvmStatic
    fun logE(title: String, logContent: String, e: Throwable? = null) {
        // Log.e returns an Int, so run never yields null when e is present; the elvis branch runs
        // only when e is null, and a given throwable has its stack trace attached.
        e?.run {
            Log.e(title, logContent, this)
        } ?: Log.e(title, logContent)
    }

    /**
     * Debug级别的日志
     */
    @JvmStatic
    fun logD(title: String, logContent: String) {
        Log.d(title, logContent)
    }

    @JvmStatic
    fun logI(title: String, logContent: String) {
        Log.i(title, logContent)
    }


    /**
     * Logcat output always happens, and the file write is added only when isWriteToSdcard is true.
     */
    fun writeLogE(
        title: String, logContent: String,
        isWriteToSdcard: Boolean = true, key: String = WuQiFileUtils.UPGRADE_LOG_KEY
    ) {
        Log.e(title, logContent)
        if (isWriteToSdcard) {
            // For example, title "OTA" and content "start" give "OTA start" before contentTime is
            // applied.
            val logContentNow = "$title $logContent".contentTime
            // The error level goes through writeLogByFlowWithKey, while the debug and info
            // variants call writeFileFromString.
            WuQiFileUtils.writeLogByFlowWithKey(
                logContentNow, key
            )
        }
    }

    fun writeLogD(
        title: String, logContent: String,
        isWriteToSdcard: Boolean = true, key: String = WuQiFileUtils.UPGRADE_LOG_KEY
    ) {
        Log.d(title, logContent)
        if (isWriteToSdcard) {
            val logContentNow = "$title $logContent".contentTime
            WuQiFileUtils.writeFileFromString(logContentNow, key)
        }

    }

    fun writeLogI(
        title: String, logContent: String, isWriteToSdcard: Boolean = true,
        key: String = WuQiFileUtils.UPGRADE_LOG_KEY
    ) {
        Log.i(title, logContent)
        if (isWriteToSdcard) {
            val logContentNow = "$title $logContent".contentTime
            WuQiFileUtils.writeFileFromString(logContentNow, key)
        }
    }
}
