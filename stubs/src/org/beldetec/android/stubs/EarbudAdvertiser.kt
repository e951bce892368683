// Stand-in for earbuds that advertise, devices that are not rebuilt: BLE advertisements delivered
// to the scans running on Robolectric's BluetoothLeScanner shadow, and the discovery broadcasts of
// a classic scan, as the phone's Bluetooth stack hands them to apps.
package org.beldetec.android.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import org.robolectric.Shadows.shadowOf

object EarbudAdvertiser {

    /**
     * One BLE advertisement of the device. With a name it carries manufacturer data under id 1902:
     * six bytes, then the name; without one it carries only the flags.
     */
    fun advertise(adapter: BluetoothAdapter, device: BluetoothDevice, rssi: Int, name: String?) {
        var record = byteArrayOf(2, 0x01, 0x06)
        if (name != null) {
            val data = byteArrayOf(0x6E, 0x07, 1, 2, 3, 4, 5, 6) + name.toByteArray()
            record += byteArrayOf((data.size + 1).toByte(), 0xFF.toByte()) + data
        }
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime())
        shadowOf(adapter.bluetoothLeScanner).activeScans.forEach { scan ->
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** The stack's report that classic discovery began. */
    fun discoveryStarted(context: Context) = context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))

    /** The stack's report of a device found by classic discovery. */
    fun found(context: Context, device: BluetoothDevice, rssi: Short) = context.sendBroadcast(
        Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_RSSI, rssi)
    )
}
