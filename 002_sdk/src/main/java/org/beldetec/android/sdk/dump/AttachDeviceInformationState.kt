/*
 * Runs the attach step of a log dump: it starts the step's timers, marks the dump as in service,
 * sends the attach-device-information request and reports progress. A successful reply whose third
 * field is 0 picks which earbud's log to read from the fourth field and from the shared
 * finishReadStates. It then creates that log file, stores whether both earbuds are connected and
 * the total data length, and hands control to a new ReadLogState.
 */
package org.beldetec.android.sdk.dump

import org.beldetec.android.core.utils.ByteUtil
import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.core.utils.WuQiLog
import org.beldetec.android.sdk.context.DumpContext
import org.beldetec.android.sdk.protocol.ProtocolInquireAndAnalyze

/**
 * 功能：Attach状态
 */
class AttachDeviceInformationState : DumpLogState() {

    override fun initMethod(dumpContext: DumpContext) {
        super.initMethod(dumpContext)
        // countRunTime is shared by all states, so setting it here makes it the start time of the
        // whole dump, not just of this step.
        countRunTime = System.currentTimeMillis()
        thisStepStartTime=countRunTime
        dumpStatus= DUMP_IN_SERVICE
        //attach 连接设备
        sendData(context.attachDeviceInformation())
        //进度显示
        handlerProgress()
    }

    override fun handlerProgress() {
        context.dumpUIListener?.updateUI(
            DumpDefine.MESSAGE_DUMP_PROGRESS,
            "Attach Device Information"
        )
    }

    override fun receiveDeblockingResponse(response: ByteArray) {
        super.receiveDeblockingResponse(response)
        if (dumpStatus == DUMP_CANCEL) {
            return
        }
        var result = context.analysisDeviceInformation(response)
        if (result[0] == ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS) {
            //获取到设备软硬件信息,后续获取哪只耳机的日志
            if (result[2] == 0) {
                nextState()
                // A fourth field of 1 selects the left log (index 0) and 0 selects the right
                // (index 1), unless that side is already marked finished (1); setting the flag to
                // 0 marks it in progress. For example, with finishReadStates [1,-1] and a fourth
                // field of 1, both branches fail and the switch error is reported.
                if (result[3] == 1 && finishReadStates[0] != 1){
                    finishReadStates[0] = 0
                    fileKey = WuQiFileUtils.DUMP_LOG_KEY_LEFT
                }else if (result[3] == 0 && finishReadStates[1] != 1){
                    finishReadStates[1] = 0
                    fileKey = WuQiFileUtils.DUMP_LOG_KEY_RIGHT
                }else{
                    context.dumpUIListener?.updateUI(
                        DumpDefine.MESSAGE_DUMP_ERROR,
                        "$TAG 主从切换不成功"
                    )
                    WuQiLog.writeLogE(TAG,"主从切换不成功",key = WuQiFileUtils.DUMP_PROGRESS_KEY)
                    return
                }
                WuQiFileUtils.createFileByType(fileKey)
                isTwsConnect = result[4] == 1
                WuQiLog.logI(TAG,"isTwsConnect==$isTwsConnect")
                // The last element of the result is a byte array holding the length; it is decoded
                // into dataLength here and also passed unchanged to ReadLogState.
                dataLength = ByteUtil.longFrom4Bytes(result.last() as ByteArray,0,true)
                context.dumpLogState= ReadLogState(result.last() as ByteArray)
                context.dumpLogState!!.initMethod(context)
            }
        }else if (result[0] != ProtocolInquireAndAnalyze.MSG_IGNORE_THIS){
            context.dumpUIListener?.updateUI(
                DumpDefine.MESSAGE_DUMP_ERROR,
                "$TAG 命令异常"
            )
        }
    }
}
