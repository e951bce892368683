/*
 * Runs WuQiFileUtils and WuQiLog under Robolectric; each setUp installs MediaStoreStandIn and then
 * calls initWuQiLog. Files land under Download/WuQiTool on the emulated external storage, in one
 * folder per log key. The tests check each file's folder, its time-stamped name, the header on
 * text logs and the content after it. The time and header regex fragments are reused so that names
 * and contents can be matched even though their time stamps vary.
 */
package org.beldetec.android.core.utils

import android.os.Environment
import java.io.File
import org.beldetec.android.core.R
import org.beldetec.android.stubs.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WuQiFilesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val root get() = File(Environment.getExternalStorageDirectory(), "Download/WuQiTool")
    /**
     * Matches a stamp of year, month, day, then hour, minute and second, joined by underscores,
     * with a dash between the date and the time.
     */
    private val time = "\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d"
    /**
     * Text logs open with this block: a "Log Head" line framed by asterisks, a Create Time line,
     * the framed line again and a blank line.
     */
    private val header = Regex("\\*+ Log Head \\*+\nCreate Time: $time\n\\*+ Log Head \\*+\n\n")

    @Before
    fun setUp() {
        MediaStoreStandIn.install()
        WuQiFileUtils.initWuQiLog(app)
    }

    @Test
    fun logLinesLandAfterTheHeaderWithTheirTimeStamps() {
        val file = WuQiFileUtils.createFileByType(WuQiFileUtils.UPGRADE_LOG_KEY)!!
        // writeLogE is given no key, yet its line lands in the upgrade log just like the keyed
        // writeLogI; isWriteToSdcard = false keeps the third line out of the file.
        WuQiLog.writeLogE("Tag", "hello")
        WuQiLog.writeLogI("Tag", "info", key = WuQiFileUtils.UPGRADE_LOG_KEY)
        WuQiLog.writeLogD("Tag", "not written", isWriteToSdcard = false)

        // Each line starts with a date and time in 【】 brackets, followed by the tag, a space and
        // the message.
        val stamp = "【\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d】"
        assertTrue(file.readText(), Regex("${header.pattern}${stamp}Tag hello\n${stamp}Tag info\n").matches(file.readText()))
    }

    @Test
    fun filesByTypeGoToTheirFoldersUnderTheirNames() {
        val left = WuQiFileUtils.createFileByType(WuQiFileUtils.DUMP_LOG_KEY_LEFT)!!
        val record = WuQiFileUtils.createFileByType(WuQiFileUtils.RECORD_LOG_KEY_RIGHT)!!
        val decode = WuQiFileUtils.createFileByType(WuQiFileUtils.RECORD_LOG_DECODE)!!
        val custom = WuQiFileUtils.createFileByType(WuQiFileUtils.CLI_CUSTOM_LOG_KEY)!!

        assertEquals(File(root, "Dump Log"), left.parentFile)
        assertTrue(left.name, Regex("${time}_left\\.bin").matches(left.name))
        // Dump files get no header, so a new one is empty; record files end in .ptxt and decode
        // files in .bin.
        assertEquals(0L, left.length())
        assertEquals(File(root, "Record Log"), record.parentFile)
        assertTrue(Regex("${time}_right\\.ptxt").matches(record.name))
        assertEquals(File(root, "Decode Log"), decode.parentFile)
        assertTrue(Regex("$time\\.bin").matches(decode.name))
        assertEquals(File(root, "CLI Log Custom"), custom.parentFile)
        assertTrue(Regex("$time\\.txt").matches(custom.name))
        // The custom CLI log holds only the header right after it is created.
        assertTrue(header.matches(custom.readText()))
        // Asking again for the same key returns the same File instance rather than creating a new
        // file.
        assertSame(left, WuQiFileUtils.createFileByType(WuQiFileUtils.DUMP_LOG_KEY_LEFT))
    }

    @Test
    fun bytesAreReadBackAndRewrittenInDumpLogStyle() {
        val key = WuQiFileUtils.DUMP_LOG_KEY_RIGHT
        WuQiFileUtils.createFileByType(key)
        WuQiFileUtils.writeFileFromBytes("A1B2C3D4".toByteArray(), key)
        WuQiFileUtils.writeFileFromString("E5F6", key)
        // Byte and string writes append in call order, and readFromFile returns the whole file as
        // text.
        assertEquals("A1B2C3D4E5F6", WuQiFileUtils.readFromFile(key))

        WuQiFileUtils.handleFileToDumpLogStyle(key, "00:11:22:33:44:55", "6", 4)
        // The rewrite adds a first line with the address and the given length, then splits the
        // content into lines of 4 hex characters with a space between each pair.
        assertEquals("address:00:11:22:33:44:55 length:6 \nA1 B2\nC3 D4\nE5 F6\n", WuQiFileUtils.readFromFile(key))

        WuQiFileUtils.clear(key)
        // After clear, the key reads back as null.
        assertNull(WuQiFileUtils.readFromFile(key))

        WuQiFileUtils.writeLogByFlowWithName("first\n", "notes.txt")
        WuQiFileUtils.writeLogByFlowWithName("second\n", "notes.txt")
        // The named file sits directly under the root; the header is written once, and the second
        // write only appends.
        assertTrue(Regex("${header.pattern}first\nsecond\n").matches(File(root, "notes.txt").readText()))
    }

    @Test
    fun rssiSheetHasOneTitleRowThenARowPerCall() {
        // before there is a sheet, a row goes nowhere
        WuQiFileUtils.handleStereoAnalyseFile("L", "-30", "-31", "0.0", "0.0")
        // Only this call starts a sheet, which is why the row written before it leaves nothing.
        WuQiFileUtils.createRSSIFileName()
        WuQiFileUtils.handleStereoAnalyseFile("L", "-40", "-41", "0.1", "0.2")
        WuQiFileUtils.handleStereoAnalyseFile("R", "-50", "-51", "0.3", "0.4")

        val sheet = WuQiFileUtils.attachRssiFile()!!
        assertEquals(File(root, "Rssi"), sheet.parentFile)
        assertTrue(sheet.name.endsWith("_rssi_analyse.csv"))
        val rows = sheet.readText().lines()
        // The first row is the title string resource without its trailing newline, and it has six
        // columns.
        assertEquals(app.getString(R.string.string_stereo_rssi_title).trimEnd('\n'), rows[0])
        assertEquals(6, rows[0].split(",").size)
        // Each row is a time stamp followed by the five values exactly as they were passed.
        assertTrue(rows[1], Regex("$time,L,-40,-41,0.1,0.2").matches(rows[1]))
        assertTrue(Regex("$time,R,-50,-51,0.3,0.4").matches(rows[2]))
        // The sheet ends with a newline, so lines() leaves a single empty string after the last
        // row.
        assertEquals(listOf(""), rows.drop(3))
    }
}
