/*
 * Holds the state and callback plumbing that the scanners share: the adapter, the found-device
 * set, the scanning flag and the client callback. Subclasses call startScan and cancelScan through
 * super and report progress with onScanStarted, onScanning and onScanFinished, which forward to
 * the callback stored at start. close drops that callback, so later events go nowhere.
 */
package org.beldetec.android.core.bluetooth.scanner

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import org.beldetec.android.core.bluetooth.callback.BtScanCallback
import org.beldetec.android.core.bluetooth.callback.BtScanner
import org.beldetec.android.core.utils.BtUtils
import org.beldetec.android.core.utils.WuQiLog

/**
 * description: Scanner
 */
@SuppressLint("MissingPermission")
abstract class BaseScanner(context: Context) : BtScanner {
    protected val TAG: String = javaClass.simpleName

    protected val bluetoothAdapter: BluetoothAdapter? = BtUtils.getBluetoothAdapter(context)
    /**
     * Replaced on every startScan and cleared by close.
     */
    private var scanCallback: BtScanCallback? = null
    /**
     * Set only by onScanStarted and cleared only by onScanFinished.
     */
    protected var scanning = false
    /**
     * Created on first use; a device already present is not added twice.
     */
    protected val blueDevicesSet: MutableSet<BluetoothDevice> by lazy { HashSet() }

    /**
     * Open Bluetooth
     */
    fun enableBluetooth(): Boolean {
        // Returns what enable() reports when the adapter is off; false when it is already on or
        // there is no adapter.
        return if (null != bluetoothAdapter) {
            if (!bluetoothAdapter.isEnabled) {
                bluetoothAdapter.enable()
            } else {
                false
            }
        } else false
    }

    override fun startScan(btScanCallback: BtScanCallback) {
        WuQiLog.logI(TAG, "--startScan scanning=$scanning--")
        scanCallback = btScanCallback
        // With no adapter or Bluetooth off the callback is still stored, but no running scan is
        // cancelled.
        if (null == bluetoothAdapter || !bluetoothAdapter.isEnabled) {
            return
        }
        // Dispatches to the subclass override, which stops a running scan and reports it finished
        // before the new one starts.
        cancelScan()
    }

    override fun cancelScan() {
        if (!scanning) return
        WuQiLog.logI(TAG, "--cancelScan scanning=$scanning--")
        // The set is emptied only while a classic discovery is in progress.
        if (null == bluetoothAdapter || !bluetoothAdapter.isDiscovering) {
            return
        }
        blueDevicesSet.clear()
    }

    override fun close() {
        WuQiLog.logI(TAG, "--close--")
        scanCallback = null
    }

    fun onScanStarted() {
        // A repeated start event produces a single callback.
        if(scanning) return
        scanning = true
        scanCallback?.onScanStarted()
    }

    fun onScanning(
        device: BluetoothDevice,
        rssi: Int,
        manufacturerName: String? = null,
        connectable: Boolean = true,
    ) {
        scanCallback?.onScanning(device,rssi,manufacturerName,connectable)
    }

    fun onScanFinished(findDevices: List<BluetoothDevice>) {
        scanning = false
        scanCallback?.onScanFinished(findDevices)
    }

}
