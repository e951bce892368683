package org.beldetec.android.core.utils

import java.io.File
import java.io.IOException

/**
 * description:  文件操作
 */
object FileUtils {

    /**
     * Null, empty and whitespace-only strings all count as space.
     */
    fun isSpace(s: String?): Boolean {
        return s.isNullOrBlank()
    }

    fun getFileByPath(filePath: String): File? {
        return if (isSpace(filePath)) null else File(filePath)
    }

    fun createOrExistsFile(filePath: String): Boolean {
        return createOrExistsFile(getFileByPath(filePath))
    }

    /**
     * Creates the file and any missing parent folders; true when a file is there afterwards.
     */
    fun createOrExistsFile(file: File?): Boolean {
        if (file == null) return false
        if (file.exists()) return file.isFile
        val parent = file.parentFile
        if (parent != null && !parent.isDirectory && !parent.mkdirs()) return false
        return try {
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun isFileExists(file: File): Boolean {
        return file.exists()
    }

    fun delete(file: File?): Boolean {
        return file?.delete() ?: false
    }
}
