/*
 * Callback contract for a Bluetooth scan, reporting start, each advertisement found, and the final
 * list of found devices.
 */
package org.beldetec.android.core.bluetooth.callback

import android.bluetooth.BluetoothDevice

interface BtScanCallback {
    fun onScanStarted()

    /**
     * 获取到一个scan到得广播
     * */
    fun onScanning(
        device: BluetoothDevice,
        rssi: Int,
        manufacturerName: String?,
        connectable: Boolean
    )

    /**
     * 广播扫描完毕，并获取到扫描到得所有设备
     * */
    fun onScanFinished(devices: List<BluetoothDevice?>)
}
