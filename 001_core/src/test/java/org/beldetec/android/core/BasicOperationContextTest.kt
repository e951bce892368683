/*
 * Runs BasicOperationContext the way an app subclass would, against an SPP earbud and a BLE
 * earbud. The tests check the order of the app's hook calls, data in both directions, and which
 * ACL-disconnect broadcasts count. Hooks and reads happen on library threads, so the tests poll
 * with waitFor and block on queues with timeouts instead of asserting at once.
 */
package org.beldetec.android.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.beldetec.android.core.bluetooth.classic.SPPManager
import org.beldetec.android.core.communication.IReadFromCommunication
import org.beldetec.android.core.communication.ble.BluetoothModeBle
import org.beldetec.android.stubs.BleEarbudStandIn
import org.beldetec.android.stubs.EarbudProtocol
import org.beldetec.android.stubs.EarbudStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BasicOperationContextTest {

    /** An app's link, as an app writes one. */
    private class AppLink : BasicOperationContext() {
        /**
         * Synchronized because hooks add to it from library threads while the test thread reads
         * it.
         */
        val stages = Collections.synchronizedList(mutableListOf<String>())
        override fun startConnectMethod(connectedDevice: BluetoothDevice) { stages.add("start") }
        override fun connectSuccessMethod(connectedDevice: BluetoothDevice) { stages.add("success") }
        override fun disConnectedMethod() { stages.add("disconnected") }
        override fun connectedFailMethod() { stages.add("fail") }
        /**
         * The cast succeeds only when bluetoothMode holds a BluetoothModeBle, which the BLE test
         * arranges by setting ifModeSpp to false first.
         */
        suspend fun requestMtu(mtu: Int) = (bluetoothMode as BluetoothModeBle).requestMtu(mtu)
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh link with empty
     * stages.
     */
    private val link = AppLink()
    private val read = LinkedBlockingQueue<ByteArray>()
    private lateinit var device: BluetoothDevice
    private lateinit var earbud: EarbudStandIn

    @Before
    fun setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")
        // The protocol returns each received message doubled, so writing 7, 8 gets 7, 8, 7, 8
        // back.
        earbud = EarbudStandIn(device, EarbudProtocol { listOf(it + it) }).start()
        link.setDevice(device)
        link.setUUIDCustomValue("00007033-0000-1000-8000-00805F9B34FB", "00007033-0000-1000-8000-00805F9B34FB")
        link.setReadListener(object : IReadFromCommunication {
            override fun read(response: ByteArray) { read.add(response) }
        })
    }

    @After
    fun tearDown() {
        link.disconnectBluetooth()
        earbud.stop()
    }

    @Test
    fun sppLinkRunsTheAppMethodsAndCarriesData() {
        link.connect()
        waitFor("connected") { "success" in link.stages }
        // An exact list, so no fail or disconnect may come before success.
        assertEquals(listOf("start", "success"), link.stages)

        link.write(byteArrayOf(7, 8))
        assertArrayEquals(byteArrayOf(7, 8), earbud.received.poll(5, TimeUnit.SECONDS))
        assertArrayEquals(byteArrayOf(7, 8, 7, 8), read.poll(5, TimeUnit.SECONDS))
        // An empty accepted frame must not reach the read listener: the short poll has to time out
        // with null.
        SPPManager.getInstance().acceptCallBack!!.onAccept(ByteArray(0))
        assertNull(read.poll(100, TimeUnit.MILLISECONDS))

        earbud.dropLink()
        waitFor("disconnect") { "disconnected" in link.stages }
    }

    @Test
    fun refusedLinkFailsForItsOwnAddressOnly() {
        // Registered so the ACL-disconnect broadcasts below reach SPPManager.
        SPPManager.getInstance().registerBroadcast()
        earbud.refuseNext = true
        link.connect()
        waitFor("failure") { "fail" in link.stages }

        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77")
        // One broadcast for another address, then one for the link's own address; only the second
        // may add a stage.
        for (lost in listOf(other, device)) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, lost)
            )
        }
        // Broadcast receivers run on the main looper, so it is drained before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // The first fail is the refused connect; the second comes from the own-address broadcast.
        assertEquals(listOf("start", "fail", "fail"), link.stages)
    }

    @Test
    fun bleLinkSubscribesBeforeItsFirstWrite() {
        val service = "00007033-0000-1000-8000-00805F9B34FB"
        val notify = "00002002-0000-1000-8000-00805F9B34FB"
        val bleDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:77")
        // This earbud reverses each message, so 4, 5 comes back as 5, 4.
        val bleEarbud = BleEarbudStandIn(bleDevice, service, "00002001-0000-1000-8000-00805F9B34FB", notify, EarbudProtocol { listOf(it.reversedArray()) })
        val ble = AppLink().apply { ifModeSpp = false }
        ble.setUUIDCustomValue(service, "00002001-0000-1000-8000-00805F9B34FB", notify, notify)
        ble.setDevice(bleDevice)
        ble.setReadListener(object : IReadFromCommunication {
            override fun read(response: ByteArray) { read.add(response) }
        })
        ble.connect()
        // The connection completes only once the earbud accepts, after connect() has returned.
        bleEarbud.accept()
        waitFor("connected") { "success" in ble.stages }
        assertEquals(listOf("start", "success"), ble.stages)

        ble.write(byteArrayOf(4, 5))
        ble.write(byteArrayOf(6))
        assertArrayEquals(byteArrayOf(5, 4), read.poll(5, TimeUnit.SECONDS))
        assertArrayEquals(byteArrayOf(6), read.poll(5, TimeUnit.SECONDS))
        // The earbud's log shows the subscription to the notify characteristic before the first
        // write, and both writes in the order made.
        assertEquals(listOf("subscribe ${notify.lowercase()}", "write 04 05", "write 06"), bleEarbud.log)
        // Asking for an MTU of 600 comes back as 512.
        assertEquals(512, runBlocking { ble.requestMtu(600) })

        bleEarbud.dropLink()
        waitFor("disconnect") { "disconnected" in ble.stages }
    }
}
