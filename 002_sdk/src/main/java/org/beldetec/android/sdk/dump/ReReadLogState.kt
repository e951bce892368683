/*
 * Re-requests the log ranges that a read pass missed, then returns to reading. It takes the log
 * length bytes, the data already received and the missing ranges, each keyed by a pair of longs,
 * with the bytes to send as values. A background thread sends one pending request at a time and
 * waits until a successful reply sets isAllowSend again. Each reply's payload is stored under
 * curKey in newReceiveDataMap. Once no requests are left, the new data is merged into the received
 * map and a fresh ReadLogState starts with it.
 */
package org.beldetec.android.sdk.dump

import java.util.HashMap
import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.core.utils.WuQiLog
import org.beldetec.android.sdk.context.DumpContext
import org.beldetec.android.sdk.protocol.ProtocolInquireAndAnalyze

/**
 * 功能：Log重新获取状态
 */
class ReReadLogState(
    private var logLength :ByteArray,
    private var offsetAndLengthToData : MutableMap<Pair<Long,Long>,ByteArray>,
    private var unReceivedDataMap : MutableMap<Pair<Long,Long>,ByteArray>,
) : DumpLogState() {
    private var newReceiveDataMap: MutableMap<Pair<Long,Long>,ByteArray> = HashMap()
    private var waitSentThread: Thread? = null
    // Set by the reply on the read thread and polled by waitSentThread, so it must be volatile.
    @Volatile private var isAllowSend = true
    /**
     * Key of the request sent most recently: it is set by getFirstOrNull on the send thread and
     * read by the reply handler to file the payload.
     */
    lateinit var curKey:Pair<Long,Long>
    override fun initMethod(dumpContext: DumpContext) {
        super.initMethod(dumpContext)
        WuQiLog.writeLogE(TAG,"重新获取缺失命令",key = WuQiFileUtils.DUMP_PROGRESS_KEY)
        //进度显示
        handlerProgress()
        //开始重新获取缺失的命令
        sendUnreceivedData()
    }

    //重新获取读取的命令
    private fun sendUnreceivedData() {
        waitSentThread = object :Thread(){
            override fun run() {
                super.run()
                // The loop spins on isAllowSend until the reply handler sets it again.
                while (!isInterrupted){
                    if (isAllowSend){
                        WuQiLog.writeLogE(TAG,"允许发送下一条",key = WuQiFileUtils.DUMP_PROGRESS_KEY)
                        // Cleared before the request goes out, so that a quick reply can set it again.
                        isAllowSend = false
                        getFirstOrNull(unReceivedDataMap)?.let { sendData(it) }
                        // Example with two missing entries A and B: pass one sends A and removes
                        // it, then the reply sets the flag; pass two does the same for B. Pass
                        // three finds nothing to send and an empty map, so it finishes. With an
                        // empty map at the start, the first pass finishes at once.
                        if (unReceivedDataMap.isEmpty()){
                            WuQiLog.writeLogE(TAG,"重新获取完成",key = WuQiFileUtils.DUMP_PROGRESS_KEY)
                            // putAll replaces any existing entry that has the same key with the
                            // newly read data.
                            offsetAndLengthToData.putAll(newReceiveDataMap)
                            nextState()
                            waitSentThread?.interrupt()
                            break
                        }
                        // The entry is removed right after it is sent, before the reply arrives;
                        // the reply is still stored under curKey.
                        unReceivedDataMap.remove(curKey)
                    }
                }
            }
        }
        waitSentThread?.start()
    }
    //获取map第一个对象并记录其key
    private fun getFirstOrNull(map: Map<Pair<Long, Long>, ByteArray>): ByteArray? {
        // Returns the first entry the map's iterator gives and records its key as a side effect.
        for ((key, value) in map) {
            curKey = key
            return value
        }
        return null
    }

    /**
     * 收到解封装的数据
     * @param response 接收的解封装的数据
     */
    override fun receiveDeblockingResponse(response: ByteArray) {
        super.receiveDeblockingResponse(response)
        if (dumpStatus == DUMP_CANCEL) {
            return
        }
        val result = context.analysisFlashLog(response)
        if (result[0] == ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS) {
            // The eighth result field holds the log payload; setting the flag afterwards lets the
            // thread send the next request.
            newReceiveDataMap[curKey] = result[7] as ByteArray
            isAllowSend = true
        }else if (result[0] != ProtocolInquireAndAnalyze.MSG_IGNORE_THIS){
            context.dumpUIListener?.updateUI(
                DumpDefine.MESSAGE_DUMP_ERROR,
                "$TAG 重新获取命令异常"
            )
        }
    }

    override fun nextState() {
        super.nextState()
        //返回重新获取命令成功信息
        context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_PROGRESS,
            "Get the missing command again finish. Time："+
                    (System.currentTimeMillis() - thisStepStartTime)/1000.0f+'s'

        )
        //重新获取命令成功跳转到读取日志状态
        context.dumpLogState = ReadLogState(logLength,offsetAndLengthToData)
        context.dumpLogState!!.initMethod(context)
    }
    override fun cancel() {
        super.cancel()
        // The base cancel sets DUMP_CANCEL first; the interrupt then ends the send loop at its
        // next check.
        waitSentThread?.interrupt()
    }

    override fun handlerProgress() {
        context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_PROGRESS,"Get the missing command again start...")
    }
}
