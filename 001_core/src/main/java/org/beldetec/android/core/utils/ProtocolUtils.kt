package org.beldetec.android.core.utils

import java.util.Locale

object ProtocolUtils {

    fun removeSpace(input: String?, splitCharacter: String = " "): String {
        return if (input.isNullOrEmpty()) {
            // Null becomes an empty string, so callers never get null back.
            input ?: ""
        } else {
            input.replace(splitCharacter, "")
        }
    }

    /**
     * 每隔两个字符插入一个分隔符
     */
    fun insertSpace(input: String?, splitCharacter: String = " "): String {
        return if (input.isNullOrEmpty()) {
            input ?: ""
        } else {
            // Adds the separator after every pair, then the trailing one is cut: "A1B2" becomes
            // "A1 B2 " and then "A1 B2". An odd last character stays: "A1B2C" becomes "A1 B2 C".
            input.replace(Regex("(.{2})"), "$1$splitCharacter")
                .removeSuffix(splitCharacter)
        }
    }

    /**
     * 字节数组转化为字符串
     */
    fun byteFormatString(payload: ByteArray, littleEndian: Boolean = false): String {
        return insertSpace(ByteUtil.bytesToHexString(payload, littleEndian)).uppercase(
            Locale.getDefault()
        )
    }

    fun shortFormatString(shorts: ShortArray, littleEndian: Boolean = false): String {
        val byteArray = ByteUtil.shortArrayToByteArray(shorts, littleEndian)
        return insertSpace(ByteUtil.bytesToHexString(byteArray, littleEndian)).uppercase(
            Locale.getDefault()
        )
    }
}
