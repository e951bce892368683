/*
 * Finds classic Bluetooth devices through adapter discovery and learns of them from system
 * broadcasts. startScan registers the receiver and starts discovery. The discovery-started
 * broadcast sets the scanning flag, and each found-device broadcast adds to the shared set and
 * reports named devices. cancelScan stops discovery and reports the devices gathered, and close
 * unregisters the receiver.
 */
package org.beldetec.android.core.bluetooth.scanner

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.beldetec.android.core.bluetooth.callback.BtScanCallback

/**
 * description: SPPScanner
 */
class SppScanner(private val context: Context) : BaseScanner(context) {

    /**
     * The only caller of onScanStarted in this class, so scanning turns on here and nowhere else.
     */
    private val btDiscoveryReceiver: BroadcastReceiver = @SuppressLint("MissingPermission")
    object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> onScanStarted()
                BluetoothDevice.ACTION_FOUND -> {
                    // A broadcast without a device is ignored.
                    val findDevice = intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                    ) ?: return
                    val rssi = intent.extras?.getShort(
                        BluetoothDevice.EXTRA_RSSI
                    )!!
                    // Every found device enters the set and so the finish list, but only devices
                    // with a name reach onScanning, with no name passed and connectable left true.
                    blueDevicesSet.add(findDevice)
                    findDevice.name?.let {
                        onScanning(findDevice, rssi.toInt())
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun startScan(btScanCallback: BtScanCallback) {
        super.startScan(btScanCallback)
        // Still true only when the base call returned before cancelling, with no adapter or with
        // Bluetooth off.
        if (scanning) return
        blueDevicesSet.clear()
        registerBroadcast()
        // scanning stays false until the discovery-started broadcast arrives.
        bluetoothAdapter?.startDiscovery()
    }

    @SuppressLint("MissingPermission")
    override fun cancelScan() {
        // Taken before the base call, which empties the set while discovery is running.
        val findDevices = blueDevicesSet.toList()
        super.cancelScan()
        // Discovery is stopped whether or not the scan was ever marked started.
        bluetoothAdapter?.cancelDiscovery()
        // Finish is reported only for a scan that started, so the call made from startScan does
        // not report one before the scan begins.
        if (scanning) onScanFinished(findDevices)
    }

    /**
     * Tracks registration so that the receiver is unregistered at most once per registration.
     */
    private var registered = false

    private fun registerBroadcast() {
        val intentFilter =
            IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND)
        context.registerReceiver(btDiscoveryReceiver, intentFilter)
        registered = true
    }

    private fun unRegisterBroadcast() {
        // A receiver that is not registered (no scan yet, or closed already) is left alone.
        if (!registered) return
        registered = false
        context.unregisterReceiver(btDiscoveryReceiver)
    }

    /**
     * Afterwards the receiver is unregistered and the callback cleared; a later startScan
     * registers the receiver again.
     */
    override fun close() {
        super.close()
        unRegisterBroadcast()
    }
}
