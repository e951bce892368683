/*
 * Gives one shared instance that forwards connect, MTU, priority, notify, write, refresh and
 * disconnect calls to a single lazily created BLEController, and scan calls to one BLEScanner.
 * Callers connect by device or by address, then use notify and write once getConnState reads
 * Connected. close releases the GATT client and the connect callback together.
 */
package org.beldetec.android.core.bluetooth.ble

import android.app.Application
import android.bluetooth.BluetoothDevice
import org.beldetec.android.core.bluetooth.BaseManager
import org.beldetec.android.core.bluetooth.BluetoothStatus
import org.beldetec.android.core.bluetooth.callback.BtScanCallback
import org.beldetec.android.core.bluetooth.callback.ConnectCallback
import org.beldetec.android.core.bluetooth.callback.MtuChangeCallback
import org.beldetec.android.core.bluetooth.callback.NotifyCallback
import org.beldetec.android.core.bluetooth.callback.WriteCallback
import org.beldetec.android.core.bluetooth.scanner.BLEScanner
import org.beldetec.android.core.utils.AppUtils
import org.beldetec.android.core.utils.BtUtils

/**
 * description：低功耗ble设备控制类。
 */
class BLEManager : BaseManager() {

    private var context: Application = AppUtils.getApp()

    /**
     * 初始化蓝牙具体操作类
     */
    private val bleController: BLEController by lazy { BLEController() }

    companion object {
        /**
         * BleManager - 获取BleManager的单例
         *
         * @return BleManager的实例
         */
        val instance: BLEManager
            get() = BLEManagerHolder.sBleManager
    }

    /**
     * The holder object is initialized on the first read of instance, so BLEManager is built once
     * and only when first needed.
     */
    private object BLEManagerHolder {
        val sBleManager = BLEManager()
    }

    /*接口调用处-----start---------------------------------------------------------------------------------------*/
    //蓝牙搜索器。
    private var scanner: BLEScanner? = BLEScanner(context)

    fun removeConnectCallback() {
        bleController.removeConnectCallback()
    }

    /**
     * The callback is registered first so that the onStartConnect fired inside connectGatt reaches
     * it. It replaces any earlier connect callback.
     */
    fun connect(device: BluetoothDevice, connectCallback: ConnectCallback): Boolean {
        bleController.addConnectCallback(connectCallback)
        return connect(device)
    }

    /**
     * 连接方法1 设备
     */
    fun connect(device: BluetoothDevice): Boolean {
        return bleController.connectGatt(context, device)
    }

    /**
     * 连接方法2 蓝牙地址
     */
    fun connect(address: String): Boolean {
        // A null adapter yields a null device, and connectGatt then returns false. getRemoteDevice
        // throws IllegalArgumentException for a malformed address, and that exception is not
        // caught here.
        val bluetoothAdapter = BtUtils.getBluetoothAdapter(context)
        return bleController.connectGatt(context, bluetoothAdapter?.getRemoteDevice(address))
    }

    fun requestMtu(mtu: Int, mtuChangeCallBack: MtuChangeCallback): Boolean {
        return bleController.requestMtu(mtu, mtuChangeCallBack)
    }

    fun requestConnectionPriority(connectionPriority: Int): Boolean {
        return bleController.requestConnectionPriority(connectionPriority)
    }

    /**
     * Always writes to the controller's default descriptor, because no descriptor argument is
     * offered.
     */
    fun notify(
        uuidServiceString: String, uuidNotifyString: String, callback: NotifyCallback
    ) {
        bleController.notify(
            uuidServiceString, uuidNotifyString, callback = callback
        )
    }

    fun write(
        uuidServiceString: String,
        uuidWriteString: String,
        data: ByteArray,
        callback: WriteCallback
    ) {
        bleController.write(uuidServiceString, uuidWriteString, data, callback)
    }

    /**
     * Only starts the disconnect. The controller closes the client when STATE_DISCONNECTED
     * arrives.
     */
    fun disConnect() {
        bleController.disconnectGatt()
    }

    fun refresh(): Boolean {
        return bleController.refresh()
    }

    /*接口调用处-----end------------------------------------------------------------------------------------------*/

    /**
     * 蓝牙搜索相关
     */
    fun scanDevice(scanCallback: BtScanCallback) {
        scanner?.startScan(scanCallback)
    }

    fun cancelScan() {
        scanner?.cancelScan()
    }

    /**
     * 关闭GATT客户端，释放连接回调
     */
    fun close() {
        // Closing the client does not itself change connState. The connect callback is dropped
        // afterwards.
        bleController.closeBluetoothGatt()
        removeConnectCallback()
    }

    /**
     * Reads the controller's inherited connState, which is set during connect, discovery and
     * disconnect.
     */
    fun getConnState(): BluetoothStatus {
        return bleController.connState
    }
}
