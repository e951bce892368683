// Example, not part of the test run: an app's side of a flash log dump of a TWS pair, on
// Robolectric as the Android host, with the earbud and MediaStore stand-ins from stubs/.
// Run it with `mvn -B -q -Pexample test` (see README).
package org.beldetec.android.example

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import java.time.Duration
import org.beldetec.android.core.bluetooth.classic.SPPManager
import org.beldetec.android.core.utils.WuQiFileUtils
import org.beldetec.android.sdk.callback.DumpUIListener
import org.beldetec.android.sdk.context.DumpContext
import org.beldetec.android.sdk.dump.DumpDefine
import org.beldetec.android.stubs.DumpEarbudProtocol
import org.beldetec.android.stubs.EarbudStandIn
import org.beldetec.android.stubs.MediaStoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DumpExample {

    @Test
    fun dumpBothEars() {
        // The phone: Bluetooth on, its MediaStore, and an earbud pair in reach with a small log each.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        MediaStoreStandIn.install()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val earbud = EarbudStandIn(device, DumpEarbudProtocol(ByteArray(1300) { it.toByte() }, ByteArray(700) { (3 * it).toByte() })).start()

        // The app.
        WuQiFileUtils.initWuQiLog(RuntimeEnvironment.getApplication())
        var result = 0
        val dump = DumpContext()
        dump.dumpUIListener = object : DumpUIListener {
            override fun showOpenBlueToothDevice() = println("Bluetooth is off")
            override fun startConnect() = println("connecting to ${device.address}")
            override fun showConnecting() = Unit
            override fun showConnectSuccess() = println("connected")
            override fun showConnectFail() = println("connection failed")
            override fun showDisConnected() = println("disconnected")
            override fun updateUI(code: Int, any: Any?) {
                println("updateUI $code ${any ?: ""}".trim().replace("\n", " | "))
                if (code == DumpDefine.MESSAGE_DUMP_FINISH_SUCCESS || code == DumpDefine.MESSAGE_DUMP_ERROR) result = code
            }
        }
        dump.bluetoothDeviceFromUI = device
        dump.connect()
        Thread.sleep(500)
        dump.startDump()
        // The role switch between the ears waits 5 s on the main looper, which the app's host runs.
        val end = System.currentTimeMillis() + 30000
        while (result == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(10)
        }
        for (key in listOf(WuQiFileUtils.DUMP_LOG_KEY_LEFT, WuQiFileUtils.DUMP_LOG_KEY_RIGHT)) {
            val file = WuQiFileUtils.createFileByType(key)!!
            println("${file.path} ${file.length()} bytes")
        }
        SPPManager.getInstance().disConnect()
        earbud.stop()
    }
}
