/*
 * Gathers recorded frames for a left and a right side. attachStart empties both queues and returns
 * the start command. Each response is then routed by its two type bytes to one queue as formatted
 * frame strings, and attachOpusData hands out both queues.
 */
package org.beldetec.android.sdk.protocol

import kotlin.collections.ArrayDeque

import org.beldetec.android.core.utils.ProtocolUtils

class RecordProtocolInquireAndAnalyze : ProtocolInquireAndAnalyze {
    val TAG = this::class.java.simpleName

    override fun receiveOriginalData(response: ByteArray): Pair<Int, ByteArray?> {
        // A record packet has 8 bytes before its frames (see analysisRecordFrame); shorter ones
        // are ignored.
        if (response.size < 8) return Pair(ProtocolInquireAndAnalyze.MSG_IGNORE_THIS, null)
        // Type 82,3 feeds the right queue and 82,2 the left; other types add nothing.
        val rightPacketType = byteArrayOf(82, 3)
        if (rightPacketType.contentEquals(response.copyOfRange(0, 2))) {
            val list = analysisRecordFrame(response)
            rightDeque.addAll(list)
        }
        val leftPacketType = byteArrayOf(82, 2)
        if (leftPacketType.contentEquals(response.copyOfRange(0, 2))) {
            val list = analysisRecordFrame(response)
            leftDeque.addAll(list)
        }
        return Pair(ProtocolInquireAndAnalyze.MSG_IGNORE_THIS, null)
    }

    /**
     * The queues grow across calls until attachStart clears them. attachOpusData returns these
     * same instances, left first.
     */
    private val rightDeque = ArrayDeque<String>()
    private val leftDeque = ArrayDeque<String>()

    fun attachStart(): ByteArray {
        rightDeque.clear()
        leftDeque.clear()
        return byteArrayOf(82, 1)
    }

    fun attachEnd(): ByteArray {
        return byteArrayOf(82, 0)
    }

    fun attachOpusData(): Array<ArrayDeque<String>> {
        return arrayOf(leftDeque, rightDeque)
    }

    /**
     * Byte 6 holds the frame count, byte 7 is skipped, and frames start at byte 8. The count is a
     * signed Byte, so values above 127 give no frames.
     */
    private fun analysisRecordFrame(response: ByteArray): List<String> {
        // 1、记录状态(2字节)
        val status = response.copyOfRange(2, 4)
        // 2、未使用字段(2字节)
        val unusedField = response.copyOfRange(4, 6)
        // 3、帧数量(1字节)
        val frameCount = response[6]
        // 4、数据包内容
        val data = response.copyOfRange(8, response.size)
        var readIndex = 0
        val list = mutableListOf<String>()
        for (i in 0 until frameCount) {
            // 每帧：1字节长度 + 帧数据
            val currentFrameLength = data[readIndex].toInt() and 0xFF
            val currentFrameData = data.copyOfRange(readIndex + 1, readIndex + 1 + currentFrameLength)
            readIndex += 1 + currentFrameLength
            list.add(ProtocolUtils.byteFormatString(currentFrameData)+'\n')
        }
        return list
    }
}
