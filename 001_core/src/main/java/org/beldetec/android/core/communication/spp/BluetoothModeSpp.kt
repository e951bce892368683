/*
 * Adapts the BluetoothMode contract to classic Bluetooth SPP by forwarding each operation to the
 * SPPManager singleton. Before sending, write makes sure SPPManager delivers incoming bytes to
 * this class's callback, which passes non-empty arrays on to readFromCommunication. Connection
 * events from SPPManager set the inherited communicationConnectStatus before the caller's matching
 * lambda runs. The UUID setters choose which SPP service SPPManager uses.
 */
package org.beldetec.android.core.communication.spp

import android.bluetooth.BluetoothDevice
import org.beldetec.android.core.base.UUIDDefines
import org.beldetec.android.core.base.UUIDValue
import org.beldetec.android.core.bluetooth.callback.ConnectCallback
import org.beldetec.android.core.bluetooth.classic.SPPManager
import org.beldetec.android.core.communication.BluetoothMode
import org.beldetec.android.core.communication.CommunicationMode
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_CONNECTED
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_CONNECTING
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_CONNECT_FAIL
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_DIS_CONNECTED
import org.beldetec.android.core.communication.state.ConnectStatusDefine.WQ_STATUS_START_CONNECT
import org.beldetec.android.core.utils.WuQiLog

class BluetoothModeSpp : BluetoothMode() {
    /**
     * Held in a field so that write can compare this same instance and install it. Empty arrays
     * are dropped, so readFromCommunication never sees a zero-length read.
     */
    private val acceptCallBack: SPPManager.AcceptCallBack = object : SPPManager.AcceptCallBack {
        override fun onAccept(data: ByteArray) {
            if (data.isEmpty()) {
                return
            }
            readFromCommunication?.read(data)
        }
    }

    override fun write(data: ByteArray) {
        // Incoming data reaches this class only after this has run. In this class it runs only
        // from write, so data that arrives before the first write goes to whatever callback
        // SPPManager already holds.
        indicateAll()
        SPPManager.getInstance().write(data)
        // Blocks the calling thread for 3 ms after the write returns, then reports success through
        // the shared CommunicationMode.result.
        Thread.sleep(3)
        CommunicationMode.result?.onWriteSuccess()
    }

    private fun indicateAll() {
        if(SPPManager.getInstance().acceptCallBack != acceptCallBack) {
            SPPManager.getInstance().acceptCallBack = acceptCallBack
        }
    }

    override fun connect(
        remote: BluetoothDevice,
        startConnect: () -> Unit,
        connectSuccess: () -> Unit,
        disConnected: () -> Unit,
        connectedFail: () -> Unit
    ) {
        SPPManager.getInstance().connectDevice(remote, object : ConnectCallback {
            override fun onStartConnect() {
                communicationConnectStatus = WQ_STATUS_START_CONNECT
                startConnect()
            }

            override fun onConnectSuccess(device: BluetoothDevice) {
                communicationConnectStatus = WQ_STATUS_CONNECTED
                connectSuccess()
            }

            // Only the status changes here; no caller lambda matches this event.
            override fun onConnecting(device: BluetoothDevice) {
                communicationConnectStatus = WQ_STATUS_CONNECTING
            }

            override fun onConnectFail(device: BluetoothDevice) {
                // Fail and disconnect events are filtered by address, so events about another
                // device change neither the status nor the lambdas. Start, connecting and success
                // events are not filtered.
                if(device.address == remote.address) {
                    communicationConnectStatus = WQ_STATUS_CONNECT_FAIL
                    connectedFail()
                }
            }

            override fun onDisConnected(device: BluetoothDevice) {
                if(device.address == remote.address) {
                    communicationConnectStatus = WQ_STATUS_DIS_CONNECTED
                    disConnected()
                }
            }
        })
    }

    override fun disConnect(remote: BluetoothDevice?) {
        // The remote argument is ignored; only SPPManager's own disConnect is called.
        SPPManager.getInstance().disConnect()
    }

    override fun reConnect() {
        SPPManager.getInstance().reConnect()
    }

    override fun setUUIDType(type: Int) {
        // Each case passes the same UUID as both arguments. TYPE_OTA_WUQI and TYPE_OTA_2093 both
        // select SPP_OTA_UUID, and a type that matches no case leaves SPPManager's UUIDs
        // unchanged.
        when(type) {
            UUIDDefines.TYPE_OTA_WUQI -> {
                SPPManager.getInstance().setUUID(UUIDValue.SPP_OTA_UUID, UUIDValue.SPP_OTA_UUID)
            }
            UUIDDefines.TYPE_CLI_WUQI -> {
                SPPManager.getInstance().setUUID(UUIDValue.SPP_CLI_UUID, UUIDValue.SPP_CLI_UUID)
            }
            UUIDDefines.TYPE_DUMP_WUQI -> {
                SPPManager.getInstance().setUUID(UUIDValue.SPP_DUMP_UUID, UUIDValue.SPP_DUMP_UUID)
            }
            UUIDDefines.TYPE_OTA_2093 -> {
                SPPManager.getInstance().setUUID(UUIDValue.SPP_OTA_UUID, UUIDValue.SPP_OTA_UUID)
            }
            UUIDDefines.TYPE_CLI_2093 -> {
                SPPManager.getInstance().setUUID(UUIDValue.SPP_CLI_UUID_2093, UUIDValue.SPP_CLI_UUID_2093)
            }
            UUIDDefines.TYPE_RECORD -> {
                SPPManager.getInstance().setUUID(UUIDValue.SPP_RECORD, UUIDValue.SPP_RECORD)
            }
        }
    }

    override fun setUUIDCustomValue(vararg uuid: String) {
        // Exactly two strings are required, and they are passed in order. Any other count only
        // logs and changes nothing.
        if(uuid.size == 2) {
            SPPManager.getInstance().setUUID(uuid[0], uuid[1])
        } else {
            WuQiLog.writeLogD(TAG, "SPP UUID size is error")
        }
    }
}
