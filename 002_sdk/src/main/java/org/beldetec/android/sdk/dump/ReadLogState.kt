/*
 * Reads one earbud's flash log, which arrives as 512-byte segments stored by their (offset,
 * length) key. Once the reply with the end flag arrives, it checks that every segment is present.
 * If so, it writes the log to the file in offset order and moves on to ReadFinishState. If not, it
 * builds a request for each gap and hands them to ReReadLogState. An instance built with an
 * existing map is a re-entry and only rechecks completeness.
 */
package org.beldetec.android.sdk.dump

import org.beldetec.android.core.utils.ByteUtil
import org.beldetec.android.core.utils.ReadFileUtils
import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.core.utils.WuQiLog
import org.beldetec.android.sdk.context.DumpContext
import org.beldetec.android.sdk.protocol.ProtocolInquireAndAnalyze

/**
 * 读取Flash中的Log，按512字节分段接收
 *
 */
class ReadLogState(var logLength: ByteArray, private var offsetAndLengthToData: MutableMap<Pair<Long, Long>, ByteArray>? = null) :
    DumpLogState() {
    /**
     * Total log size in bytes, decoded from the four-byte logLength.
     */
    private val logLengthLong = ByteUtil.longFrom4Bytes(logLength, 0, true)
    private val singleLogLength = 0x200L
    /**
     * This is the segment count, not a byte count. For example, 1300 bytes gives 3 segments and
     * 1024 bytes gives 2.
     */
    private val maxCount = ((logLengthLong + singleLogLength - 1) / singleLogLength).toInt()
    private var logIndex = 0

    /**
     * True only when this instance sent the full read itself, so the time and rate report is
     * skipped on a re-entry.
     */
    private var isOneSuccess = false
    /**
     * Maps each missing (offset, length) to a ready-made request frame for ReReadLogState.
     */
    private val unReceivedDataMap = mutableMapOf<Pair<Long, Long>, ByteArray>()

    override fun initMethod(dumpContext: DumpContext) {
        super.initMethod(dumpContext)
        handlerProgress()
        // A null map means a first entry, so the whole log is requested from offset zero.
        if (offsetAndLengthToData == null) {
            isOneSuccess = true
            offsetAndLengthToData = hashMapOf()
            sendData(context.attachFlashLog(byteArrayOf(0, 0, 0, 0), logLength))

            // While segments stream in, four zero bytes are sent every 5 seconds. The runnable
            // reschedules itself until an end reply or a cancel removes it.
            invalidRunnable = Runnable {
                sendData(byteArrayOf(0, 0, 0, 0))
                WuQiLog.logI(TAG, "无用数据")
                sendInvalidHandler.postDelayed(invalidRunnable!!, 5 * 1000L)
            }
            sendInvalidHandler.postDelayed(invalidRunnable!!, 5 * 1000L)
        } else if (checkCompleteness()) {
            WuQiLog.logI(TAG, "重入校验完整")
            nextState()
        }


    }

    override fun nextState() {
        super.nextState()
        // Marks the side that was being read. For example, [0, -1] becomes [1, -1], and [1, 0]
        // becomes [1, 1].
        if (finishReadStates[0] == 0 && finishReadStates[1] != 0) {
            finishReadStates[0] = 1
            WuQiLog.writeLogE(TAG, "左耳Log保存完成", key = WuQiFileUtils.DUMP_PROGRESS_KEY)
        } else if (finishReadStates[0] != 0 && finishReadStates[1] == 0) {
            finishReadStates[1] = 1
            WuQiLog.writeLogE(TAG, "右耳Log保存完成", key = WuQiFileUtils.DUMP_PROGRESS_KEY)
        }
        context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_PROGRESS,"Read data into memory finish..")
        if (isOneSuccess) {
            // Elapsed seconds since the step began. For example, 1,048,576 bytes in 4 s reports a
            // rate of 262,144 bytes per second.
            val diff = (System.currentTimeMillis() - thisStepStartTime) / 1000F
            context.dumpUIListener?.updateUI(
                DumpDefine.MESSAGE_DUMP_PROGRESS,
                "time:${diff}s\nsize:${ReadFileUtils.getReadableFileSize(logLengthLong)}\nrate:${
                    ReadFileUtils.getReadableFileSize(
                        (logLengthLong / diff).toLong()
                    )
                }/s"
            )
        }

        context.dumpLogState = ReadFinishState()
        context.dumpLogState!!.initMethod(context)
    }

    override fun handlerProgress() {
        context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_PROGRESS, "Reading Flash Log...")
    }

    override fun receiveDeblockingResponse(response: ByteArray) {
        super.receiveDeblockingResponse(response)
        if (dumpStatus == DUMP_CANCEL) {
            invalidRunnable?.let { sendInvalidHandler.removeCallbacks(it) }
            return
        }
        // The percentage is taken before logIndex increments, so the first reply shows 0. logIndex
        // counts every reply, ignored ones included.
        val percent = ByteUtil.to2Float((logIndex * 100), maxCount)
        context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_PROGRESS_DIALOG, "Read data into memory\n$percent%")

        logIndex++
        val result = context.analysisFlashLog(response)
        if (result[0] == ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS) {
            // The payload result[7] is keyed by offset result[4] and length result[5]. A repeated
            // segment overwrites its entry, so the size count is unchanged.
            offsetAndLengthToData!![Pair(result[4] as Long, result[5] as Long)] = (result[7] as ByteArray)
            // result[3] equal to 1 ends the stream, and only then is completeness checked.
            if (result[3] == 1) {
                WuQiLog.logI(TAG, "$logLengthLong $logIndex $maxCount")
                invalidRunnable?.let { sendInvalidHandler.removeCallbacks(it) }
                if (checkCompleteness()) {
                    WuQiLog.logI(TAG,"校验完整")
                    nextState()
                } else {
                    context.dumpLogState = ReReadLogState(logLength,offsetAndLengthToData!!, unReceivedDataMap)
                    context.dumpLogState!!.initMethod(context)
                }
            }
        } else if (result[0] != ProtocolInquireAndAnalyze.MSG_IGNORE_THIS) {//命令异常
            context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_ERROR,TAG + " 命令异常")
        }
    }


    private fun checkCompleteness(): Boolean {
        WuQiLog.logI(TAG, "-----logLengthInt-----$logLengthLong ----$maxCount")
        // Only the count of stored segments is compared with maxCount.
        if (offsetAndLengthToData!!.size == maxCount) {
            perWriteDumpLog(logLengthLong)
            context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_PROGRESS_DIALOG_DISMISS,"Finish Write Data to File")
            return true
        } else {
            for (index in 0 until maxCount) {
                // Every segment is 512 bytes except the last, which runs to the log's end. For 1300
                // bytes the last is 276, for 1024 it is 512.
                val dataLen = if (index != maxCount - 1) singleLogLength else (logLengthLong - index * singleLogLength)
                val pair = Pair(index * singleLogLength, dataLen)
                // Each expected key is rebuilt from its index. For 1300 bytes, index 2 expects
                // (1024, 276).
                if (!offsetAndLengthToData!!.containsKey(pair)) {
                    WuQiLog.writeLogE(TAG, "添加到重新获取Map中--- ${index * singleLogLength}", key = WuQiFileUtils.DUMP_PROGRESS_KEY)
                    unReceivedDataMap[pair] = context.attachFlashLog(
                        ByteUtil.longTo4Bytes(index * singleLogLength, true),
                        ByteUtil.longTo4Bytes(dataLen, true)
                    )
                }
            }
        }
        return false
    }


    //按偏移顺序依次写入文件
    private fun perWriteDumpLog(logLengthLong: Long) {
        var currentOffset = 0L
        WuQiLog.writeLogE(TAG, "写入文件中", key = WuQiFileUtils.DUMP_PROGRESS_KEY)
        // The map's order isn't relied on. Each pass appends the entry whose offset equals
        // currentOffset, then advances by its length. For 1300 bytes the offset goes 0, 512, 1024,
        // 1300.
        while (currentOffset != logLengthLong) {
            for (f in offsetAndLengthToData!!.entries) {
                if (currentOffset == f.key.first) {
                    WuQiFileUtils.writeFileFromBytes(f.value, fileKey)
                    currentOffset += f.key.second
                }
            }
        }
    }

}
