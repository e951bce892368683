// Stand-in for a BLE earbud, a device that is not rebuilt, on Robolectric's GATT shadows. It
// offers the service that BluetoothModeBle names (a write characteristic and a notify
// characteristic with its 0x2902 descriptor), takes what is written to it and answers through an
// EarbudProtocol with notifications computed from it. It also plays the phone's Bluetooth stack
// towards the library: callbacks arrive on a thread of its own and stop once the GATT is closed.
package org.beldetec.android.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf

class BleEarbudStandIn(
    private val device: BluetoothDevice,
    serviceUuid: String,
    writeUuid: String,
    notifyUuid: String,
    private val protocol: EarbudProtocol,
) {
    /** What the phone did to the earbud, in order: "subscribe <uuid>" and "write <bytes>". */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val notifyCharacteristic = BluetoothGattCharacteristic(
        UUID.fromString(notifyUuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
    ).apply { addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE)) }

    private val service = BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(
            UUID.fromString(writeUuid), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
        ))
        addCharacteristic(notifyCharacteristic)
    }

    private val stack = Executors.newSingleThreadExecutor()
    @Volatile private var subscribed = false
    lateinit var gatt: BluetoothGatt
        private set

    /** Accepts the GATT connection that the phone opened last; with failDiscovery, discovery fails. */
    fun accept(failDiscovery: Boolean = false) {
        gatt = shadowOf(device).bluetoothGatts.last()
        val phone = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(StackCallback(phone))
        if (!failDiscovery) shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(device.address)
        if (failDiscovery) deliver { phone.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE) }
    }

    /** The earbud goes out of range. */
    fun dropLink() = shadowOf(gatt).notifyDisconnection(device.address)

    /** Waits until every callback handed to the phone so far has run. */
    fun settle() = stack.submit {}.get()

    private fun deliver(callback: () -> Unit) {
        stack.execute { if (!shadowOf(gatt).isClosed) callback() }
    }

    private inner class StackCallback(private val phone: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            deliver { phone.onConnectionStateChange(gatt, status, newState) }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            deliver { phone.onServicesDiscovered(gatt, status) }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
            deliver { phone.onMtuChanged(gatt, mtu, status) }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.characteristic === notifyCharacteristic && descriptor.uuid == CLIENT_CONFIG) {
                subscribed = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                log.add("subscribe ${notifyCharacteristic.uuid}")
            }
            deliver { phone.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val request = characteristic.value.copyOf()
            log.add("write ${request.joinToString(" ") { "%02X".format(it) }}")
            deliver { phone.onCharacteristicWrite(gatt, characteristic, status) }
            protocol.answer(request).forEach { answer ->
                deliver {
                    if (subscribed) {
                        notifyCharacteristic.value = answer
                        phone.onCharacteristicChanged(gatt, notifyCharacteristic)
                    }
                }
            }
        }
    }

    private companion object {
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
