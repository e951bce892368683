/*
 * Checks that AppUtils reads the version and label from the host application's package info, with
 * fallbacks for unknown or blank package names. Also checks that BtUtils bond and pairing calls
 * change the device's shadow state.
 */
package org.beldetec.android.core.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppAndBondHelpersTest {

    @Test
    fun appFactsAreTheHostApplicationsOwn() {
        val app = RuntimeEnvironment.getApplication()
        // Changing the package info in place makes these the values AppUtils must report.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.versionName = "2.4.1"
        @Suppress("DEPRECATION")
        info.versionCode = 42
        info.applicationInfo!!.nonLocalizedLabel = "Earbud Tool"

        assertSame(app, AppUtils.getApp())
        assertEquals(42, AppUtils.appVersionCode)
        assertEquals("2.4.1", AppUtils.appVersionName)
        assertEquals("Earbud Tool", AppUtils.appName)
        // An unknown package gives -1, and a blank name gives an empty string.
        assertEquals(-1, AppUtils.getAppVersionCode("no.such.app"))
        assertEquals("", AppUtils.getAppVersionName(" "))
    }

    @Test
    fun bondCallsReachTheDevice() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:AA")
        // createBond returns false until the shadow is told that bond creation succeeds.
        assertFalse(BtUtils.createBond(device))
        shadowOf(device).setCreatedBond(true)
        assertTrue(BtUtils.createBond(device))
        assertEquals(BluetoothDevice.BOND_BONDED, device.bondState)
        assertTrue(BtUtils.removeBond(device))
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        // A second removeBond finds no bond and returns false, as does a null device.
        assertFalse(BtUtils.removeBond(device))
        assertFalse(BtUtils.removeBond(null))

        // The PIN is stored as its bytes.
        assertTrue(BtUtils.setPin(BluetoothDevice::class.java, device, "1234"))
        assertArrayEquals("1234".toByteArray(), shadowOf(device).pin)
        BtUtils.setPairingConfirmation(BluetoothDevice::class.java, device, true)
        assertEquals(true, shadowOf(device).pairingConfirmation)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING)
        // Cancelling during bonding leaves the device with no bond.
        assertTrue(BtUtils.cancelBondProcess(BluetoothDevice::class.java, device))
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
    }
}
