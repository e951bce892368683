/*
 * Runs the BLE side of a BluetoothMode. Connect, disconnect and reconnect go through
 * BLEManager.instance, and each connection event sets communicationConnectStatus and calls the
 * matching lambda from the caller. Before the first write goes out, the notify characteristic is
 * subscribed so that incoming data reaches readFromCommunication, and isNotify with notifyMutex
 * keeps that subscription to a single run. The UUID strings are lateinit, so setUUIDType or
 * setUUIDCustomValue must run before any write or subscription. requestMtu turns the MTU callback
 * into a suspending call.
 */
package org.beldetec.android.core.communication.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.beldetec.android.core.base.UUIDDefines
import org.beldetec.android.core.base.UUIDValue
import org.beldetec.android.core.bluetooth.ble.BLEManager
import org.beldetec.android.core.bluetooth.callback.ConnectCallback
import org.beldetec.android.core.bluetooth.callback.MtuChangeCallback
import org.beldetec.android.core.bluetooth.callback.NotifyCallback
import org.beldetec.android.core.bluetooth.callback.WriteCallback
import org.beldetec.android.core.communication.BluetoothMode
import org.beldetec.android.core.communication.CommunicationMode
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_CONNECTED
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_CONNECTING
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_CONNECT_FAIL
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_DIS_CONNECTED
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_START_CONNECT
import org.beldetec.android.core.utils.ProtocolUtils
import org.beldetec.android.core.utils.WuQiLog

class BluetoothModeBle : BluetoothMode() {
    private lateinit var uuidWriteString: String
    private lateinit var uuidServiceString: String
    private lateinit var uuidNotifyString: String
    private lateinit var uuidIndicateString: String
    /**
     * Refilled by addNotifyUuidList just before subscribing and read only by suspendNotifyAll.
     */
    private val notifyUuidList = ArrayList<String>()
    /**
     * Read on the caller's thread but written from coroutines, hence Volatile.
     */
    @Volatile private var isNotify: Boolean = false
    /**
     * Held across the whole subscribe-then-write sequence, so notifyAll also checks isLocked
     * before taking its fast path.
     */
    private val notifyMutex = Mutex()
    /**
     * Set on each successful connection; reConnect needs it non-null.
     */
    private var connectSuccessDevice: BluetoothDevice? = null
    private lateinit var bleConnectCallback: ConnectCallback

    /**
     * 发送数据
     * 如果没有订阅，则先订阅，再发送
     */
    override fun write(data: ByteArray) {
        notifyAll { bleWrite(data) }
    }

    private fun notifyAll(callback: (() -> Unit)) {
        WuQiLog.logI(TAG, "isNotify $isNotify")
        // Writes go straight through only when subscription is done and no queued write holds the
        // mutex; otherwise a direct write could overtake a write that is still queued.
        if (isNotify && !notifyMutex.isLocked) {
            callback()
        } else {
            // The first write returns at once: subscription runs in a coroutine and the data is
            // written only after every notify request has gone out. The flag is then set so later
            // writes go straight through. Writes made meanwhile queue on the mutex in call order
            // (each coroutine takes its place before the call returns) and subscribe only once.
            GlobalScope.launch(start = CoroutineStart.UNDISPATCHED) {
                notifyMutex.withLock {
                    // Checked again under the lock, so callers that queued behind the first one
                    // find it true and skip subscribing.
                    if (!isNotify) {
                        addNotifyUuidList()//添加需要订阅的uuid
                        suspendNotifyAll()
                    }
                    callback()
                    isNotify = true
                }
            }
        }
    }

    private suspend fun suspendNotifyAll() {
        // The loop runs on GlobalScope's default dispatcher, and join makes the caller wait for
        // it. With the single entry that addNotifyUuidList leaves, this is one notify request
        // followed by a 100 ms pause before the write.
        val job = GlobalScope.launch {
            notifyUuidList.forEach { uuid ->
                notify(uuid)
                delay(100L)
            }
        }
        job.join()
        isNotify = true
    }

    private fun notify(uuid: String) {
        WuQiLog.logI(TAG, "发起订阅 notify $uuid ${Thread.currentThread().name}")
        // The request always names uuidServiceString and uuidNotifyString, and the uuid argument
        // only labels log lines. Success and failure are only logged, so the write in notifyAll
        // goes ahead either way.
        BLEManager.instance.notify(uuidServiceString, uuidNotifyString, object : NotifyCallback {
            override fun onNotifySuccess() {
                WuQiLog.logI(TAG, "订阅成功 $uuid")
            }

            override fun onNotifyFailure() {
                WuQiLog.logI(TAG, "订阅失败 $uuid ")
            }

            override fun onCharacteristicChanged(data: ByteArray?) {
                // Null payloads are dropped, and the rest go to readFromCommunication if one is
                // set.
                data?.let {
                    WuQiLog.logI(TAG, "收到数据 ${ProtocolUtils.byteFormatString(data)}")
                    readFromCommunication?.read(it)
                }
            }
        })
    }

    private fun addNotifyUuidList() {
        // Clearing first keeps repeated subscriptions from adding duplicates, so afterwards the
        // list holds exactly the current notify UUID.
        if (notifyUuidList.size != 0) {
            notifyUuidList.clear()
        }
        notifyUuidList.add(uuidNotifyString)
    }

    /**
     * 建立连接
     * @param remote BluetoothDevice
     * @param startConnect Function0<Unit>
     * @param connectSuccess Function0<Unit>
     * @param disConnected Function0<Unit>
     * @param connectedFail Function0<Unit>
     */
    override fun connect(
        remote: BluetoothDevice, startConnect: () -> Unit, connectSuccess: () -> Unit,
        disConnected: () -> Unit,
        connectedFail: () -> Unit
    ) {
        WuQiLog.logI(TAG, "connect")
        // This callback is kept for reConnect.
        bleConnectCallback = object : ConnectCallback {
            override fun onStartConnect() {
                communicationConnectStatus = WQ_STATUS_START_CONNECT
                startConnect()
                WuQiLog.logI(TAG, " onStartConnect $communicationConnectStatus")
            }

            // This is the only event that updates the status without calling back to the caller.
            override fun onConnecting(device: BluetoothDevice) {
                communicationConnectStatus = WQ_STATUS_CONNECTING
            }

            override fun onDisConnected(device: BluetoothDevice) {
                communicationConnectStatus = WQ_STATUS_DIS_CONNECTED
                disConnected()
                WuQiLog.logI(TAG, "onDisConnected $communicationConnectStatus")
            }

            override fun onConnectSuccess(device: BluetoothDevice) {
                // Remembered so that reConnect can reuse the last connected device.
                connectSuccessDevice = device
                communicationConnectStatus = WQ_STATUS_CONNECTED
                connectSuccess()
                WuQiLog.logI(TAG, "onConnectSuccess $communicationConnectStatus")
            }

            override fun onConnectFail(device: BluetoothDevice) {
                communicationConnectStatus = WQ_STATUS_CONNECT_FAIL
                connectedFail()
                WuQiLog.logI(TAG, "onConnectFail $communicationConnectStatus")
            }

        }
        // The result is only logged; outcomes arrive through bleConnectCallback.
        val connect = BLEManager.instance.connect(remote, bleConnectCallback)
        WuQiLog.logE(TAG, "BLEManager.getInstance().connect(remote) $connect")
    }

    /**
     * 断开连接
     * @param remote BluetoothDevice
     */
    override fun disConnect(remote: BluetoothDevice?) {
        // remote is ignored, and BLEManager drops whatever connection it holds.
        BLEManager.instance.disConnect()
    }

    override fun reConnect() {
        // Needs an earlier connect that reached onConnectSuccess; otherwise the !! throws
        // NullPointerException, and if connect was never called, bleConnectCallback is still
        // uninitialized.
        BLEManager.instance.connect(connectSuccessDevice!!, bleConnectCallback)
    }

    override fun setUUIDType(type: Int) {
        // A type outside these four leaves every UUID unchanged, and both CLI types map to the
        // same values.
        when (type) {
            UUIDDefines.TYPE_OTA_WUQI -> {
                uuidWriteString = UUIDValue.BLE_WRITE_REQUEST_WUQI
                uuidNotifyString = UUIDValue.BLE_NOTIFY_RESPONSE_WUQI
                uuidServiceString = UUIDValue.OTA_SERVICE_WUQI
                uuidIndicateString = UUIDValue.BLE_INDICATE_RESPONSE_WUQI
            }
            UUIDDefines.TYPE_CLI_WUQI -> {
                uuidNotifyString = UUIDValue.BLE_CLI_NOTIFY_RESPONSE_WUQI
                uuidServiceString = UUIDValue.CLI_SERVICE
                uuidWriteString = UUIDValue.BLE_CLI_WRITE_REQUEST_WUQI
                uuidIndicateString = UUIDValue.BLE_CLI_INDICATE_RESPONSE_WUQI
            }
            UUIDDefines.TYPE_CLI_2093 -> {
                uuidNotifyString = UUIDValue.BLE_CLI_NOTIFY_RESPONSE_WUQI
                uuidServiceString = UUIDValue.CLI_SERVICE
                uuidWriteString = UUIDValue.BLE_CLI_WRITE_REQUEST_WUQI
                uuidIndicateString = UUIDValue.BLE_CLI_INDICATE_RESPONSE_WUQI
            }
            UUIDDefines.TYPE_OTA_2093 -> {
                uuidServiceString = UUIDValue.OTA_SERVICE_BES
                uuidWriteString = UUIDValue.BLE_WRITE_REQUEST_BES
                uuidNotifyString = UUIDValue.BLE_NOTIFY_RESPONSE_BES
                uuidIndicateString = UUIDValue.BLE_INDICATE_RESPONSE_BES
            }
        }
    }

    override fun setUUIDCustomValue(vararg uuid: String) {
        // The order is service, write, notify, indicate; any other count only logs and keeps the
        // earlier values.
        if (uuid.size == 4) {
            this.uuidServiceString = uuid[0]
            this.uuidWriteString = uuid[1]
            this.uuidNotifyString = uuid[2]
            this.uuidIndicateString = uuid[3]
        } else {
            WuQiLog.writeLogD(TAG, "BLE UUID size is error")
        }
    }

    private fun bleWrite(byteArray: ByteArray) {
        // Outcomes go to the shared CommunicationMode.result rather than to the caller of write.
        BLEManager.instance.write(uuidServiceString, uuidWriteString, byteArray, object : WriteCallback {
            override fun onWriteSuccess(justWrite: ByteArray?) {
                CommunicationMode.result?.onWriteSuccess()
            }

            override fun onWriteFailure() {
                CommunicationMode.result?.onWriteFail()
            }
        })
    }

    /**
     * 协程调用
     */
    suspend fun requestMtu(mtu: Int): Int {
        // Suspends until BLEManager reports an MTU, and returns that value, which can differ from
        // mtu. If onMtuChanged never fires, the caller stays suspended. A second onMtuChanged call
        // would throw, because a continuation resumes only once.
        return suspendCoroutine { continuation ->
            BLEManager.instance.requestMtu(mtu, object : MtuChangeCallback {
                override fun onMtuChanged(newMtu: Int) {
                    continuation.resume(newMtu)
                }
            })
        }
    }

    fun requestConnectionPriority(): Boolean {
        // Asks for CONNECTION_PRIORITY_HIGH and returns BLEManager's Boolean answer unchanged.
        return BLEManager.instance.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
    }
}
