/*
 * Runs a BLE scan through BLEManager and a classic scan through SPPManager. Both use one
 * BtScanCallback that records each report and the address set given to onScanFinished.
 */
package org.beldetec.android.core.bluetooth.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import org.beldetec.android.core.bluetooth.ble.BLEManager
import org.beldetec.android.core.bluetooth.callback.BtScanCallback
import org.beldetec.android.core.bluetooth.classic.SPPManager
import org.beldetec.android.stubs.EarbudAdvertiser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val events = mutableListOf<String>()
    private val finished = mutableListOf<Set<String?>>()
    private val callback = object : BtScanCallback {
        override fun onScanStarted() { events.add("started") }
        override fun onScanning(device: BluetoothDevice, rssi: Int, manufacturerName: String?, connectable: Boolean) {
            events.add("found ${device.address} $rssi $manufacturerName")
        }
        override fun onScanFinished(devices: List<BluetoothDevice?>) {
            events.add("finished")
            finished.add(devices.map { it?.address }.toSet())
        }
    }

    @Test
    fun bleScanReportsEachEarbudOnceByItsManufacturerName() {
        // the manager is made while Bluetooth is off, when the adapter has no LE scanner
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        BLEManager.instance
        // Bluetooth is turned on only after the manager exists; the scan below is still expected
        // to work.
        shadowOf(adapter).setEnabled(true)
        // a classic discovery runs at the same time
        adapter.startDiscovery()
        val bud = adapter.getRemoteDevice("AA:BB:CC:00:00:01")
        BLEManager.instance.scanDevice(callback)
        EarbudAdvertiser.advertise(adapter, bud, -40, "Bud Pro")
        // The same earbud again at -42; only the first report may appear.
        EarbudAdvertiser.advertise(adapter, bud, -42, "Bud Pro")
        // An advertiser with no manufacturer name is neither reported nor included in the finished
        // set.
        EarbudAdvertiser.advertise(adapter, adapter.getRemoteDevice("AA:BB:CC:00:00:02"), -50, null)
        // Ending the scan must call onScanFinished within this call.
        BLEManager.instance.cancelScan()

        assertEquals(listOf("started", "found ${bud.address} -40 Bud Pro", "finished"), events)
        assertEquals(listOf(setOf(bud.address)), finished)
    }

    @Test
    fun classicScanReportsNamedDevicesAndFinishesWithAllFound() {
        shadowOf(adapter).setEnabled(false)
        SPPManager.getInstance().enableBluetooth()
        assertTrue(adapter.isEnabled)
        val named = adapter.getRemoteDevice("AA:BB:CC:00:00:03")
        shadowOf(named).setName("Bud Classic")
        val unnamed = adapter.getRemoteDevice("AA:BB:CC:00:00:04")
        SPPManager.getInstance().scanDevice(callback)
        // Starting the scan alone reports nothing; started waits for the discovery-started
        // broadcast.
        assertEquals(listOf<String>(), events)
        val app = RuntimeEnvironment.getApplication()
        EarbudAdvertiser.discoveryStarted(app)
        EarbudAdvertiser.found(app, named, -60)
        // The unnamed device is left out of onScanning but still appears in the finished set.
        // manufacturerName is null for classic results.
        EarbudAdvertiser.found(app, unnamed, -70)
        // Idling the main looper delivers the broadcasts before the scan is cancelled.
        shadowOf(Looper.getMainLooper()).idle()
        SPPManager.getInstance().cancelScan()

        assertEquals(listOf("started", "found ${named.address} -60 null", "finished"), events)
        assertEquals(listOf(setOf(named.address, unnamed.address)), finished)

        // a scanner that never scanned, or is closed twice, has no receiver to unregister
        SppScanner(app).close()
        // Neither sequence may throw.
        SppScanner(app).apply { startScan(callback); close(); close() }
    }
}
