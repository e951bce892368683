package org.beldetec.android.core.bluetooth

/**
 * @description 蓝牙的总状态
 */

sealed class BluetoothStatus {
    /**
     * 蓝牙连接成功
     */
    object Connected : BluetoothStatus()
    /**
     * 蓝牙正在连接
     */
    object Connecting: BluetoothStatus()

    /**
     * 蓝牙断开连接
     */
    class DisConnected(var info : String) :BluetoothStatus()

    /**
     * 蓝牙连接失败
     */
    class ConnectFail(var info : String) :BluetoothStatus()

    /**
     * 蓝牙未连接
     */
    object Idle: BluetoothStatus()

}
