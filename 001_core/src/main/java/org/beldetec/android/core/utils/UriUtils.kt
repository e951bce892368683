package org.beldetec.android.core.utils

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * description:  Uri与文件的转换
 */
object UriUtils {

    /**
     * A file: Uri is its path; a content: Uri is the file named by its _data column. Null when
     * neither gives a path.
     */
    fun uri2File(uri: Uri?): File? {
        uri ?: return null
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path?.let { File(it) }
        }
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) {
            return null
        }
        AppUtils.getApp().contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) {
                return it.getString(0)?.let { path -> File(path) }
            }
        }
        return null
    }
}
