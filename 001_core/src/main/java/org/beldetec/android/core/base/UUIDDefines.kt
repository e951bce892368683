/*
 * Integer codes for Bluetooth connection purposes, grouped by tens so that 10 to 12 form one set
 * and 20 to 22 another, plus an annotation that marks where such a code is expected.
 */
package org.beldetec.android.core.base

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * 描述 SPP或BLE相关的UUID的详细配置
 */

object UUIDDefines {
    const val TYPE_OTA_WUQI = 10 //OTA升级蓝牙UUID
    const val TYPE_CLI_WUQI = 11 //CLI通信蓝牙UUID
    const val TYPE_DUMP_WUQI = 12 //Dump蓝牙UUID

    const val TYPE_OTA_2093 = 20 //OTA升级蓝牙UUID2093
    const val TYPE_CLI_2093 = 21 //CLI通信蓝牙UUID2093
    const val TYPE_RECORD = 22 //Record音频传输蓝牙UUID

    @Target(
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.FIELD,
        AnnotationTarget.LOCAL_VARIABLE
    )
    /**
     * SOURCE retention means the marker exists only for the compiler and tools and is gone at
     * runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class UUIDFunctionType
}
