/*
 * Base for Bluetooth transports: subclasses connect to a device, report start, success,
 * disconnection and failure through callbacks, and set UUIDs by type or custom strings.
 */
package org.beldetec.android.core.communication

import android.bluetooth.BluetoothDevice

abstract class BluetoothMode : CommunicationMode() {

	companion object {
		/**
		 * Kept in the companion object, so one status value is shared by every subclass and
		 * instance.
		 */
		var communicationConnectStatus = 0
	}

	protected val TAG: String = javaClass.simpleName

	abstract fun connect(
		remote: BluetoothDevice,
		startConnect: () -> Unit,
		connectSuccess: () -> Unit,
		disConnected: () -> Unit,
		connectedFail: () -> Unit
	)

	abstract fun disConnect(remote: BluetoothDevice? = null)

	abstract fun reConnect()

	abstract fun setUUIDType(type: Int)

	abstract fun setUUIDCustomValue(vararg uuid: String)

}
