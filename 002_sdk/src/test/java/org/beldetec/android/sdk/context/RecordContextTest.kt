package org.beldetec.android.sdk.context

import android.bluetooth.BluetoothAdapter
import android.os.Environment
import java.io.File
import java.util.Collections
import org.beldetec.android.core.bluetooth.classic.SPPManager
import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.sdk.callback.RecordUIListener
import org.beldetec.android.sdk.protocol.RecordProtocolInquireAndAnalyze
import org.beldetec.android.stubs.EarbudStandIn
import org.beldetec.android.stubs.MediaStoreStandIn
import org.beldetec.android.stubs.RecordEarbudProtocol
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordContextTest {

    private val shown = Collections.synchronizedList(mutableListOf<String>())
    private val updates = Collections.synchronizedList(mutableListOf<Int>())
    private val context = RecordContext()
    private val device = SPPManager.getInstance().attachDeviceFormMac("00:11:22:33:44:99")
    /**
     * Five left frames of 3 to 7 bytes, frame n starting at n * 16, plus a 200-byte frame whose
     * bytes run past 0x7F.
     */
    private val leftFrames = (1..5).map { n -> ByteArray(n + 2) { (n * 16 + it).toByte() } } + ByteArray(200) { it.toByte() }
    /**
     * Every right frame byte is 0xA1 or higher, so it is negative as a Byte.
     */
    private val rightFrames = (1..4).map { n -> ByteArray(n) { (0xA0 + n + it).toByte() } }
    private val earbud = EarbudStandIn(device, RecordEarbudProtocol(leftFrames, rightFrames))
    private val recordFolder get() = File(Environment.getExternalStorageDirectory(), "Download/WuQiTool/Record Log")

    @Before
    fun setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        MediaStoreStandIn.install()
        WuQiFileUtils.initWuQiLog(RuntimeEnvironment.getApplication())
        context.recordUIListener = object : RecordUIListener {
            override fun showOpenBlueToothDevice() { shown.add("open bluetooth") }
            override fun startConnect() { shown.add("start") }
            override fun showConnecting() { shown.add("connecting") }
            override fun showConnectSuccess() { shown.add("connected") }
            override fun showConnectFail() { shown.add("fail") }
            override fun showDisConnected() { shown.add("disconnected") }
            override fun updateUI(code: Int, any: Any?) { updates.add(code) }
        }
        context.bluetoothDeviceFromUI = device
        earbud.start()
    }

    @After
    fun tearDown() {
        SPPManager.getInstance().disConnect()
        earbud.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(5)
        }
    }

    private fun recording() {
        context.connect()
        waitFor("the link") { "connected" in shown }
        context.startRecord()
        waitFor("the frames") { earbud.received.size == 1 }
    }

    private fun hexLines(frames: List<ByteArray>) =
        frames.map { frame -> frame.joinToString(" ") { "%02X".format(it) } + "\n" }

    @Test
    fun endRecordReturnsAndStoresBothEars() {
        recording()
        val (left, right) = context.endRecord()

        assertEquals(hexLines(leftFrames), left.toList())
        assertEquals(hexLines(rightFrames), right.toList())
        val files = recordFolder.listFiles()!!
        assertEquals(hexLines(leftFrames).joinToString(""), files.single { it.name.endsWith("_left.ptxt") }.readText())
        assertEquals(hexLines(rightFrames).joinToString(""), files.single { it.name.endsWith("_right.ptxt") }.readText())
        // A successful end reports exactly one update, the code 300000.
        assertEquals(listOf(300000), updates)
        assertTrue(earbud.received.last().contentEquals(byteArrayOf(82, 0)))
    }

    @Test
    fun recordPacketsTooShortForTheirHeaderAreIgnored() {
        val protocol = RecordProtocolInquireAndAnalyze()
        // Cuts of 4 to 7 bytes from one packet must be ignored without throwing and without adding
        // data.
        for (size in 4..7) protocol.receiveOriginalData(byteArrayOf(82, 3, 0, 0, 0, 0, 1).copyOf(size))
        protocol.receiveOriginalData(byteArrayOf(82, 2, 0, 0, 0, 0, 1, 0, 1, 0x7F))
        // The 10-byte packet gives one line, "7F", in the first list and nothing in the second.
        assertEquals(listOf(listOf("7F\n"), listOf()), protocol.attachOpusData().map { it.toList() })
    }

    @Test
    fun droppedLinkReportsAnErrorAndStoresNothing() {
        recording()
        earbud.dropLink()
        waitFor("the disconnect") { "disconnected" in shown }
        context.endRecord()

        // After a dropped link, endRecord reports only 400000, makes no Record Log folder and
        // sends no further frame.
        assertEquals(listOf(400000), updates)
        assertFalse(recordFolder.exists())
        assertEquals(1, earbud.received.size)
    }

    @Test
    fun bluetoothOffAsksToOpenIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        context.connect()
        // No wait comes before the check, so the request to open Bluetooth is made within connect
        // itself.
        assertEquals(listOf("open bluetooth"), shown)
        assertEquals(0, earbud.linksUp)
    }
}
