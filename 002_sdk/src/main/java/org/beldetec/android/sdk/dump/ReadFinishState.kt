package org.beldetec.android.sdk.dump

import org.beldetec.android.core.utils.WuQiLog
import org.beldetec.android.sdk.context.DumpContext

/**
 * 查询Flash中保存完整
 *
 */
class ReadFinishState : DumpLogState() {

    override fun initMethod(upgradeContext: DumpContext) {
        super.initMethod(upgradeContext)
        handlerProgress()
        sendData(context.attachFinish())

    }

    override fun nextState() {
        super.nextState()
        when {
            // Both ears are marked read and the pair is still connected, so the dump is complete.
            finishReadStates[0] == 1 && finishReadStates[1] == 1 && isTwsConnect -> {
                WuQiLog.writeLogE(TAG, "双耳完成", key = "DUMP_PROGRESS")
                readFinish()
            }

            (finishReadStates[0] == 1 && finishReadStates[1] != 1
                    || (finishReadStates[0] != 1 && finishReadStates[1] != 0))
                    && isTwsConnect -> {
                WuQiLog.writeLogE(TAG, "进入切换", key = "DUMP_PROGRESS")
                context.dumpLogState = RoleSwitchState()
                context.dumpLogState!!.initMethod(context)
            }

            (finishReadStates[0] == 1 || finishReadStates[1] == 1) && !isTwsConnect -> {
                // With the pair not connected only one ear is reachable, so a single finished ear
                // ends the dump.
                WuQiLog.writeLogE(TAG, "TWS 未连接 单耳完成", key = "DUMP_PROGRESS")
                readFinish()
            }
        }
    }

    private fun readFinish() {
        context.dumpUIListener?.updateUI(300016,"All headset Read Flash Log Finish Sure")
        // Reset the shared progress so that the next dump starts with neither ear read.
        finishReadStates = arrayOf(-1, -1)
        isTwsConnect = false
        DumpLogState.dataLength = 0
        context.dumpUIListener?.updateUI(300000)
    }

    override fun handlerProgress() {
        context.dumpUIListener?.updateUI(300016, "All headset Read Flash Log Finish Check?")
    }

    override fun receiveDeblockingResponse(response: ByteArray) {
        super.receiveDeblockingResponse(response)
        if (dumpStatus == -1) return
        val result = context.analysisFinish(response)
        // 101 moves on, 200 is ignored, and any other code is reported as a command error.
        if (result[0] == 101) {
            nextState()
        } else if (result[0] != 200) {//命令异常
            context.dumpUIListener?.updateUI(400000,TAG + " 命令异常")
        }
    }
}
