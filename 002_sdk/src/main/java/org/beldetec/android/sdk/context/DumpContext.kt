/*
 * Holds the state for a log dump over a classic Bluetooth link and hands itself to the dump state
 * objects. startDump sets the dump status shared through DumpLogState and starts with an
 * AttachDeviceInformationState. cancelDump forwards to whichever state is current. connect checks
 * the adapter, sets the dump UUID type and connects to bluetoothDeviceFromUI, reporting each
 * outcome to dumpUIListener. The attach and analysis methods delegate to one lazily created
 * protocol object: they build request bytes and parse the replies.
 */
package org.beldetec.android.sdk.context

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import org.beldetec.android.core.base.UUIDDefines
import org.beldetec.android.core.bluetooth.classic.SPPManager
import org.beldetec.android.core.communication.BluetoothMode
import org.beldetec.android.core.communication.ble.BluetoothModeBle
import org.beldetec.android.core.communication.spp.BluetoothModeSpp
import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.core.utils.WuQiLog
import org.beldetec.android.sdk.callback.DumpUIListener
import org.beldetec.android.sdk.dump.AttachDeviceInformationState
import org.beldetec.android.sdk.dump.DumpLogState
import org.beldetec.android.sdk.dump.DumpModeSpp
import org.beldetec.android.sdk.dump.HandleDump
import org.beldetec.android.sdk.protocol.DumpProtocolInquireAndAnalyze

class DumpContext {
    private val communicationMode: BluetoothMode by lazy {
        BluetoothModeSpp()
    }
    /**
     * Must be set before connect(), which force-unwraps it and throws if it is null.
     */
    var bluetoothDeviceFromUI: BluetoothDevice? = null
    /**
     * Built around the same communicationMode object that connect() uses.
     */
    val handleDump: HandleDump by lazy {
        DumpModeSpp(communicationMode)
    }
    private val TAG = DumpContext::class.java.simpleName
    var dumpUIListener: DumpUIListener? = null
    var dumpLogState: DumpLogState? = null
    private val dumpProtocolInquireAndAnalyze: DumpProtocolInquireAndAnalyze by lazy { DumpProtocolInquireAndAnalyze() }
    fun startDump() {
        // The status lives on DumpLogState rather than on this instance, and it is set before the
        // first state runs.
        DumpLogState.dumpStatus = DumpLogState.DUMP_IN_SERVICE
        // Each call creates a new state and replaces any earlier one.
        dumpLogState = AttachDeviceInformationState()
        dumpLogState?.initMethod(this)

    }

    /**
     * Does nothing before startDump, because dumpLogState is still null.
     */
    fun cancelDump() {
        dumpLogState?.cancel()
    }

    /**
     * dump log 的蓝牙连接
     */
    fun connect() {
        WuQiLog.logI(TAG, "dump connect connect connect connect")
        // When Bluetooth is off, the UI asks the user to enable it and no connection is attempted.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled.not()) {
            dumpUIListener?.showOpenBlueToothDevice()
            WuQiLog.writeLogE(TAG, "蓝牙设备关闭，请打开蓝牙设备", key = WuQiFileUtils.DUMP_PROGRESS_KEY)
            return
        }
        dumpUIListener?.startConnect()
        // Set before connecting so that the link uses the dump UUID.
        communicationMode.setUUIDType(UUIDDefines.TYPE_DUMP_WUQI)

        // The lambdas, in order, are an empty one, then success, abnormal disconnection and
        // failure.
        communicationMode.connect(
            bluetoothDeviceFromUI!!,
            {  },
            {
                requestConnectionPriority()
                dumpUIListener?.showConnectSuccess()
                WuQiLog.writeLogE(TAG, "蓝牙连接成功", key = WuQiFileUtils.DUMP_PROGRESS_KEY)

            }, {

                //异常断开蓝牙触发的断开指令
                dumpUIListener?.showDisConnected()
            },
            {
                dumpUIListener?.showConnectFail()
                WuQiLog.writeLogE(TAG, "蓝牙连接失败", key = WuQiFileUtils.DUMP_PROGRESS_KEY)
            })
    }
    /**
     * Drops and reopens the link through the SPPManager singleton instead of through
     * communicationMode.
     */
    fun reConnectSppBluetooth() {
        SPPManager.getInstance().disConnect()
        SPPManager.getInstance().reConnect()
    }
    /**
     * Acts only when the mode is a BluetoothModeBle; for any other mode the as? cast gives null
     * and nothing happens.
     */
    private fun requestConnectionPriority() {
        (communicationMode as? BluetoothModeBle)?.requestConnectionPriority()

    }

    /**
     * These wrappers only forward to the shared protocol object: attach methods return request
     * bytes, and analysis methods turn a reply into an array.
     */
    fun packagingHeaderAndFooterByWuQi(data: ByteArray): ByteArray {
        return dumpProtocolInquireAndAnalyze.packagingHeaderAndFooterByWuQi(data)
    }
    fun deblockingHeaderAndFooterByWuQi(response: ByteArray): ByteArray {
        return dumpProtocolInquireAndAnalyze.deblockingHeaderAndFooterByWuQi(response)
    }


    fun attachDeviceInformation(): ByteArray {
        return dumpProtocolInquireAndAnalyze.attachDeviceInformation()
    }

    fun analysisDeviceInformation(response: ByteArray): Array<Any?> {
        return dumpProtocolInquireAndAnalyze.analysisDeviceInformation(response)
    }

    /**
     * Offset and length are passed as byte arrays that are already encoded, not as numbers.
     */
    fun attachFlashLog(offset: ByteArray, length: ByteArray): ByteArray {
        return dumpProtocolInquireAndAnalyze.attachFlashLog(offset, length)
    }

    fun analysisFlashLog(response: ByteArray): Array<Any?> {
        return dumpProtocolInquireAndAnalyze.analysisFlashLog(response)
    }

    fun attachFinish(): ByteArray {
        return dumpProtocolInquireAndAnalyze.attachFinish()
    }

    fun analysisFinish(response: ByteArray): Array<Any?> {
        return dumpProtocolInquireAndAnalyze.analysisFinish(response)
    }

    fun attachRoleSwitch(): ByteArray {
        return dumpProtocolInquireAndAnalyze.attachRoleSwitch()
    }

    fun analysisRoleSwitch(response: ByteArray): Array<Any?> {
        return dumpProtocolInquireAndAnalyze.analysisRoleSwitch(response)
    }

}
