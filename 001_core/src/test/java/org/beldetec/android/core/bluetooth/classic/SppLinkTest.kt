/*
 * Drives the shared SPPManager against an earbud that reverses each message. Every ConnectCallback
 * stage is recorded with the device address, so assertions also check which device was reported.
 * Incoming data arrives through acceptCallBack into a queue. Because the manager is a singleton,
 * tearDown disconnects and stops the earbud so no link outlives a test.
 */
package org.beldetec.android.core.bluetooth.classic

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.beldetec.android.core.bluetooth.callback.ConnectCallback
import org.beldetec.android.core.waitFor
import org.beldetec.android.stubs.EarbudProtocol
import org.beldetec.android.stubs.EarbudStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SppLinkTest {

    private val manager = SPPManager.getInstance()
    private val events = Collections.synchronizedList(mutableListOf<String>())
    private val callback = object : ConnectCallback {
        override fun onStartConnect() { events.add("start") }
        override fun onConnecting(device: BluetoothDevice) { events.add("connecting ${device.address}") }
        override fun onConnectSuccess(device: BluetoothDevice) { events.add("success ${device.address}") }
        override fun onConnectFail(device: BluetoothDevice) { events.add("fail ${device.address}") }
        override fun onDisConnected(device: BluetoothDevice) { events.add("disconnected ${device.address}") }
    }
    private val accepted = LinkedBlockingQueue<ByteArray>()
    private lateinit var device: BluetoothDevice
    private lateinit var earbud: EarbudStandIn

    @Before
    fun setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        device = manager.attachDeviceFormMac("00:11:22:33:44:55")
        earbud = EarbudStandIn(device, EarbudProtocol { listOf(it.reversedArray()) }).start()
        manager.setUUID("00007035-0000-1000-8000-00805F9B34FB", "00007035-0000-1000-8000-00805F9B34FB")
        manager.acceptCallBack = object : SPPManager.AcceptCallBack {
            override fun onAccept(data: ByteArray) { accepted.add(data) }
        }
    }

    @After
    fun tearDown() {
        manager.disConnect()
        earbud.stop()
    }

    private fun connected() = waitFor("connected") { "success ${device.address}" in events }

    @Test
    fun linkReportsEveryStageAndCarriesDataBothWays() {
        manager.connectDevice(device, callback)
        connected()
        // The exact list: start, then connecting and success, both for this device.
        assertEquals(listOf("start", "connecting ${device.address}", "success ${device.address}"), events)

        manager.write(byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), earbud.received.poll(5, TimeUnit.SECONDS))
        // The bytes reach the earbud unchanged, and its reply, 3, 2, 1, comes back through
        // acceptCallBack.
        assertArrayEquals(byteArrayOf(3, 2, 1), accepted.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun refusedConnectionFails() {
        earbud.refuseNext = true
        manager.connectDevice(device.address, callback)
        waitFor("failure") { "fail ${device.address}" in events }
        // A refused link reports fail for this device and never success.
        assertEquals(listOf("start", "connecting ${device.address}", "fail ${device.address}"), events)
    }

    @Test
    fun droppedLinkIsReportedAndReConnectLinksAgain() {
        manager.connectDevice(device, callback)
        connected()
        earbud.dropLink()
        waitFor("disconnect") { "disconnected ${device.address}" in events }

        // reConnect() reuses the device from the first connect. linksUp reaching 2 shows the
        // earbud saw a second link.
        manager.reConnect()
        waitFor("second link") { earbud.linksUp == 2 && events.count { it.startsWith("success") } == 2 }
        manager.disConnect()
        earbud.awaitDown()
        // One disconnected per link: the first from the earbud's drop, the second from the later
        // disConnect().
        assertEquals(2, events.count { it.startsWith("disconnected") })
    }

    @Test
    fun aclDisconnectBroadcastFailsTheLinkAndResetsItsState() {
        // Needed so the ACL-disconnect broadcasts reach the manager.
        manager.registerBroadcast()
        manager.connectDevice(device, callback)
        connected()
        // The other device's broadcast goes first, so a wrong match would show up as an extra
        // event. The own address then turns the up link into fail, not disconnected.
        for (lost in listOf(manager.attachDeviceFormMac("00:11:22:33:44:56"), device)) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, lost)
            )
        }
        // Receivers run on the main looper; idling it delivers both broadcasts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // another device's link going down is not this one's
        assertEquals(listOf("success ${device.address}", "fail ${device.address}"), events.drop(2))

        // Back at Idle, the end of the link that follows is not reported again.
        earbud.dropLink()
        // A fixed sleep, because the check is for an event that must not come, and waitFor can
        // only wait for one that does.
        Thread.sleep(100)
        assertEquals("fail ${device.address}", events.last())
    }
}
