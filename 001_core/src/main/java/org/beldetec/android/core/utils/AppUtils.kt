/*
 * Resolves the running Application once and caches it, then reads the version code, version name
 * and label of packages through its PackageManager. When a package is not found, the lookups
 * return -1 or an empty string instead of throwing, and the two version lookups do the same for a
 * blank name.
 */
package org.beldetec.android.core.utils

import android.app.Application
import android.content.pm.PackageManager

/**
 * description:  应用各种操作
 */
object AppUtils{
    /**
     * Filled on the first getApp call and reused afterwards.
     */
    private var sApp: Application? = null


     fun getApp():Application{
        if(sApp != null){
            return sApp!!
        }
        // On the first call the Application comes from ReflectUtils. If that yields null, the
        // NullPointerException reaches the caller, including callers of the properties below.
        sApp = ReflectUtils.getApplicationByReflect()
        if(sApp == null){
            throw NullPointerException("reflect failed.")
        }
        return sApp!!
    }

    /**
     * 获取当前应用的版本号
     */
    val appVersionCode: Int
        get() = getAppVersionCode(getApp().packageName)

    /**
     * 获取指定应用的版本号
     *
     * @param packageName
     * 包名
     * @return
     */
    fun getAppVersionCode(packageName: String?): Int {
        // The !! below depends on this check having rejected a null name.
        if (FileUtils.isSpace(packageName)) return -1
        try {
            val pm = getApp().packageManager
            val pi = pm.getPackageInfo(packageName!!, 0)
            return if (pi == null) -1 else pi.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return -1
    }

    /**
     * 获取当前应用的版本名
     */
    val appVersionName: String
        get() = getAppVersionName(getApp().packageName)

    /**
     * 获取指定应用的版本名
     *
     * @param packageName
     * 包名
     * @return
     */
    fun getAppVersionName(packageName: String?): String {
        // An empty string means the package is not installed, the name was blank or the package
        // declares no version name.
        if (FileUtils.isSpace(packageName)) return ""
        try {
            val pm = getApp().packageManager
            val pi = pm.getPackageInfo(packageName!!, 0)
            return if (pi == null) "" else pi.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 获取当前应用的应用名称
     */
    val appName: String?
        get() {
            var name = ""
            val packageManager = getApp().packageManager
            try {
                val applicationInfo = packageManager.getApplicationInfo(getApp().applicationInfo.packageName, 0)
                // If the package is not found, the stack trace is printed and the empty string set
                // above is returned.
                name = packageManager.getApplicationLabel(applicationInfo) as String
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return name
        }

}
