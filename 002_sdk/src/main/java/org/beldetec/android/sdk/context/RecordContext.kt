/*
 * Runs a recording session over a classic Bluetooth serial link. connect() opens the link to the
 * device picked by the UI. startRecord() and endRecord() send the protocol's start and end
 * commands through the lazily built record handler. receiveOriginalData() passes incoming bytes to
 * the same protocol object that endRecord later reads the collected frames from. Each send first
 * checks the shared connection status and reports an error to the listener instead of writing when
 * disconnected.
 */
package org.beldetec.android.sdk.context

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import org.beldetec.android.core.base.UUIDDefines
import org.beldetec.android.core.bluetooth.classic.SPPManager
import org.beldetec.android.core.communication.BluetoothMode
import org.beldetec.android.core.communication.ble.BluetoothModeBle
import org.beldetec.android.core.communication.spp.BluetoothModeSpp
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_DIS_CONNECTED
import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.core.utils.WuQiFileUtils.prefixTime
import org.beldetec.android.core.utils.WuQiLog
import org.beldetec.android.sdk.callback.RecordUIListener
import org.beldetec.android.sdk.protocol.RecordProtocolInquireAndAnalyze
import org.beldetec.android.sdk.record.HandleRecord
import org.beldetec.android.sdk.record.RecordDefine
import org.beldetec.android.sdk.record.RecordModeSpp

class RecordContext {
    /**
     * Built on first use and shared by handleRecord and connect, so writes and the connection act
     * on the same link.
     */
    private val communicationMode: BluetoothMode by lazy {
        BluetoothModeSpp()
    }
    /**
     * Must be set before connect(), which dereferences it with !!.
     */
    var bluetoothDeviceFromUI: BluetoothDevice? = null

    /**
     * The handler gets both the shared communication mode and this context; sendData writes every
     * command through it.
     */
    private val handleRecord: HandleRecord by lazy {
        RecordModeSpp(communicationMode, this)
    }
    private val TAG = RecordContext::class.java.simpleName
    var recordUIListener: RecordUIListener? = null


    /**
     * One instance both builds commands and gathers received frames, so endRecord reads what
     * receiveOriginalData collected.
     */
    private val recordProtocolInquireAndAnalyze: RecordProtocolInquireAndAnalyze by lazy {
        RecordProtocolInquireAndAnalyze()
    }

    fun startRecord() {
        sendData(attachStart())
    }

    private fun handleOpusString(stringArrayDeque: ArrayDeque<String>): String {
        var opusString = ""
        // Frames are joined in queue order with no separator; an empty queue yields an empty
        // string.
        for (frame in stringArrayDeque) {
            opusString += frame
        }
        return opusString
    }

    private fun storageOpusFile(opusString: String, fileName: String): Boolean {
        //此处作为子线程使用，不能主线程调用
        val result = runBlocking(CoroutineName("storage")) {
            // The name gets a time prefix; if the file cannot be created the block yields false
            // and nothing is written.
            val file = WuQiFileUtils.createFileByName(fileName.prefixTime, "Record Log", false)
                ?: return@runBlocking false
            val storageResult = async(CoroutineName("storage_async")) {
                WuQiFileUtils.writeFileFromString(opusString, file.name)
            }
            storageResult.await()
        }
        println("$fileName storage result=$result")
        return result
    }

    /**
     * Stores the left and right recordings, each in a file of its own, and reports 300000 when
     * both are stored, 400000 when one is not. Nothing is stored when the end command could not
     * be sent.
     */
    fun endRecord(): Array<ArrayDeque<String>> {
        // The send result is kept because it later decides whether anything is stored.
        val sent = sendData(attachEnd())
        return runBlocking {
            // The frames are read only after a fixed two-second pause, and the caller's thread is
            // blocked for the whole time.
            delay(2000)
            WuQiLog.logD(TAG, "Start")
            val data = recordProtocolInquireAndAnalyze.attachOpusData()
            WuQiLog.logD(TAG, "END")
            // If the end command was not sent, the frames are still returned but no files are
            // written and nothing more is reported here.
            if (sent) {
                // data[0] is stored as left and data[1] as right; the right file is written even
                // when the left one fails.
                val left = storageOpusFile(handleOpusString(data[0]), "left.ptxt")
                val right = storageOpusFile(handleOpusString(data[1]), "right.ptxt")
                recordUIListener?.updateUI(
                    if (left && right) RecordDefine.MESSAGE_DUMP_FINISH_SUCCESS_AND_STORAGE else RecordDefine.MESSAGE_DUMP_ERROR
                )
            }
            return@runBlocking data
        }
    }


    private fun sendData(data: ByteArray): Boolean {
        // The status is a shared static value. When it reads disconnected, the listener gets
        // MESSAGE_DUMP_ERROR with a text and no write happens.
        if (BluetoothMode.communicationConnectStatus == WQ_STATUS_DIS_CONNECTED) {
            WuQiLog.logI(TAG, "STATUS_DIS_CONNECTED")
            recordUIListener?.updateUI(RecordDefine.MESSAGE_DUMP_ERROR, "连接断开,升级失败")
            return false
        }
        handleRecord.onWrite(data)
        return true
    }

    /**
     * 连接蓝牙设备
     */
    fun connect() {
        WuQiLog.logI(TAG, "dump connect connect connect connect")
        // With the adapter off, the UI is asked to turn it on and no connection is tried.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled) {
            recordUIListener?.showOpenBlueToothDevice()
            return
        }
        recordUIListener?.startConnect()
        // The UUID type is set before connect so the connection uses the record type.
        communicationMode.setUUIDType(UUIDDefines.TYPE_RECORD)
        communicationMode.connect(
            bluetoothDeviceFromUI!!,
            {},
            {
                requestConnectionPriority()
                recordUIListener?.showConnectSuccess()
            },
            {
                recordUIListener?.showDisConnected()
            },
            {
                recordUIListener?.showConnectFail()
            }
        )

    }

    /**
     * Works on the SPPManager singleton directly, not through communicationMode: disconnect first,
     * then reconnect.
     */
    fun reConnectSppBluetooth() {
        SPPManager.getInstance().disConnect()
        SPPManager.getInstance().reConnect()
    }

    @SuppressLint("MissingPermission")
    private fun requestConnectionPriority() {
        (communicationMode as? BluetoothModeBle)?.requestConnectionPriority()
    }

    /**
     * The protocol object's parse result is returned unchanged.
     */
    fun receiveOriginalData(response: ByteArray): Pair<Int, ByteArray?> {
        return recordProtocolInquireAndAnalyze.receiveOriginalData(response)
    }

    private fun attachStart(): ByteArray {
        return recordProtocolInquireAndAnalyze.attachStart()
    }

    private fun attachEnd(): ByteArray {
        return recordProtocolInquireAndAnalyze.attachEnd()
    }

}
