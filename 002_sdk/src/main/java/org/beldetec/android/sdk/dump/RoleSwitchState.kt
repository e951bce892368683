/*
 * Sends the role-switch command. On a successful reply it waits 5 seconds on the main looper and
 * then restarts the flow with AttachDeviceInformationState. Any other non-ignored reply is
 * reported as an error.
 */
package org.beldetec.android.sdk.dump

import android.os.Handler
import android.os.Looper
import org.beldetec.android.core.utils.WuQiLog
import org.beldetec.android.sdk.context.DumpContext
import org.beldetec.android.sdk.protocol.ProtocolInquireAndAnalyze

/**
 * 主从耳切换
 *
 */
class RoleSwitchState : DumpLogState() {

    override fun initMethod(dumpContext: DumpContext) {
        super.initMethod(dumpContext)
        sendData(context.attachRoleSwitch())

        handlerProgress()
    }

    override fun handlerProgress() {
        context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_PROGRESS,"Role Switch Start...")
    }

    override fun receiveDeblockingResponse(response: ByteArray) {
        super.receiveDeblockingResponse(response)
        if (dumpStatus == DUMP_CANCEL) return
        val result = context.analysisRoleSwitch(response)
        // result[2] is the execution status: 0 is success, anything else is reported as an error.
        if (result[0] == ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS && result[2] == 0) {
            // This calls the base class nextState, since this class doesn't override it; the real
            // transition happens in the delayed block.
            nextState()
            WuQiLog.logI(TAG, "主从切换进行中")
            Handler(Looper.getMainLooper()).postDelayed({
                context.dumpLogState = AttachDeviceInformationState()
                context.dumpLogState!!.initMethod(context)
            }, 5000)
        } else if (result[0] != ProtocolInquireAndAnalyze.MSG_IGNORE_THIS) {//命令异常
            context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_ERROR,TAG + " 命令异常")
        }

    }
}
