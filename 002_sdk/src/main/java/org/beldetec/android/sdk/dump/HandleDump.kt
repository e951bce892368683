/*
 * Links a communication mode to the dump states. At construction it installs a read callback on
 * the constructor's mode when that is a CommunicationMode, so assigning the mode property later
 * installs no callback. Subclasses provide initState, which picks the receiving state, and onWrite
 * for sending.
 */
package org.beldetec.android.sdk.dump

import org.beldetec.android.core.communication.CommunicationMode
import org.beldetec.android.core.communication.ICommunicationMode
import org.beldetec.android.core.communication.IReadFromCommunication
import org.beldetec.android.sdk.upgrade.MutualDeviceInfo

/**
 * UPGRADE 通信方式
 */
abstract class HandleDump(mode: ICommunicationMode? = null): IDump {
    /**
     *  通信方式Bean
     */
    var mode : ICommunicationMode? = mode
    /***
     * handle hta upgrade command
     */
    var mutualDeviceInfo: MutualDeviceInfo? = null
    protected var mLogState: DumpLogState? = null
    /**
     * 通信方式的初始化
     */
    init {
        (mode as? CommunicationMode)?.readFromCommunication = object : IReadFromCommunication {
            override fun read(response: ByteArray) {
                // Before any dump state is registered, bytes go to mutualDeviceInfo, or are
                // dropped when it is null; afterwards every read goes to the current state.
                if(mLogState == null){
                    mutualDeviceInfo?.receiveOriginalData(response)
                }else{
                    mLogState!!.receiveOriginalData(response)
                }
            }
        }
    }

    /**
     * 初始化状态
     */
    abstract override fun initState(logState: DumpLogState)

    /**
     * 发送数据
     */
    abstract fun onWrite(data: ByteArray)
}
