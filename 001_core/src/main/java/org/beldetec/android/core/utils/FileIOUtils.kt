package org.beldetec.android.core.utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * description:  文件读写
 */
object FileIOUtils {

    /**
     * The string is written as UTF-8.
     */
    fun writeFileFromString(file: File, content: String, append: Boolean): Boolean {
        return writeFileFromBytesByStream(file, content.toByteArray(), append)
    }

    /**
     * Callers make the file first (WuQiFileUtils does, before each write).
     */
    fun writeFileFromBytesByStream(file: File, bytes: ByteArray, append: Boolean): Boolean {
        return try {
            FileOutputStream(file, append).use { it.write(bytes) }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun readFile2String(file: File): String? {
        return try {
            file.readText()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
