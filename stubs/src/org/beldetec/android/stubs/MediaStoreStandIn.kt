// Stand-in for the phone's MediaStore provider, which belongs to the host: a ContentProvider that a
// test registers for the "media" authority in place of Robolectric's fake one. An inserted
// Downloads row gets the path external storage + RELATIVE_PATH + DISPLAY_NAME, served as _data,
// and, as on the phone, an empty file is made there. Only what WuQiFileUtils calls is served.
package org.beldetec.android.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

class MediaStoreStandIn : ContentProvider() {

    private val paths = mutableListOf<String>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val folder = File(Environment.getExternalStorageDirectory(), values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val file = File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        folder.mkdirs()
        file.createNewFile()
        paths.add(file.path)
        return ContentUris.withAppendedId(uri, paths.size.toLong())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA))
        paths.getOrNull(ContentUris.parseId(uri).toInt() - 1)?.let { cursor.addRow(arrayOf(it)) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /** Registers the stand-in for the "media" authority of the running test. */
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    }
}
