/*
 * Drives the shared BLEManager.instance against a BLE earbud with one service, one write
 * characteristic and one notify characteristic. The earbud answers each write with the bytes
 * prefixed by 0x55. Connection, write and notify callbacks all append to one events list, so
 * assertions check how they interleave. The connect() helper is the common first step: start and
 * connecting come back within manager.connect, and success only after the earbud accepts and
 * discovery runs.
 */
package org.beldetec.android.core.bluetooth.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import java.util.Collections
import org.beldetec.android.core.bluetooth.BluetoothStatus
import org.beldetec.android.core.bluetooth.callback.ConnectCallback
import org.beldetec.android.core.bluetooth.callback.MtuChangeCallback
import org.beldetec.android.core.bluetooth.callback.NotifyCallback
import org.beldetec.android.core.bluetooth.callback.WriteCallback
import org.beldetec.android.core.waitFor
import org.beldetec.android.stubs.BleEarbudStandIn
import org.beldetec.android.stubs.EarbudProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleLinkTest {

    private val service = "00007033-0000-1000-8000-00805F9B34FB"
    private val write = "00001001-0000-1000-8000-00805F9B34FB"
    private val notify = "00001002-0000-1000-8000-00805F9B34FB"
    /**
     * A getter, so each use reads BLEManager.instance afresh.
     */
    private val manager get() = BLEManager.instance
    /**
     * Synchronized because callbacks arrive on threads other than the test's.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val callback = object : ConnectCallback {
        override fun onStartConnect() { events.add("start") }
        override fun onConnecting(device: BluetoothDevice) { events.add("connecting") }
        override fun onConnectSuccess(device: BluetoothDevice) { events.add("success") }
        override fun onConnectFail(device: BluetoothDevice) { events.add("fail") }
        override fun onDisConnected(device: BluetoothDevice) { events.add("disconnected") }
    }
    private val writeCallback = object : WriteCallback {
        override fun onWriteSuccess(justWrite: ByteArray?) { events.add("wrote ${justWrite!!.toList()}") }
        override fun onWriteFailure() { events.add("write failed") }
    }
    private lateinit var device: BluetoothDevice
    private lateinit var earbud: BleEarbudStandIn

    @Before
    fun setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66")
        // Writing 1, 2 gets 0x55, 1, 2 back, which the list prints as [85, 1, 2].
        earbud = BleEarbudStandIn(device, service, write, notify, EarbudProtocol { listOf(byteArrayOf(0x55) + it) })
    }

    private fun connect() {
        assertTrue(manager.connect(device, callback))
        // Both stages must already be recorded when connect() returns true.
        assertEquals(listOf("start", "connecting"), events)
        earbud.accept()
        waitFor("connected") { "success" in events }
        assertEquals(BluetoothStatus.Connected, manager.getConnState())
    }

    @Test
    fun connectedAfterDiscoveryThenNotifiesAndWrites() {
        connect()
        manager.notify(service, notify, object : NotifyCallback {
            override fun onNotifySuccess() { events.add("subscribed") }
            override fun onNotifyFailure() { events.add("subscribe failed") }
            override fun onCharacteristicChanged(data: ByteArray?) { events.add("notified ${data!!.toList()}") }
        })
        manager.write(service, write, byteArrayOf(1, 2), writeCallback)
        waitFor("the answer") { "notified [85, 1, 2]" in events }
        // drop(3) skips the three connect stages. The subscription must be confirmed before the
        // write, and the write before the notification.
        assertEquals(listOf("subscribed", "wrote [1, 2]", "notified [85, 1, 2]"), events.drop(3))
    }

    @Test
    fun writesAndSubscriptionsToWhatTheEarbudLacksFail() {
        connect()
        // First an unknown service, then the notify characteristic used for writing, then an
        // unknown characteristic used for notifying.
        manager.write("0000FFFF-0000-1000-8000-00805F9B34FB", write, byteArrayOf(1), writeCallback)
        manager.write(service, notify, byteArrayOf(1), writeCallback)
        manager.notify(service, "0000FFFE-0000-1000-8000-00805F9B34FB", object : NotifyCallback {
            override fun onNotifySuccess() { events.add("subscribed") }
            override fun onNotifyFailure() { events.add("subscribe failed") }
            override fun onCharacteristicChanged(data: ByteArray?) {}
        })
        // Checked with no waiting, so each failure must be reported within its call. The empty
        // earbud log shows nothing was sent.
        assertEquals(listOf("write failed", "write failed", "subscribe failed"), events.drop(3))
        assertEquals(listOf<String>(), earbud.log)
    }

    @Test
    fun mtuIsCappedAndPriorityRequested() {
        connect()
        val granted = Collections.synchronizedList(mutableListOf<Int>())
        val mtuCallback = object : MtuChangeCallback {
            override fun onMtuChanged(mtu: Int) { granted.add(mtu) }
        }
        manager.requestMtu(247, mtuCallback)
        manager.requestMtu(600, mtuCallback)
        waitFor("two answers") { granted.size == 2 }
        // 247 is granted as asked, 600 is capped at 512, and the answers come in request order.
        assertEquals(listOf(247, 512), granted)
        assertTrue(manager.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH))
        // The requested priority must reach the earbud's GATT.
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(earbud.gatt).connectionPriority)
    }

    @Test
    fun lostLinkIsReportedAndTheGattClosed() {
        connect()
        earbud.dropLink()
        waitFor("the disconnect") { "disconnected" in events }
        // Both the report and the close happen off the test thread, so each one is polled.
        waitFor("the GATT closed") { shadowOf(earbud.gatt).isClosed }
    }

    @Test
    fun disConnectEndsTheLink() {
        connect()
        manager.disConnect()
        waitFor("the disconnect") { "disconnected" in events }
        waitFor("the GATT closed") { shadowOf(earbud.gatt).isClosed }
    }

    @Test
    fun closeReleasesTheGattAndTheConnectCallback() {
        connect()
        manager.close()
        assertTrue(shadowOf(earbud.gatt).isClosed)
        // Connects again without a callback. Since events keeps only the first three stages, the
        // old ConnectCallback was released.
        assertTrue(manager.connect(device))
        earbud.accept()
        earbud.settle()
        waitFor("the new link") { manager.getConnState() == BluetoothStatus.Connected && shadowOf(earbud.gatt).isConnected }
        assertEquals(listOf("start", "connecting", "success"), events)
    }

    @Test
    fun failedDiscoveryFailsTheConnection() {
        assertTrue(manager.connect(device, callback))
        earbud.accept(failDiscovery = true)
        // Discovery failing after the earbud accepts must give fail and never success.
        waitFor("the failure") { "fail" in events }
        earbud.settle()
        assertEquals(listOf("start", "connecting", "fail"), events)
        assertFalse("success" in events)
    }
}
