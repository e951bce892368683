/*
 * Checks whether Bluetooth can be used and reports the first unmet condition to a
 * BluetoothPermission callback, then forwards adapter on/off broadcasts to a BluetoothStateChanged
 * callback. Both callbacks are nullable properties the caller must assign before start(), or the
 * matching events are dropped without notice. start() runs the check once and then registers the
 * broadcast receiver. unregisterReceiver() removes that receiver and ignores the exception raised
 * when it was never registered.
 */
package org.beldetec.android.core.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import org.beldetec.android.core.utils.BtUtils
import org.beldetec.android.core.utils.WuQiLog

class BluetoothUtil(val context: Context) {

    private val TAG = javaClass.simpleName

    /**
     * A null adapter means the device has no Bluetooth, which checkBluetoothPermission reports as
     * -1.
     */
    var bluetoothAdapter: BluetoothAdapter? = BtUtils.getBluetoothAdapter(context)
    var changed: BluetoothStateChanged? = null
    var bluetoothPermission: BluetoothPermission? = null

    interface BluetoothStateChanged {
        fun stateOff()
        fun stateOn()
        fun stateTurningOn()
        fun stateTurningOff()
    }

    interface BluetoothPermission {
        fun handleUnSupport()
        fun handleSetLocal()
        fun handleNormal()
        fun openBluetooth()
    }

    fun start() {
        handleBluetoothPermission()
        registerStateChangedBroadcast()
    }

    companion object {
        // 请求启动蓝牙
        const val REQUEST_ENABLE_BT = 130
        // 设置定位
        const val REQUEST_LOCAL_BT = 120
    }

    fun registerStateChangedBroadcast() {
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        context.registerReceiver(bluetoothStateChangedReceiver, filter)
    }

    /**
     * Returns a code from checks made in this order: -1 no adapter, -2 GPS provider disabled, -3
     * adapter disabled, 0 all met. For example, with GPS and Bluetooth both off the result is -2,
     * so openBluetooth is not requested until location is turned on and the check runs again.
     */
    private fun checkBluetoothPermission(): Int {
        if (bluetoothAdapter == null) {
            return -1
        }

        val locationManager: LocationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return -2
        }

        // Reached only after the null check above returned early for a missing adapter.
        if (!bluetoothAdapter!!.isEnabled) {
            return -3
        }

        return 0
    }

    /**
     * Only the one callback matching the first failed check is invoked; nothing happens while
     * bluetoothPermission is null.
     */
    fun handleBluetoothPermission() {
        when (checkBluetoothPermission()) {
            -1 -> bluetoothPermission?.handleUnSupport()
            -2 -> bluetoothPermission?.handleSetLocal()
            -3 -> bluetoothPermission?.openBluetooth()
            0 -> bluetoothPermission?.handleNormal()
        }
    }

    fun unregisterReceiver() {
        try {
            context.unregisterReceiver(bluetoothStateChangedReceiver)
        } catch (e: Exception) {
            // the receiver may not be registered
        }
    }

    private val bluetoothStateChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing EXTRA_STATE falls back to -1, which matches no branch, so that
                    // broadcast is ignored.
                    when (intent!!.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                        BluetoothAdapter.STATE_OFF -> {
                            WuQiLog.logI(
                                TAG,
                                "bluetoothStateChangedReceiver onReceive---------蓝牙已经关闭"
                            )
                            changed?.stateOff()
                        }
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            WuQiLog.logI(
                                TAG,
                                "bluetoothStateChangedReceiver onReceive---------蓝牙正在关闭中"
                            )
                            changed?.stateTurningOff()
                        }
                        BluetoothAdapter.STATE_ON -> {
                            WuQiLog.logI(
                                TAG,
                                "bluetoothStateChangedReceiver onReceive---------蓝牙已经打开"
                            )
                            changed?.stateOn()
                        }
                        BluetoothAdapter.STATE_TURNING_ON -> {
                            WuQiLog.logI(
                                TAG,
                                "bluetoothStateChangedReceiver onReceive---------蓝牙正在打开中"
                            )
                            changed?.stateTurningOn()
                        }
                    }
                }
            }
        }
    }
}
