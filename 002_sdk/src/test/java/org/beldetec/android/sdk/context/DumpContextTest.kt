package org.beldetec.android.sdk.context

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.beldetec.android.core.bluetooth.classic.SPPManager
import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.sdk.callback.DumpUIListener
import org.beldetec.android.sdk.dump.ReReadLogState
import org.beldetec.android.stubs.DumpEarbudProtocol
import org.beldetec.android.stubs.EarbudProtocol
import org.beldetec.android.stubs.EarbudStandIn
import org.beldetec.android.stubs.MediaStoreStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
class DumpContextTest {

    private val shown = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Each updateUI call stored as its code and payload; 300000 is the code the tests treat as the
     * end of the dump and 400000 as the error.
     */
    private val updates = Collections.synchronizedList(mutableListOf<Pair<Int, Any?>>())
    private val context = DumpContext()
    private lateinit var device: BluetoothDevice
    private var earbud: EarbudStandIn? = null

    /**
     * Each byte is index * 7 + seed, so the two ears get different logs and a byte out of place
     * shows up in the comparison.
     */
    private fun log(size: Int, seed: Int) = ByteArray(size) { (it * 7 + seed).toByte() }

    @Before
    fun setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        MediaStoreStandIn.install()
        WuQiFileUtils.initWuQiLog(RuntimeEnvironment.getApplication())
        WuQiFileUtils.clear(WuQiFileUtils.DUMP_LOG_KEY_LEFT)
        WuQiFileUtils.clear(WuQiFileUtils.DUMP_LOG_KEY_RIGHT)
        device = SPPManager.getInstance().attachDeviceFormMac("00:11:22:33:44:88")
        context.dumpUIListener = object : DumpUIListener {
            override fun showOpenBlueToothDevice() { shown.add("open bluetooth") }
            override fun startConnect() { shown.add("start") }
            override fun showConnecting() { shown.add("connecting") }
            override fun showConnectSuccess() { shown.add("connected") }
            override fun showConnectFail() { shown.add("fail") }
            override fun showDisConnected() { shown.add("disconnected") }
            override fun updateUI(code: Int, any: Any?) { updates.add(code to any) }
        }
        context.bluetoothDeviceFromUI = device
    }

    @After
    fun tearDown() {
        context.cancelDump()
        SPPManager.getInstance().disConnect()
        earbud?.stop()
    }

    /** Runs the main looper (the role switch waits 5 s on it) until the condition holds. */
    private fun runUntil(what: String, condition: () -> Boolean) {
        // Each pass advances the main looper by 500 ms of fake time, so delays posted there pass
        // quickly. It then sleeps 10 ms of real time so worker threads can run. Twenty real
        // seconds is the limit.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; updates: $updates")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(10)
        }
    }

    /**
     * Iterating a synchronized list requires holding its lock, so the codes are copied inside it.
     */
    private fun codes() = synchronized(updates) { updates.map { it.first } }

    private fun connect(protocol: EarbudProtocol): EarbudStandIn {
        val standIn = EarbudStandIn(device, protocol).start()
        earbud = standIn
        context.connect()
        // connect returns before the link is up, so startDump in the next helper waits for
        // "connected".
        runUntil("the link") { "connected" in shown }
        return standIn
    }

    private fun startDump(protocol: EarbudProtocol) = connect(protocol).also { context.startDump() }

    /**
     * A second call for a key returns the existing file, as WuQiFilesTest checks, so this reads
     * the file the dump wrote.
     */
    private fun dumpFile(key: String) = WuQiFileUtils.createFileByType(key)!!

    @Test
    fun twsPairDumpWritesBothEarsAndFetchesAMissingSegment() {
        val left = log(1300, 1)
        val right = log(1024, 2)
        startDump(DumpEarbudProtocol(left, right).apply { leaveOutOnce = 512L })
        runUntil("the end of the dump") { 300000 in codes() }

        val leftFile = dumpFile(WuQiFileUtils.DUMP_LOG_KEY_LEFT)
        assertTrue(leftFile.path, leftFile.path.contains("/Download/WuQiTool/Dump Log/") && leftFile.name.endsWith("_left.bin"))
        // The whole left log matches byte for byte, so the re-read segment was put back in its
        // place.
        assertArrayEquals(left, leftFile.readBytes())
        assertArrayEquals(right, dumpFile(WuQiFileUtils.DUMP_LOG_KEY_RIGHT).readBytes())
        // only the left ear re-reads: a right log of 1024 bytes is two whole segments
        assertEquals(1, updates.count { it == 300016 to "Get the missing command again start..." })
        // Both ears were dumped, so a role switch was announced, and no error code came.
        assertTrue(updates.contains(300016 to "Role Switch Start..."))
        assertFalse(400000 in codes())
    }

    @Test
    fun singleEarWhenThePairIsNotConnected() {
        val right = log(700, 3)
        // The right ear starts and the pair is reported as not connected, so only the right file
        // is checked and no role switch may be announced.
        startDump(DumpEarbudProtocol(log(600, 4), right, startLeft = false, twsConnected = false))
        runUntil("the end of the dump") { 300000 in codes() }

        assertArrayEquals(right, dumpFile(WuQiFileUtils.DUMP_LOG_KEY_RIGHT).readBytes())
        assertFalse(updates.contains(300016 to "Role Switch Start..."))
    }

    @Test
    fun roleSwitchThatDoesNotTakeIsAnError() {
        startDump(DumpEarbudProtocol(log(100, 5), log(100, 6)).apply { roleSwitchFails = true })
        // A role switch that never takes effect must end in the error code and never in the end
        // code.
        runUntil("the error") { 400000 in codes() }
        assertFalse(300000 in codes())
    }

    @Test
    fun refusedRoleSwitchIsAnErrorAndDoesNotGoOn() {
        startDump(DumpEarbudProtocol(log(100, 5), log(100, 6)).apply { roleSwitchRefusedWith = 1 })
        runUntil("the error") { 400000 in codes() }
        // Six more seconds of looper time, past the 5 s role-switch wait, must bring no second
        // error and no second device-information step, so the flow stops instead of retrying.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf(400000 to "RoleSwitchState 命令异常"), updates.filter { it.first == 400000 })
        assertEquals(1, updates.count { it == 300016 to "Attach Device Information" })
    }

    @Test
    fun cancelDumpStopsSending() {
        val readRequested = CountDownLatch(1)
        val dump = DumpEarbudProtocol(log(3000, 5), log(100, 6))
        val earbud = startDump(EarbudProtocol {
            if (it[3].toInt() == 0x02) readRequested.await()
            dump.answer(it)
        })
        // Two received frames means the blocked request has arrived.
        runUntil("the read request") { earbud.received.size == 2 }
        context.cancelDump()
        readRequested.countDown()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        Thread.sleep(200)
        assertEquals(2, earbud.received.size)
        assertFalse(300000 in codes())
    }

    @Test
    fun cancelDumpDuringAReReadEndsItsThread() {
        val reReadRequested = CountDownLatch(1)
        val reads = AtomicInteger()
        val dump = DumpEarbudProtocol(log(1300, 5), log(100, 6)).apply { leaveOutOnce = 512L }
        startDump(EarbudProtocol {
            // Only the second 0x02 frame is held, so the cancel falls during the re-read the test
            // waits for below.
            if (it[3].toInt() == 0x02 && reads.incrementAndGet() == 2) reReadRequested.await()
            dump.answer(it)
        })
        runUntil("the re-read") { updates.contains(300016 to "Get the missing command again start...") }
        context.cancelDump()
        reReadRequested.countDown()
        runUntil("the re-read thread to end") {
            // A live thread whose class name starts with ReReadLogState's name is that class or
            // one nested in it; none may remain after the cancel.
            Thread.getAllStackTraces().keys.none { it.javaClass.name.startsWith(ReReadLogState::class.java.name) }
        }
        assertFalse(300000 in codes())
    }

    @Test
    fun reConnectLinksAgainAfterALoss() {
        val earbud = connect(DumpEarbudProtocol(log(100, 5), log(100, 6)))
        earbud.dropLink()
        runUntil("the loss") { "disconnected" in shown }
        context.reConnectSppBluetooth()
        runUntil("the second link") { synchronized(shown) { shown.count { it == "connected" } } == 2 }
        assertEquals(2, earbud.linksUp)
    }

    @Test
    fun bluetoothOffAsksToOpenItAndMakesNoLink() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val earbud = EarbudStandIn(device, DumpEarbudProtocol(log(10, 1), log(10, 2))).start()
        this.earbud = earbud
        context.connect()
        // The sleep gives any stray connect attempt time to show up before the lists are checked.
        Thread.sleep(200)
        assertEquals(listOf("open bluetooth"), shown)
        assertEquals(0, earbud.linksUp)
    }
}
