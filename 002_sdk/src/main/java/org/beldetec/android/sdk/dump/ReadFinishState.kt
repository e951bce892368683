/*
 * Asks the headset through attachFinish whether its flash log is fully saved, then routes the dump
 * by finishReadStates and isTwsConnect on a successful reply. It either finishes once every earbud
 * it needs has been read, or hands over to RoleSwitchState. readFinish clears the progress values
 * before it reports success.
 */
package org.beldetec.android.sdk.dump

import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.core.utils.WuQiLog
import org.beldetec.android.sdk.context.DumpContext
import org.beldetec.android.sdk.protocol.ProtocolInquireAndAnalyze

/**
 * 查询Flash中保存完整
 *
 */
class ReadFinishState : DumpLogState() {

    override fun initMethod(dumpContext: DumpContext) {
        super.initMethod(dumpContext)
        handlerProgress()
        sendData(context.attachFinish())

    }

    override fun nextState() {
        super.nextState()
        when {
            // The cases are tried in order. For example, [1, -1] with TWS connected takes the role
            // switch and [1, 1] finishes. [0, 0] matches no case, so no state change happens.
            finishReadStates[0] == 1 && finishReadStates[1] == 1 && isTwsConnect -> {
                WuQiLog.writeLogE(TAG, "双耳完成", key = WuQiFileUtils.DUMP_PROGRESS_KEY)
                readFinish()
            }

            (finishReadStates[0] == 1 && finishReadStates[1] != 1
                    || (finishReadStates[0] != 1 && finishReadStates[1] != 0))
                    && isTwsConnect -> {
                WuQiLog.writeLogE(TAG, "进入切换", key = WuQiFileUtils.DUMP_PROGRESS_KEY)
                context.dumpLogState = RoleSwitchState()
                context.dumpLogState!!.initMethod(context)
            }

            (finishReadStates[0] == 1 || finishReadStates[1] == 1) && !isTwsConnect -> {
                WuQiLog.writeLogE(TAG, "TWS 未连接 单耳完成", key = WuQiFileUtils.DUMP_PROGRESS_KEY)
                readFinish()
            }
        }
    }

    private fun readFinish() {
        context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_PROGRESS,"All headset Read Flash Log Finish Sure")
        // -1 is neither the 0 that ReadLogState.nextState looks for nor the 1 that means done, so
        // the next dump doesn't start with a side already marked finished.
        finishReadStates = arrayOf(-1, -1)
        isTwsConnect = false
        DumpLogState.dataLength = 0
        context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_FINISH_SUCCESS)
    }

    override fun handlerProgress() {
        context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_PROGRESS, "All headset Read Flash Log Finish Check?")
    }

    override fun receiveDeblockingResponse(response: ByteArray) {
        super.receiveDeblockingResponse(response)
        // A cancelled dump drops the reply without deciding anything.
        if (dumpStatus == DUMP_CANCEL) return
        val result = context.analysisFinish(response)
        if (result[0] == ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS) {
            nextState()
        } else if (result[0] != ProtocolInquireAndAnalyze.MSG_IGNORE_THIS) {//命令异常
            context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_ERROR,TAG + " 命令异常")
        }
    }
}
