// Stand-in for the earbud's side of the audio record protocol that RecordProtocolInquireAndAnalyze
// parses; the earbud is a device and is not rebuilt. After the start command (82 01) it sends the
// recorded frames that the test gives it, left ear as 82 02 and right ear as 82 03 packets; after
// the end command (82 00) it sends nothing more.
package org.beldetec.android.stubs

class RecordEarbudProtocol(
    private val leftFrames: List<ByteArray>,
    private val rightFrames: List<ByteArray>,
) : EarbudProtocol {

    override fun answer(request: ByteArray): List<ByteArray> {
        if (!request.contentEquals(byteArrayOf(82, 1))) return emptyList()
        val left = leftFrames.chunked(FRAMES_PER_PACKET).map { packet(2, it) }
        val right = rightFrames.chunked(FRAMES_PER_PACKET).map { packet(3, it) }
        return (0 until maxOf(left.size, right.size)).flatMap { listOfNotNull(left.getOrNull(it), right.getOrNull(it)) }
    }

    /** Type, 2 status bytes, 2 unused, the frame count, one more byte, then length + bytes per frame. */
    private fun packet(ear: Int, frames: List<ByteArray>) =
        frames.fold(byteArrayOf(82, ear.toByte(), 0, 0, 0, 0, frames.size.toByte(), 0)) { packet, frame ->
            packet + frame.size.toByte() + frame
        }

    private companion object {
        const val FRAMES_PER_PACKET = 3
    }
}
