/*
 * Checks ReadFileUtils against real files created in a JUnit TemporaryFolder, which removes them
 * after each test. The file helper writes the given bytes to a new file and returns its path,
 * which every reader under test takes as input. The tests cover size formatting, reading plain and
 * hex lines, byte-range reads near and past the end of a file, and whether the printing readers
 * release their file descriptors.
 */
package org.beldetec.android.core.utils

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ReadFileUtilsTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun file(bytes: ByteArray): String = folder.newFile().apply { writeBytes(bytes) }.path

    @Test
    fun readableSizes() {
        assertEquals("0", ReadFileUtils.getReadableFileSize(0))
        // Zero and negative sizes both give "0", with no unit.
        assertEquals("0", ReadFileUtils.getReadableFileSize(-5))
        assertEquals("500 B", ReadFileUtils.getReadableFileSize(500))
        // 1536 / 1024 = 1.5, so one decimal place is kept; 2048 gives "2 KB" with no ".0".
        assertEquals("1.5 KB", ReadFileUtils.getReadableFileSize(1536))
        assertEquals("2 KB", ReadFileUtils.getReadableFileSize(2048))
        assertEquals("3 MB", ReadFileUtils.getReadableFileSize(3L * 1024 * 1024))
    }

    @Test
    fun linesAndHexLines() {
        val text = file("first\r\nsecond\n\n".toByteArray())
        // Both CRLF and LF end a line; "\n\n" gives one empty line, and the final newline adds no
        // extra line.
        assertEquals(listOf("first", "second", ""), ReadFileUtils.readFileByLines(text))
        // An empty file gives an empty list, while a missing file gives null.
        assertEquals(listOf<String>(), ReadFileUtils.readFileByLines(file(ByteArray(0))))
        assertNull(ReadFileUtils.readFileByLines(File(folder.root, "missing").path))

        // The blank line is skipped, lowercase "ff" becomes -1, and "ABC" loses its odd last
        // digit, as in hexStringToBytes.
        val hex = ReadFileUtils.readHexStringFromFileByLinesToByteArray(file("0A 1B\n\nff\nABC\n".toByteArray()))!!
        assertEquals(listOf(listOf<Byte>(0x0A, 0x1B), listOf<Byte>(-1), listOf<Byte>(0xAB.toByte())), hex.map { it.toList() })
    }

    @Test
    fun byteRanges() {
        val path = file(ByteArray(3000) { it.toByte() })
        assertArrayEquals(byteArrayOf(2, 3, 4), ReadFileUtils.readFileByIndexByte(path, 2, 3))
        // The file holds each index truncated to a byte, so a 1500-byte read from offset 1500 must
        // match the same formula.
        assertArrayEquals(ByteArray(1500) { (1500 + it).toByte() }, ReadFileUtils.readFileByIndexByte(path, 1500, 1500))
        // Only two bytes exist from offset 2998, so the result keeps the requested length of 4 and
        // ends in zeros.
        assertArrayEquals(byteArrayOf(2998.toByte(), 2999.toByte(), 0, 0), ReadFileUtils.readFileByIndexByte(path, 2998, 4))
        assertArrayEquals(byteArrayOf(0, 1), ReadFileUtils.readFileByIndexByte(path, 3000, 2))
        // A count of zero gives an empty array, a negative count gives null, and a missing file
        // gives null.
        assertArrayEquals(ByteArray(0), ReadFileUtils.readFileByIndexByte(path, 5, 0))
        assertNull(ReadFileUtils.readFileByIndexByte(path, 0, -1))
        assertNull(ReadFileUtils.readFileByIndexByte(File(folder.root, "missing").path, 0, 4))
    }

    @Test
    fun printingReadersCloseTheirFilesAndSkipAMissingOne() {
        // A missing path must only not throw.
        ReadFileUtils.readFileBySingleByte(File(folder.root, "missing").path)
        val path = file("ab".toByteArray())
        // Counts this process's open descriptors through /proc/self/fd, which exists only on
        // Linux.
        val open = { File("/proc/self/fd").list()!!.size }
        val before = open()
        repeat(20) { ReadFileUtils.readFileByBytes(path) }
        // Twenty reads leaving fewer than ten new descriptors shows that each read closes its
        // stream; the slack allows for descriptors opened elsewhere.
        assertTrue(open() < before + 10)
    }
}
