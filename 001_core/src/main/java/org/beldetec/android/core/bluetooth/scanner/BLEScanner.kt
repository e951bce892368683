/*
 * Runs a low-latency BLE scan limited by a manufacturer-data filter, and passes each new
 * connectable device up through the base scanner's hooks. startScan goes through
 * BaseScanner.startScan, which stores the callback and, with the adapter on, calls this class's
 * cancelScan to stop a running scan first. Results land in the shared device set. onScanStarted
 * and onScanFinished set and clear the scanning flag that guards both start and cancel.
 */
package org.beldetec.android.core.bluetooth.scanner

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import org.beldetec.android.core.bluetooth.callback.BtScanCallback
import org.beldetec.android.core.utils.ByteUtil
import org.beldetec.android.core.utils.WuQiLog

/**
 * description: BLEScanner
 */
class BLEScanner(private val context: Context) : BaseScanner(context) {

    /**
     * Null when there is no adapter; cancelScan then neither stops a scan nor reports one
     * finished.
     */
    private var leScanner: BluetoothLeScanner? = null

    init {
        leScanner = bluetoothAdapter?.bluetoothLeScanner
    }

    /**
     * One instance is passed to both startScan and stopScan, so the stop call names the same
     * callback the scan was started with.
     */
    private val callback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            WuQiLog.logE(TAG, "onScanFailed $errorCode")
        }

        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val findDevice = result.device
            val rssi = result.rssi
            // Size before adding this device; the set holds each device once, so growth afterwards
            // means the device is new in this scan.
            val oldSize = blueDevicesSet.size
            val manufacturerSpecificData = result.scanRecord?.manufacturerSpecificData

            var deviceName = result.device?.name
            // Only results that carry a manufacturer-data map are added to the set and reported;
            // others are dropped here.
            manufacturerSpecificData?.let { specificData ->
                if (specificData.size() != 0) {
                    // Only the first manufacturer entry is read.
                    val key: Int = specificData.keyAt(0)
                    val manufacturerData: ByteArray = specificData.get(key)
                    // The manufacturer name follows the first 6 bytes of the manufacturer data
                    val manufacturerName =
                        if (manufacturerData.size > 6) String(ByteUtil.copyByte(manufacturerData, 6, manufacturerData.size - 6)) else ""
                    WuQiLog.logI(
                        TAG, """
                            Scanning address=${result.device.address}
                            manufacturerSpecificData=${ByteUtil.bytesToHexString(manufacturerData, false)}
                            result.isConnectable=${result.isConnectable}
                            deviceName = $deviceName
                            manufacturerName = $manufacturerName
                    """.trimIndent()
                    )
                    // A name taken from the data replaces the advertised one; for example 10 bytes
                    // of data yield a 4-byte name, while 6 or fewer yield "" and the advertised
                    // name stays.
                    if (manufacturerName.isNotBlank()) {
                        deviceName = manufacturerName
                    }
                }
                blueDevicesSet.add(findDevice)

                // A device seen again, or one that is not connectable, raises no event, though a
                // non-connectable device still enters the set and so the finish list.
                if (oldSize < blueDevicesSet.size && result.isConnectable) {
                    onScanning(findDevice, rssi, deviceName, result.isConnectable)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun startScan(btScanCallback: BtScanCallback) {
        super.startScan(btScanCallback)
        // Still true only if the stop inside the base call did not run, for instance with
        // Bluetooth off or no LE scanner.
        if (scanning) return
        blueDevicesSet.clear()
        val builder = ScanFilter.Builder()
        builder.setManufacturerData(1902, byteArrayOf())

        val filters = listOf(builder.build())
        // Taken again at each start: while Bluetooth is off the adapter has no LE scanner.
        leScanner = bluetoothAdapter?.bluetoothLeScanner
        leScanner?.apply {
            startScan(
                filters,
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setLegacy(false)
                    .build(),
                callback
            )
            // Reported only when an LE scanner exists; onScanStarted ignores a second call while
            // scanning.
            onScanStarted()
        }
    }

    @SuppressLint("MissingPermission")
    override fun cancelScan() {
        // Taken before the base call, which empties the set while a classic discovery runs.
        val findDevices = blueDevicesSet.toList()
        super.cancelScan()
        // With no scan running nothing is stopped or reported, so a second cancel reports nothing.
        if (!scanning) return
        leScanner?.apply {
            stopScan(callback)
            // This clears the scanning flag and hands out the devices found.
            onScanFinished(findDevices)
        }
    }

}
