/*
 * Finds the running Application object through reflection on android.app.ActivityThread.
 * getApplicationByReflect first gets the ActivityThread instance from getActivityThread, then
 * calls getApplication on it. getActivityThread reads the static field sCurrentActivityThread and
 * falls back to the static method currentActivityThread. Reflection failures end in null, printed
 * or logged rather than thrown.
 */
package org.beldetec.android.core.utils

import android.app.Application
import android.util.Log
import java.lang.reflect.InvocationTargetException

object ReflectUtils {

    fun getApplicationByReflect(): Application? {
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            // A null ActivityThread returns null before getApplication is looked up.
            val activityThread = getActivityThread() ?: return null
            return activityThreadClass.getMethod("getApplication")
                .invoke(activityThread) as Application?
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    // ======================================================
    // 优先通过静态变量获取，如果没有则通过静态方法获取
    // ======================================================
    private fun getActivityThread(): Any? {
        val activityThread = getActivityThreadInActivityThreadStaticField()
        // The static method is tried only when the field read fails or yields null.
        return activityThread ?: getActivityThreadInActivityThreadStaticMethod()
    }

    /**
    * 通过直接访问ActivityThread的sCurrentActivityThread静态变量获取
    */
    private fun getActivityThreadInActivityThreadStaticField(): Any? {
        return try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val sCurrentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread")
            // setAccessible(true) lets get read the field whatever its access modifier.
            sCurrentActivityThreadField.setAccessible(true)
            // The field is static, so get takes null as its receiver.
            sCurrentActivityThreadField.get(null)
        } catch (e: Exception) {
            Log.e("ReflectUtils", "getActivityThreadInActivityThreadStaticField: " + e.message)
            null
        }
    }

    /**
     * 通过ActivityThread的currentActivityThread()静态方法获取
     */
    private fun getActivityThreadInActivityThreadStaticMethod(): Any? {
        return try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            // invoke takes null because currentActivityThread is static.
            activityThreadClass.getMethod("currentActivityThread").invoke(null)
        } catch (e: Exception) {
            Log.e("ReflectUtils", "getActivityThreadInActivityThreadStaticMethod: " + e.message)
            null
        }
    }
}
