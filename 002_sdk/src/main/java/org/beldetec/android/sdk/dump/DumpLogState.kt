/*
 * Base class for every dump step, where each subclass is one state of the dump and swaps itself
 * into context.dumpLogState. The companion fields hold state shared by all instances, so status,
 * timing, per-side progress, length and file key carry over from one state to the next until clear
 * resets part of them. initMethod must run first, because it sets the lateinit context and
 * registers this instance with handleDump so that incoming bytes reach it. Incoming data is
 * unwrapped in receiveOriginalData and passed to receiveDeblockingResponse, which subclasses
 * override. Outgoing data is wrapped in sendData and written through handleDump.
 */
package org.beldetec.android.sdk.dump

import android.os.Handler
import android.os.Looper
import org.beldetec.android.core.communication.BluetoothMode
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_DIS_CONNECTED
import org.beldetec.android.core.utils.ProtocolUtils
import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.core.utils.WuQiLog
import org.beldetec.android.sdk.context.DumpContext

/**
 * 功能：Dump日志状态基类
 */
abstract class DumpLogState {
    companion object{
        //升级取消
        const val DUMP_CANCEL = -1
        //升级暂停
        const val DUMP_PAUSE = -2
        //升级未开始
        const val DUMP_IDLE = 0
        //升级正在进行中
        const val DUMP_IN_SERVICE = 1
        /**
         * Once cancel sets DUMP_CANCEL, sendData, nextState and the subclass receive handlers all
         * return early; clear does not reset it, so it stays cancelled until a state such as the
         * attach step assigns it again.
         */
        var dumpStatus = DUMP_IDLE
        //统计时间
        var countRunTime:Long = 0
        //该数组用来确认是否双耳的日志都读完了
        //0 日志读取中
        //1 日志读取完毕
        var finishReadStates:Array<Int> = arrayOf(-1,-1)
        var isTwsConnect = false                                //判断是双耳还是单耳连接
        var dataLength : Long = 0
        var fileKey =  WuQiFileUtils.DUMP_LOG_KEY_LEFT
    }
    /**
     * The runtime class name is used, so log lines show the concrete state rather than this base
     * class.
     */
    protected val TAG = this.javaClass.simpleName
    //dump 上下文对象
    lateinit var context: DumpContext
    //当前步骤开始时间
    var thisStepStartTime:Long = 0
    //处理重复发送
    protected var sendInvalidHandler = Handler(Looper.getMainLooper())
    protected var invalidRunnable: Runnable? = null

    /**
     * 初始化状态方法
     */
    open fun initMethod(dumpContext: DumpContext){
        thisStepStartTime = System.currentTimeMillis()
        context = dumpContext
        // After this call, HandleDump routes reads to this instance; it runs before any subclass
        // sends, so a reply is not delivered to the previous state.
        context.handleDump.initState(this)
    }

    /**
     * 接收命令
     * @param response 接收的原始数据
     */
    fun receiveOriginalData(response: ByteArray){
        val data = context.deblockingHeaderAndFooterByWuQi(response)
        receiveDeblockingResponse(data)
        //下面这部分需要各个升级子类自行实现
        //判断状态
        //解析命令
        //执行下一步
    }

    /**
     * 收到解封装的数据
     * @param response 接收的解封装的数据
     */
    open fun receiveDeblockingResponse(response: ByteArray) {
        WuQiLog.writeLogE(TAG,"接收的数据："+ ProtocolUtils.byteFormatString(response, false), key = WuQiFileUtils.DUMP_PROGRESS_KEY)
    }
    /**
     * 下一阶段
     */
    open fun nextState() {
        // The base version only logs; subclasses call it first and then switch to their next state
        // themselves.
        if (dumpStatus == DUMP_CANCEL) {
            return
        }
        WuQiLog.writeLogE(TAG,"nextState upgradeStatus  下一步", key = WuQiFileUtils.DUMP_PROGRESS_KEY)
        //升级协议的下一阶段
    }

    /**
     * 发送数据
     */
    open fun sendData(data: ByteArray) {
        if (dumpStatus == DUMP_CANCEL) {
            return
        }
        //判断连接状态，如果是已经断开，回调业务层升级取消
        if (BluetoothMode.communicationConnectStatus == WQ_STATUS_DIS_CONNECTED){
            WuQiLog.logI(TAG,"dumpOTAState STATUS_DIS_CONNECTED")
            context.dumpUIListener?.updateUI(DumpDefine.MESSAGE_DUMP_ERROR,"连接断开,升级失败")
            return
        }

        WuQiLog.writeLogE(TAG,"dumpOTAState sendData "+ ProtocolUtils.byteFormatString(data), key = WuQiFileUtils.DUMP_PROGRESS_KEY)
        //封装公共封装
        val packageData: ByteArray = context.packagingHeaderAndFooterByWuQi(data)
        //回调业务层，写数据
       context.handleDump.onWrite(packageData)
    }

    /**
     * 升级取消
     */
    open fun cancel(){
        dumpStatus = DUMP_CANCEL
        if (invalidRunnable != null)
            // Removes any pending resend callback so that it cannot fire after cancellation.
            sendInvalidHandler.removeCallbacks(invalidRunnable!!)
        clear()
        //其他升级子类需要各自实现
        //1.关闭线程资源如果需要
        //2.清除其他变量
    }
    /**
     * 升级进度处理
     */
    abstract fun handlerProgress()

    /**
     * This resets only the per-side flags, the length and the run time; dumpStatus, isTwsConnect
     * and fileKey keep their values.
     */
    fun clear(){
        finishReadStates = arrayOf(-1,-1)
        dataLength = 0
        countRunTime = 0
    }
}
