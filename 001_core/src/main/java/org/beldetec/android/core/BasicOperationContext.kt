/*
 * Holds the app's link to one Bluetooth device: a subclass supplies the target with setDevice,
 * then connect hands it to a BluetoothMode, and that mode reports progress through four lambdas,
 * each of which logs and then calls one of the abstract hooks. Reads, writes, custom UUIDs and
 * disconnects are forwarded to the same mode object, which is created on first use.
 */
package org.beldetec.android.core

import android.bluetooth.BluetoothDevice
import org.beldetec.android.core.communication.BluetoothMode
import org.beldetec.android.core.communication.IReadFromCommunication
import org.beldetec.android.core.communication.ble.BluetoothModeBle
import org.beldetec.android.core.communication.spp.BluetoothModeSpp
import org.beldetec.android.core.utils.WuQiLog

/**
 * 描述 App与蓝牙间的通信管理
 */
abstract class BasicOperationContext {

    /**
     * javaClass is resolved at runtime, so the tag is the concrete subclass's name, not this
     * class's name.
     */
    protected val TAG = javaClass.simpleName

    /**
     * Must be set before anything first touches bluetoothMode, because the lazy choice below
     * happens only once.
     */
    var ifModeSpp = true//默认为SPP模式
    /**
     * Created on first access by connect, write, setReadListener, setUUIDCustomValue or
     * disconnectBluetooth, and later changes to ifModeSpp do not replace it.
     */
    protected val bluetoothMode: BluetoothMode by lazy {
        when {
            !ifModeSpp -> BluetoothModeBle()
            else -> BluetoothModeSpp()
        }
    }

    /**
     * 需要连接的设备
     */
    var bluetoothDeviceFromUI: BluetoothDevice? = null

    /**
     * 开始连接蓝牙的方法
     */
    abstract fun startConnectMethod(connectedDevice: BluetoothDevice)

    /**
     * 连接成功的方法
     */
    abstract fun connectSuccessMethod(connectedDevice: BluetoothDevice)

    /**
     * 连接断开的方法
     */
    abstract fun disConnectedMethod()

    /**
     * 连接失败的方法
     */
    abstract fun connectedFailMethod()




    /**
     * 设置需要连接的设备
     */
    fun setDevice(device: BluetoothDevice) {
       this.bluetoothDeviceFromUI = device
    }

    /**
     * 进行蓝牙的连接
     */
    open fun connect() {
        // Each !! throws if setDevice was not called first.
        bluetoothMode.connect(bluetoothDeviceFromUI!!, {
            WuQiLog.writeLogI(TAG, "蓝牙连接开始")
            startConnectMethod(bluetoothDeviceFromUI!!)
        }, {
            WuQiLog.writeLogI(TAG, "蓝牙连接成功")
            connectSuccessMethod(bluetoothDeviceFromUI!!)
        }, {
            WuQiLog.writeLogI(TAG, "蓝牙断开连接")
            disConnectedMethod()
        }, {
            WuQiLog.writeLogI(TAG, "蓝牙连接失败")
            connectedFailMethod()
        })
    }

    /**
     * Calling this also fixes the SPP or BLE choice if the mode has not been created yet.
     */
    fun setUUIDCustomValue(vararg uuid : String){
        bluetoothMode.setUUIDCustomValue(*uuid)
    }

    open fun disconnectBluetooth() {
        bluetoothMode.disConnect()
    }

    /**
     * Does nothing here, so reconnecting happens only when a subclass overrides it.
     */
    open fun reConnectBluetooth() {
    }

    /**
     * 设置接收从蓝牙返回的数据的监听
     */
    fun setReadListener(readFromCommunication: IReadFromCommunication) {
        bluetoothMode.readFromCommunication = readFromCommunication
    }

    fun write(data : ByteArray){
        bluetoothMode.write(data)
    }

}
