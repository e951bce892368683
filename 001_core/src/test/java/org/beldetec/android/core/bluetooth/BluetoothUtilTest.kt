/*
 * Checks two things about BluetoothUtil. Its permission check must call exactly one handler for
 * each adapter and location state. Adapter state broadcasts must reach BluetoothStateChanged only
 * until unregisterReceiver.
 */
package org.beldetec.android.core.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BluetoothUtilTest {

    private val app = RuntimeEnvironment.getApplication()
    private val answers = mutableListOf<String>()

    /**
     * Builds a fresh BluetoothUtil each time; single() fails the test if no handler, or more than
     * one, was called.
     */
    private fun answer(): String {
        answers.clear()
        val util = BluetoothUtil(app)
        util.bluetoothPermission = object : BluetoothUtil.BluetoothPermission {
            override fun handleUnSupport() { answers.add("unsupported") }
            override fun handleSetLocal() { answers.add("location") }
            override fun handleNormal() { answers.add("normal") }
            override fun openBluetooth() { answers.add("open bluetooth") }
        }
        util.handleBluetoothPermission()
        return answers.single()
    }

    @Test
    fun eachCheckGivesItsOneAnswer() {
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertEquals("normal", answer())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals("open bluetooth", answer())
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals("location", answer())
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("unsupported", answer())
    }

    @Test
    fun adapterStateBroadcastsReachTheListener() {
        val util = BluetoothUtil(app)
        util.changed = object : BluetoothUtil.BluetoothStateChanged {
            override fun stateOff() { answers.add("off") }
            override fun stateOn() { answers.add("on") }
            override fun stateTurningOn() { answers.add("turning on") }
            override fun stateTurningOff() { answers.add("turning off") }
        }
        util.start()
        // All four states go out in one batch; each must reach its own method, in the order sent.
        val states = listOf(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON)
        fun broadcast() = states.forEach {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, it))
        }
        broadcast()
        // Receivers run on the main looper, so idling it delivers the broadcasts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("on", "turning off", "off", "turning on"), answers)

        util.unregisterReceiver()
        broadcast()
        shadowOf(Looper.getMainLooper()).idle()
        // After unregisterReceiver the same four broadcasts add nothing, so the count stays at 4.
        assertEquals(4, answers.size)
    }
}
