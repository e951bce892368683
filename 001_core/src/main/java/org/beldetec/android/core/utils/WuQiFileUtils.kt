/*
 * Keeps a map from log keys or names to files under a WuQiTool folder in the public Downloads
 * area, creates those files on demand and appends text or bytes to them. initWuQiLog must run
 * first, because every creating path returns nothing while application is null. The write, read,
 * clear and dump-formatting methods reach files only through keyToFileMap, so content for a key
 * that createFileByName, createFileByType or createRSSIFileName never registered is dropped. Text
 * logs pass through the collectData queue, which a flow drains under a lock; RSSI rows are
 * appended straight to their own CSV sheet.
 */
package org.beldetec.android.core.utils

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.flow
import org.beldetec.android.core.R

@SuppressLint("SimpleDateFormat")
object WuQiFileUtils {

    const val UPGRADE_LOG_KEY = "Upgrade Log"
    const val CLI_WHOLE_LOG_KEY = "CLI Whole Log"
    const val CLI_CUSTOM_LOG_KEY = "CLI Log Custom"
    const val READ_DATA_LOG_KEY = "Read Data"
    const val RSSI_LOG_KEY = "Rssi"
    const val DUMP_PROGRESS_KEY = "DUMP_PROGRESS"
    const val DUMP_LOG_KEY_LEFT = "DUMP_LOG_KEY_LEFT"
    const val DUMP_LOG_KEY_RIGHT = "DUMP_LOG_KEY_RIGHT"
    const val RECORD_LOG_KEY_LEFT = "RECORD_LOG_KEY_LEFT"
    const val RECORD_LOG_KEY_RIGHT = "RECORD_LOG_KEY_RIGHT"
    const val RECORD_LOG_DECODE = "RECORD_LOG_DECODE"

    //保存key与file类型的map
    private var keyToFileMap: HashMap<String, File> = hashMapOf()

    /**
     * Pattern for file-name timestamps and the header's Create Time; it holds only digits,
     * underscores and one hyphen, so the result is usable in a file name.
     */
    private const val timeFormat = "yyyy_MM_dd-HH_mm_ss"

    /**
     * Null until initWuQiLog sets it; attachDownloadFile, createRSSIFileName and
     * handleStereoAnalyseFile check it before touching storage.
     */
    var application: Application? = null
    /**
     * Pending key/content pairs, filled by writeLogByFlowWithKey and emptied from the front by
     * handleFlowWriteToFile, so writes keep their queue order.
     */
    internal val collectData = ArrayDeque<Pair<String, Any>>()

    /**
     * Reads the clock on every access and puts the stamp before the receiver with an underscore,
     * so "rssi" becomes "<stamp>_rssi".
     */
    val String.prefixTime: String
        get() = "${TimeUtils.millis2String(System.currentTimeMillis(), SimpleDateFormat(timeFormat))}_$this"

    /**
     * Uses TimeUtils' default pattern rather than timeFormat, wraps the stamp in 【】 and ends the
     * line with a newline.
     */
    val String.contentTime: String
        get() = "【${TimeUtils.millis2String(System.currentTimeMillis())}】$this\n"

    /**
     * Like writeLogByFlowWithKey, for the file that createFileByName keeps under this name; the
     * file is made first when there is none yet.
     */
    fun writeLogByFlowWithName(content: String, fileName: String) {
        // The name doubles as the map key, so only the first call for a name creates the file and
        // writes its header; later calls reuse the registered file.
        createFileByName(fileName, null)
        writeLogByFlowWithKey(content, fileName)
    }

    /**
     * Blocks the caller until the queue is empty. This also writes entries that other calls
     * queued. An entry whose key has no registered file is dropped, as is any value other than
     * String or ByteArray. Callers on several threads take turns, since the queue is not
     * thread-safe.
     */
    @Synchronized
    fun writeLogByFlowWithKey(content: String, key: String) {
        // The entry is queued before the drain, so this call's content is written along with
        // anything still waiting.
        collectData.add(Pair(key, content))

        // The flow emits without suspending, so collection runs on the caller's thread and returns
        // only after every queued entry is handled.
        runBlocking {
            handleFlowWriteToFile().collect { pair ->
                if (pair.second is String) {
                    writeFileFromString(pair.second as String, pair.first)
                } else if (pair.second is ByteArray) {
                    writeFileFromBytes(pair.second as ByteArray, pair.first)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    internal fun handleFlowWriteToFile() = flow {
        while (collectData.isNotEmpty()) {
            collectData.removeFirstOrNull()?.let {
                emit(it)
            }
        }
    }

    /**
     * Must be called before any file is created; the stored Application supplies the content
     * resolver and the external files directory.
     */
    fun initWuQiLog(application: Application) {
        this.application = application
    }

    /**
     * 根据文件名视情况创建文件
     *
     * @param filename 文件名
     * @param header   是否需要写入头部信息
     */
    fun createFileByName(filename: String, folder: String?, header: Boolean = true): File? {
        // The cache is keyed only by filename, so once a name is registered, a different folder
        // argument has no effect.
        if (keyToFileMap[filename] != null) {
            return keyToFileMap[filename]
        }

        // On a null result nothing is registered, so a later call tries to create the file again.
        val file = attachDownloadFile(filename, folder)
        file?.apply {
            keyToFileMap[filename] = this
            if (header) FileIOUtils.writeFileFromString(
                this,
                writeInformationHeaderToFile(),
                true
            )
        }
        return file
    }

    /**
     * Derives folder, suffix and header choice from the key: DUMP_LOG_KEY_LEFT gives "Dump
     * Log/<stamp>_left.bin" with no header, while a key such as UPGRADE_LOG_KEY falls through to
     * folder "Upgrade Log", "<stamp>.txt" and a header.
     */
    fun createFileByType(key: String): File? {
        val folder =
            when (key) {
                RECORD_LOG_KEY_LEFT,
                RECORD_LOG_KEY_RIGHT -> {
                    "Record Log"
                }

                DUMP_LOG_KEY_LEFT, DUMP_LOG_KEY_RIGHT -> {
                    "Dump Log"
                }

                RECORD_LOG_DECODE -> {
                    "Decode Log"
                }

                else -> {
                    key
                }
            }

        val extraKey = when (key) {
            DUMP_LOG_KEY_LEFT -> "_left.bin"
            DUMP_LOG_KEY_RIGHT -> "_right.bin"
            RECORD_LOG_KEY_LEFT -> "_left.ptxt"
            RECORD_LOG_KEY_RIGHT -> "_right.ptxt"
            RECORD_LOG_DECODE -> ".bin"
            else -> ".txt"
        }
        // The name is only the stamp and suffix, so its resolution is one second.
        val fileNameWithExtra =
            "${TimeUtils.millis2String(System.currentTimeMillis(), SimpleDateFormat(timeFormat))}$extraKey"
        val writeHeader = when (key) {
            DUMP_LOG_KEY_LEFT,
            DUMP_LOG_KEY_RIGHT,
            RECORD_LOG_DECODE,
            RECORD_LOG_KEY_LEFT,
            RECORD_LOG_KEY_RIGHT -> {
                false
            }

            else -> {
                true
            }
        }

        // The cache check comes after the name is built, so a registered key keeps its first file
        // and the fresh stamp is discarded.
        if (keyToFileMap[key] != null) {
            return keyToFileMap[key]
        }

        val file = attachDownloadFile(fileNameWithExtra, folder)
        file?.apply {
            keyToFileMap[key] = this
            if (writeHeader) FileIOUtils.writeFileFromString(
                this,
                writeInformationHeaderToFile(),
                true
            )
        }
        // Null when attachDownloadFile failed, since then nothing was put in the map.
        return keyToFileMap[key]
    }

    /**
     * The header text is whatever FileHead's toString makes of the title with "Create Time" placed
     * first.
     */
    fun writeInformationHeaderToFile(title: String = "Log"): String {
        val headProvider = FileHead(title)
        val times = SimpleDateFormat(timeFormat).format(Date())
        headProvider.addFirst("Create Time", times)
        return headProvider.toString()
    }

    /**
     * 在下载文件夹内创建文件
     * @param fileName 包含后缀名和时间戳的文件名
     * @param folder 需要创建的子文件夹名称
     * @return 返回可读写的文件
     */
    fun attachDownloadFile(fileName: String, folder: String? = null): File? {
        if (application == null) {
            WuQiLog.writeLogE("attachDownloadFile", "application is null")
            return null
        }
        // From Android Q on, the file is a MediaStore Downloads row whose relative path is
        // Download/WuQiTool/ plus the optional folder, and the returned URI is turned into a File.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues()
            values.put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                fileName
            )
            folder?.let {
                values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_DOWNLOADS}/WuQiTool/$it/"
                )
            } ?: values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/WuQiTool/"
            )

            val uri: Uri? = application!!.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values
            )
            val file = UriUtils.uri2File(uri)
            // The file is returned only when it exists or could be created at the resolved path.
            if (FileUtils.createOrExistsFile(file))
                return file
            return null
        } else {
            // Before Q, the public root is found by climbing parents:
            // /storage/emulated/0/Android/data/<pkg>/files goes to <pkg>, data, Android, then
            // /storage/emulated/0, the first path without "/Android".
            val externalFilesDir = application!!.getExternalFilesDir(null) ?: return null
            var externalFileRootDir = externalFilesDir
            var absolutePath: String
            // 向上查找直到路径不再包含 /Android
            do {
                externalFileRootDir = externalFileRootDir.parentFile
                absolutePath = externalFileRootDir.absolutePath
            } while (absolutePath.contains("/Android"))

            val path = folder?.let {
                "${externalFileRootDir.absolutePath}/" +
                        "${Environment.DIRECTORY_DOWNLOADS}/" +
                        "WuQiTool/${it}/$fileName"
            } ?: run {
                "${externalFileRootDir.absolutePath}/" +
                        "${Environment.DIRECTORY_DOWNLOADS}/" +
                        "WuQiTool/$fileName"
            }

            if (FileUtils.createOrExistsFile(path)
            ) {
                return FileUtils.getFileByPath(path)
            }
            return null
        }
    }

    /**
     * 创建RSSI采集数据的日志文件
     */
    fun createRSSIFileName() {
        // Unlike createFileByType there is no cache check: each call makes a new
        // "<stamp>_rssi_analyse.csv" in the Rssi folder and replaces the sheet registered under
        // RSSI_LOG_KEY.
        if (application == null) {
            WuQiLog.writeLogE("createRSSIFileName", "application is null")
            return
        }
        val str = TimeUtils.millis2String(System.currentTimeMillis(), SimpleDateFormat(timeFormat))
        val fileName = "${str}_rssi_analyse.csv"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues()
            values.put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                fileName
            )
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/WuQiTool/Rssi/"
            )
            val uri: Uri? = application!!.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values
            )
            val file = UriUtils.uri2File(uri)
            // On this path the file is registered without being created; handleStereoAnalyseFile
            // creates it before writing.
            if (file != null) {
                keyToFileMap[RSSI_LOG_KEY] = file
            }
        } else {
            val externalFilesDir = application!!.getExternalFilesDir(null) ?: return
            var externalFileRootDir = externalFilesDir
            var absolutePath: String
            // 向上查找直到路径不再包含 /Android
            do {
                externalFileRootDir = externalFileRootDir.parentFile
                absolutePath = externalFileRootDir.absolutePath
            } while (absolutePath.contains("/Android"))
            val path = "${externalFileRootDir.absolutePath}/${Environment.DIRECTORY_DOWNLOADS}/WuQiTool/Rssi/$fileName"
            if (FileUtils.createOrExistsFile(path)
            ) {
                val file = FileUtils.getFileByPath(path)
                if (file != null) {
                    keyToFileMap[RSSI_LOG_KEY] = file
                }
            }
        }
    }

    /**
     * Returns the sheet from the latest createRSSIFileName call, or null if none succeeded.
     */
    fun attachRssiFile() = keyToFileMap[RSSI_LOG_KEY]
    /**
     * Appends one CSV row of a timestamp followed by the five values in the given order, adding
     * the title row first when the sheet is empty.
     */
    @SuppressLint("CheckResult")
    fun handleStereoAnalyseFile(
        rssiIsLeftStr: String,
        rssiMasterRlinkRssiAvgItemStr: String,
        rssiMasterPlinkRssiAvgItemStr: String,
        rssiMasterCrcErrRateItemStr: String,
        rssiMasterSeqErrRateItemStr: String
    ) {
        if (application == null) {
            WuQiLog.writeLogE("handleStereoAnalyseFile", "application is null")
            return
        }
        // Rows need the sheet that createRSSIFileName registers; without one nothing is written.
        val rssiAnalyseFile = keyToFileMap[RSSI_LOG_KEY] ?: return
        try {
            //标题栏
            // The sheet may already exist empty (createRSSIFileName or the MediaStore makes it),
            // so the title row goes into any sheet that has no content yet.
            val headContent = if (rssiAnalyseFile.length() == 0L)
                application!!.getString(R.string.string_stereo_rssi_title)
            else null
            // The sheet and its folder are made here when they are not there yet.
            FileUtils.createOrExistsFile(rssiAnalyseFile)
            //集合内容数据用于输出到CSV文件
            FileOutputStream(rssiAnalyseFile, true).use { fileOutputStreamCSV ->
                headContent?.let {
                    // The title row is encoded as GBK while data rows use UTF-8; for ASCII-only
                    // text both give the same bytes.
                    fileOutputStreamCSV.write(
                        it.toByteArray(Charset.forName("GBK"))
                    )  //写一个头部信息
                }
                // The values go in as given, so "true", "-40", "-42", "0.1", "0.0" produce
                // "<stamp>,true,-40,-42,0.1,0.0" plus a newline.
                val contentStr = "${
                    TimeUtils.millis2String(
                        System.currentTimeMillis(),
                        SimpleDateFormat(timeFormat)
                    )
                }," +
                        "$rssiIsLeftStr," +
                        "$rssiMasterRlinkRssiAvgItemStr," +
                        "$rssiMasterPlinkRssiAvgItemStr," +
                        "$rssiMasterCrcErrRateItemStr," +
                        "$rssiMasterSeqErrRateItemStr\n"
                fileOutputStreamCSV.write(contentStr.toByteArray(Charset.forName("UTF-8")))
                fileOutputStreamCSV.flush()
            }
        } catch (e: IOException) {
            // An IOException is printed and swallowed, so that row is lost and the caller is not
            // told.
            e.printStackTrace()
        }
    }

    /**
     * 写入文件
     */
    fun writeFileFromString(content: String, key: String): Boolean {
        // Returns false when the key is unregistered or the file cannot be created; otherwise
        // appends and returns FileIOUtils' result, recreating a file that clear deleted.
        keyToFileMap[key]?.apply {
            if (FileUtils.createOrExistsFile(this)) {
                return FileIOUtils.writeFileFromString(this, content, true)
            }
        }
        return false
    }

    /**
     * Same lookup and append as the string variant, but a failure is not reported to the caller.
     */
    fun writeFileFromBytes(content: ByteArray, key: String) {
        keyToFileMap[key]?.apply {
            if (FileUtils.createOrExistsFile(this)) {
                FileIOUtils.writeFileFromBytesByStream(this, content, true)
            }
        }
    }

    /**
     * 读取文件
     */
    fun readFromFile(key: String): String? {
        // Null both for an unregistered key and for a registered file that no longer exists.
        val file = keyToFileMap[key] ?: return null
        return if (FileUtils.isFileExists(file)) FileIOUtils.readFile2String(file) else null
    }

    /**
     * Deletes the file but keeps the map entry, so the next write recreates a file at the same
     * path.
     */
    fun clear(key: String) {
        FileUtils.delete(keyToFileMap[key])
    }

    /**
     * Rewrites a key's file as an address/length line followed by one line per chunk of length
     * characters, each passed through ProtocolUtils.insertSpace.
     */
    fun handleFileToDumpLogStyle(
        key: String,
        address: String,
        lengthStr: String,
        length: Int
    ) {
        val content = readFromFile(key) ?: return
        val contentSplits = splitStringToList(content, length)
        if (contentSplits == null || contentSplits.isEmpty()) {
            return
        }
        // The content was read into memory above, so deleting here loses nothing before the
        // rewrite; empty content returns earlier and leaves the file untouched.
        clear(key)
        writeFileFromString("address:$address length:$lengthStr \n", key)
        contentSplits.forEach {
            val addSpaceToString = ProtocolUtils.insertSpace(it, " ")
            writeFileFromString("${addSpaceToString}\n", key)
        }
    }

    /**
     * 将一个字符串按照指定长度截取
     * @param str 原字符串
     * @param len 截取的长度
     * @return 字符串截断成长度相同的集合
     */
    private fun splitStringToList(str: String, len: Int): List<String>? {
        // Chunks run from start to num and both advance by len: "abcdefg" with len 3 gives "abc",
        // "def", then "g" once num passes the end; an empty string gives an empty list.
        val listStr: MutableList<String> = ArrayList()
        val strLen = str.length
        var start = 0
        var num = len
        var temp: String? = null
        while (true) {
            // The loop ends once start reaches the string's end, so no empty chunk is added.
            if (start >= strLen) return listStr
            temp = try {
                if (num >= strLen) str.substring(start, strLen) else str.substring(start, num)
            } catch (e: Exception) {
                return listStr
            }
            if (temp == null) {
                return null
            }
            listStr.add(temp)
            start = num
            num += len
        }
    }

}
