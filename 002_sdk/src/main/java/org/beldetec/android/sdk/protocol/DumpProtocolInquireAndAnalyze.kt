/*
 * Builds the request messages and decodes the responses of a device dump exchange. Each attach
 * method returns an opcode byte, a two-byte parameter length and any parameters. Its analysis
 * method accepts only a response whose opcode is the request opcode with the high bit set, so 0x01
 * is answered by 0x81. Decoded responses are Any? arrays headed by MSG_CHECK_SUCCESS or
 * MSG_IGNORE_THIS. Two helpers add or strip a three-byte header and a one-byte trailer around a
 * message.
 */
package org.beldetec.android.sdk.protocol

import org.beldetec.android.core.utils.ByteUtil
import org.beldetec.android.core.utils.ProtocolUtils
import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.core.utils.WuQiLog

class DumpProtocolInquireAndAnalyze : ProtocolInquireAndAnalyze {
    /**
     * 打包数据
     */
    fun packagingHeaderAndFooterByWuQi(data: ByteArray): ByteArray {
        return ByteUtil.concatAll(
            byteArrayOf(0x70.toByte(), '3'.toByte(), '!'.toByte()),//数据包头
            data,
            byteArrayOf(0x55.toByte()) //数据包尾
        )
    }

    /**
     * 拆包
     */
    fun deblockingHeaderAndFooterByWuQi(response: ByteArray): ByteArray {
        val head = response.copyOfRange(0, 3)
        if (head.contentEquals(
                byteArrayOf(
                    0x70.toByte(), '3'.toByte(), '!'.toByte()
                )
            )
        ) {
            val tail = response.copyOfRange(
                response.size - 1, response.size
            )
            if (tail.contentEquals(byteArrayOf('U'.toByte()))) {
                return response.copyOfRange(3, response.size - 1)
            }
        }
        return byteArrayOf(0x00, 0x00, 0x00, 0x00)
    }

    /**
     * Always reports code 0, which is none of the MSG_ constants, with no payload, whatever the
     * input.
     */
    override fun receiveOriginalData(response: ByteArray): Pair<Int, ByteArray?> {
        return Pair(0, null)
    }

    /**
     * Device information request: opcode 0x01 and a zero parameter length, three bytes in all.
     */
    fun attachDeviceInformation(): ByteArray {
        val opCode: Byte = 0x01
        val dataLength = byteArrayOf(0x00, 0x00)
        return byteArrayOf(opCode) + dataLength
    }

    fun analysisDeviceInformation(response: ByteArray): Array<Any?> {
        WuQiLog.writeLogE(
            ProtocolInquireAndAnalyze.TAG,
            "analysisDeviceInformation=${ProtocolUtils.byteFormatString(response)}",
            false,
            WuQiFileUtils.DUMP_PROGRESS_KEY
        )
        // 1、操作码(1字节)
        val opCode = response.copyOfRange(0, 1)
        // Any other first byte means this is not the reply, and only MSG_IGNORE_THIS is returned.
        if (!opCode.contentEquals(byteArrayOf(0x81.toByte()))) {
            return arrayOf(ProtocolInquireAndAnalyze.MSG_IGNORE_THIS)
        }
        // 2、参数长度(2字节)
        val dataLength = response.copyOfRange(1, 3)
        // 3、执行状态(1字节)
        val status = response.copyOfRange(3, 4)[0].toInt()
        // 4、左右耳(1字节)
        val leftRight = response.copyOfRange(4, 5)[0].toInt()
        // 5、TWS连接状态(1字节)
        val twsPair = response.copyOfRange(5, 6)[0].toInt()
        // 6、版本号(4字节)
        val version = response.copyOfRange(6, 10)
        // 7、数据长度(4字节)
        val dataLengthResponse = response.copyOfRange(10, 14)
        WuQiLog.writeLogE(
            ProtocolInquireAndAnalyze.TAG,
            "analysisDeviceInformation 数据长度=${
                ByteUtil.longFrom4Bytes(
                    dataLengthResponse, 0, true
                )
            }",
            false,
            WuQiFileUtils.DUMP_PROGRESS_KEY
        )
        // Fields follow in wire order. Status, ear side and TWS state are single signed bytes
        // passed through toInt(), so 0xFF arrives as -1. Version and data length stay as raw
        // four-byte arrays.
        return arrayOf(
            ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS,
            dataLength,
            status,
            leftRight,
            twsPair,
            version,
            dataLengthResponse
        )
    }

    /**
     * The declared parameter length is 8, so offset and length should total eight bytes, which
     * gives an 11-byte message.
     */
    fun attachFlashLog(offset: ByteArray, length: ByteArray): ByteArray {
        val opCode: Byte = 0x02
        val dataLengthParams = byteArrayOf(0x08, 0x00)
        return ByteUtil.concatAll(
            byteArrayOf(opCode), dataLengthParams, offset, length
        )
    }

    /**
     * Layout: opcode 0x82, parameter length, status, completion status, four-byte offset,
     * four-byte length, four-byte CRC, then content from byte 17. The content is empty when the
     * response is exactly 17 bytes.
     */
    fun analysisFlashLog(response: ByteArray): Array<Any?> {
        // 1、操作码(1字节)
        val opCode = response.copyOfRange(0, 1)
        if (!opCode.contentEquals(byteArrayOf(0x82.toByte()))) {
            return arrayOf(ProtocolInquireAndAnalyze.MSG_IGNORE_THIS)
        }
        // 2、参数长度(2字节)
        val dataLength = response.copyOfRange(1, 3)
        // 3、执行状态(1字节)
        val status = response.copyOfRange(3, 4)[0].toInt()
        // 4、完成状态(1字节)
        val writeStatus = response.copyOfRange(4, 5)[0].toInt()
        // 5、本次数据包偏移位置(4字节)
        val currentOffset = response.copyOfRange(5, 9)
        // 6、数据包长度(4字节)
        val packetLength = response.copyOfRange(9, 13)
        // 7、数据包校验值CRC(4字节)
        val packetCRC = response.copyOfRange(13, 17)
        // 8、数据包内容
        val packetData = response.copyOfRange(17, response.size)
        // Offset and length become Long values, while the CRC and content stay raw bytes for the
        // caller to check.
        return arrayOf(
            ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS,
            dataLength,
            status,
            writeStatus,
            ByteUtil.longFrom4Bytes(currentOffset, 0, true),
            ByteUtil.longFrom4Bytes(packetLength, 0, true),
            packetCRC,
            packetData
        )
    }

    fun attachFinish(): ByteArray {
        val opCode: Byte = 0x03
        val dataLength = byteArrayOf(0x00, 0x00)
        return byteArrayOf(opCode) + dataLength
    }

    fun analysisFinish(response: ByteArray): Array<Any?> {
        WuQiLog.writeLogE(
            ProtocolInquireAndAnalyze.TAG,
            "analysisFinish=${ProtocolUtils.byteFormatString(response)}",
            false,
            WuQiFileUtils.DUMP_PROGRESS_KEY
        )
        // 1、操作码(1字节)
        val opCode = response.copyOfRange(0, 1)
        // The 0x83 reply carries only the parameter length and a status byte.
        if (!opCode.contentEquals(byteArrayOf(0x83.toByte()))) {
            return arrayOf(ProtocolInquireAndAnalyze.MSG_IGNORE_THIS)
        }
        // 2、参数长度(2字节)
        val dataLength = response.copyOfRange(1, 3)
        // 3、执行状态(1字节)
        val status = response.copyOfRange(3, 4)[0].toInt()
        return arrayOf(
            ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS,
            dataLength,
            status
        )
    }

    /**
     * Role switch request with opcode 0x04; analysisRoleSwitch expects 0x84 back.
     */
    fun attachRoleSwitch(): ByteArray {
        val opCode: Byte = 0x04
        val dataLength = byteArrayOf(0x00, 0x00)
        return byteArrayOf(opCode) + dataLength
    }

    fun analysisRoleSwitch(response: ByteArray): Array<Any?> {
        WuQiLog.writeLogE(
            ProtocolInquireAndAnalyze.TAG,
            "analysisRoleSwitch=${ProtocolUtils.byteFormatString(response)}",
            false,
            WuQiFileUtils.DUMP_PROGRESS_KEY
        )
        // 1、操作码(1字节)
        val opCode = response.copyOfRange(0, 1)
        if (!opCode.contentEquals(byteArrayOf(0x84.toByte()))) {
            return arrayOf(ProtocolInquireAndAnalyze.MSG_IGNORE_THIS)
        }
        // 2、参数长度(2字节)
        val dataLength = response.copyOfRange(1, 3)
        // 3、执行状态(1字节)
        val status = response.copyOfRange(3, 4)[0].toInt()
        return arrayOf(
            ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS,
            dataLength,
            status
        )
    }
}
