package org.beldetec.android.core.utils

import kotlin.jvm.JvmStatic

/**
 * description:  数学运算
 */
object CliUtils {
    /**
     * 将数字转为字节
     * @param num 待转数字
     * @param byteNum 字节数
     * @param littleEndian 是否小端字节序
     */
    @JvmStatic
    fun toBytes(num: Long, byteNum: Int, littleEndian: Boolean): List<Byte> {
        // Example: 0x1234 with 3 bytes gives [00,12,34] big-endian or [34,12,00] little-endian.
        // Bytes beyond byteNum are dropped, and byteNum ≤ 0 gives an empty list.
        val list: MutableList<Byte> = ArrayList()
        var tempNum = num
        for (i in 1..byteNum) {
            list.add((tempNum and 0xff).toByte())
            tempNum = tempNum shr 8
        }
        return if (!littleEndian) list.reversed() else list
    }
}
