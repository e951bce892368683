/*
 * Callback contract that reports each stage of connecting to a Bluetooth device, from start to
 * failure or disconnect.
 */
package org.beldetec.android.core.bluetooth.callback

import android.bluetooth.BluetoothDevice

interface ConnectCallback {
    fun onStartConnect()

    fun onConnecting(device: BluetoothDevice)

    fun onConnectSuccess(device: BluetoothDevice)

    /**
     * 连接失败
     * */
    fun onConnectFail(device: BluetoothDevice)

    fun onDisConnected(device: BluetoothDevice)
}
