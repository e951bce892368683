// Stand-in for the earbud's side of the flash log dump protocol that DumpProtocolInquireAndAnalyze
// builds and parses; the earbud is a device and is not rebuilt. Frames are 0x70 '3' '!' + payload
// + 'U'. It serves the log bytes that the test gives it for each ear.
package org.beldetec.android.stubs

import java.util.zip.CRC32

class DumpEarbudProtocol(
    private val leftLog: ByteArray,
    private val rightLog: ByteArray,
    /** The ear that answers first: true for the left one. */
    startLeft: Boolean = true,
    private val twsConnected: Boolean = true,
) : EarbudProtocol {

    @Volatile private var answeringLeft = startLeft

    /** The offset of one segment to leave out of the next run that holds it. */
    @Volatile var leaveOutOnce: Long? = null

    /** A role switch that is acknowledged but does not take place. */
    @Volatile var roleSwitchFails = false

    /** A role switch that is refused: its reply carries this failure status and nothing changes. */
    @Volatile var roleSwitchRefusedWith: Byte = 0

    override fun answer(request: ByteArray): List<ByteArray> = split(request).flatMap { frame ->
        when (frame[3].toInt()) {
            0x01 -> listOf(information())
            0x02 -> segments(uInt(frame, 6), uInt(frame, 10))
            0x03 -> listOf(wrap(0x83, byteArrayOf(1, 0, 0)))
            0x04 -> {
                if (!roleSwitchFails && roleSwitchRefusedWith == 0.toByte()) answeringLeft = !answeringLeft
                listOf(wrap(0x84, byteArrayOf(1, 0, roleSwitchRefusedWith)))
            }
            // the four zero bytes sent while segments stream in
            else -> emptyList()
        }
    }

    private val log get() = if (answeringLeft) leftLog else rightLog

    private fun information(): ByteArray {
        val ear: Byte = if (answeringLeft) 1 else 0
        val tws: Byte = if (twsConnected) 1 else 0
        return wrap(0x81, byteArrayOf(11, 0, 0, ear, tws, 1, 0, 0, 0) + le4(log.size.toLong()))
    }

    /** A run of segments of at most 512 bytes; an empty range is one empty segment. */
    private fun segments(offset: Long, length: Long): List<ByteArray> {
        val end = minOf(offset + length, log.size.toLong())
        val starts = (offset until maxOf(end, offset + 1) step 512L).toList()
        return starts.mapNotNull { start ->
            if (start == leaveOutOnce) {
                leaveOutOnce = null
                return@mapNotNull null
            }
            val data = log.copyOfRange(start.toInt(), minOf(start + 512, end).toInt())
            val crc = CRC32().apply { update(data) }.value
            val finished: Byte = if (start == starts.last()) 1 else 0
            val size = 14 + data.size
            wrap(0x82, byteArrayOf(size.toByte(), (size shr 8).toByte(), 0, finished) + le4(start) + le4(data.size.toLong()) + le4(crc) + data)
        }
    }

    private fun split(chunk: ByteArray): List<ByteArray> {
        val starts = chunk.indices.filter { chunk.size - it > 3 && chunk[it] == 0x70.toByte() && chunk[it + 1] == '3'.code.toByte() && chunk[it + 2] == '!'.code.toByte() }
        return starts.mapIndexed { i, start -> chunk.copyOfRange(start, starts.getOrElse(i + 1) { chunk.size }) }
    }

    private fun wrap(opCode: Int, params: ByteArray) =
        byteArrayOf(0x70, '3'.code.toByte(), '!'.code.toByte(), opCode.toByte()) + params + 'U'.code.toByte()

    private fun le4(value: Long) = ByteArray(4) { (value shr (8 * it)).toByte() }

    private fun uInt(frame: ByteArray, at: Int) = (0..3).fold(0L) { acc, i -> acc or ((frame[at + i].toLong() and 0xFF) shl (8 * i)) }
}
