/*
 * Manages one GATT client connection and the notify, write and MTU traffic over it. connectGatt
 * opens the client, and the shared bluetoothGattCallback drives what follows: a successful connect
 * starts service discovery, and the discovery result sets connState to Connected or tears the
 * client down with ConnectFail. notify and write find the service and characteristic by UUID
 * strings, store the caller's callback in a map keyed by characteristic UUID, and submit the
 * request. The GATT callbacks later scan those maps and call every entry whose UUID matches.
 * Services are only found after discovery has finished, so notify and write should follow a
 * Connected state.
 */
package org.beldetec.android.core.bluetooth.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import org.beldetec.android.core.bluetooth.BaseController
import org.beldetec.android.core.bluetooth.BluetoothStatus
import org.beldetec.android.core.bluetooth.callback.ConnectCallback
import org.beldetec.android.core.bluetooth.callback.MtuChangeCallback
import org.beldetec.android.core.bluetooth.callback.NotifyCallback
import org.beldetec.android.core.bluetooth.callback.WriteCallback
import org.beldetec.android.core.utils.WuQiLog
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * description：ble控制器用于发起并管理ble连接并收发数据
 */
@SuppressLint("MissingPermission")
class BLEController : BaseController() {

    /**
     * The default descriptor that notify writes ENABLE_NOTIFICATION_VALUE to when the caller
     * passes none. BLEManager.notify always relies on this default.
     */
    companion object {
        private const val UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR =
            "00002902-0000-1000-8000-00805f9b34fb"
    }

    private val TAG = BLEController::class.java.simpleName

    /**
     * The client that every operation goes through. It is null until the first connect, set by
     * connectGatt, and set again from the gatt that onConnectionStateChange and
     * onServicesDiscovered receive.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Only the callback from the latest requestMtu call is kept, and onMtuChanged reports to it.
     */
    private var mtuChangeCallBack: MtuChangeCallback? = null

    // 设备监听回调集合
    private val bleNotifyCallbackHashMap: ConcurrentHashMap<String, Pair<String, NotifyCallback>> =
        ConcurrentHashMap()
    /**
     * Keyed by the characteristic UUID string exactly as the caller gave it, so a second write or
     * notify on the same characteristic replaces the earlier callback. The pair repeats the key so
     * the callback loops can match on the pair alone.
     */
    private val bleWriteCallbackHashMap: ConcurrentHashMap<String, Pair<String, WriteCallback>> =
        ConcurrentHashMap()

    /**
     * Replaces any earlier callback, since the inherited connectCallback field holds only one.
     */
    fun addConnectCallback(connectCallback: ConnectCallback) {
        WuQiLog.logE(TAG, "add connectCallback=$connectCallback")
        this.connectCallback = connectCallback
    }

    fun removeConnectCallback() {
        connectCallback = null
    }

    /**
     * 连接指定的蓝牙设备
     */
    @Synchronized
    fun connectGatt(context: Context, device: BluetoothDevice?): Boolean {
        WuQiLog.logI(TAG, "ble connect $device; ")
        // A null device returns false before any state changes, so onStartConnect is not called
        // and connState keeps its old value.
        device ?: return false
        // onStartConnect fires before connState is set to Connecting.
        this.currentDevice = device
        connectCallback?.onStartConnect()
        connState = BluetoothStatus.Connecting
        // A client still open from an earlier connect is released before the new one replaces it.
        closeBluetoothGatt()
        //根据版本 判断用那个连接方法
        bluetoothGatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //执行连接。bluetoothGatt如果是空的则代表连接失败。
            device.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_AUTO)
        } else {
            // Below API 23 the overload without a transport argument is used. With autoConnect set
            // to false, a direct connection is attempted at once.
            device.connectGatt(context, false, bluetoothGattCallback)
        }

        //再次判断下bluetoothGatt是否为空。
        return bluetoothGatt != null
    }

    /**
     * 通过反射调用refresh，清除设备缓存
     */
    @Synchronized
    private fun refreshDeviceCache() {
        // BluetoothGatt.refresh is reached by reflection. Any failure, such as a missing method or
        // an invocation error, is logged and swallowed, so the teardown in onServicesDiscovered
        // still goes on to close.
        try {
            //通过反射获取BluetoothGatt中的refresh方法
            val refresh = BluetoothGatt::class.java.getMethod("refresh")
            if (bluetoothGatt != null) {
                //执行该方法。
                val success = refresh.invoke(bluetoothGatt) as Boolean
                WuQiLog.logI(TAG, "refreshDeviceCache, is success:  $success")
            }
        } catch (e: Exception) {
            WuQiLog.logE(TAG, "exception occur while refreshing device: ", e)
        }
    }

    /**
     * 断开蓝牙连接
     */
    @Synchronized
    fun disconnectGatt() {
        // Only starts the disconnect. The client stays open until onConnectionStateChange reports
        // STATE_DISCONNECTED and closes it, or until closeBluetoothGatt is called.
        bluetoothGatt?.disconnect()
    }

    /**
     * 关闭GATT客户端
     */
    @Synchronized
    fun closeBluetoothGatt() {
        // The field keeps its reference after close. It is replaced by the next connectGatt or by
        // the next gatt handed to the callbacks.
        bluetoothGatt?.close()
    }

    /**
     * 请求修改MTU，结果通过回调器返回
     */
    fun requestMtu(mtu: Int, mtuChangeCallBack: MtuChangeCallback): Boolean {
        // The callback is stored before the request so that onMtuChanged finds it. With no client
        // the call returns false, and the callback stays stored.
        this.mtuChangeCallBack = mtuChangeCallBack
        return bluetoothGatt?.requestMtu(mtu) ?: false
    }

    /**
     * 请求连接优先级
     */
    fun requestConnectionPriority(connectionPriority: Int): Boolean {
        // Returns false when there is no client. The priority value is passed to BluetoothGatt
        // without any check.
        return bluetoothGatt?.requestConnectionPriority(connectionPriority) ?: false
    }

    /**
     * 打开蓝牙notify功能
     */
    fun notify(
        uuidServiceString: String,
        uuidNotifyString: String,
        descriptorString: String = UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR,
        callback: NotifyCallback
    ) {
        // The callback is registered before any check, so its entry stays in the map even when
        // this call fails early. onDescriptorWrite and onCharacteristicChanged look it up by
        // characteristic UUID.
        bleNotifyCallbackHashMap[uuidNotifyString] = Pair(uuidNotifyString, callback)

        if (bluetoothGatt == null) {
            callback.onNotifyFailure()
            return
        }
        //通过UUID获取可通信的服务
        val gattService = bluetoothGatt!!.getService(UUID.fromString(uuidServiceString))
        if (gattService == null) {
            WuQiLog.logI(TAG, "notify gattService=null")
            callback.onNotifyFailure()
            return
        }

        //通过UUID获取指定的characteristic
        val gattCharacteristic = gattService.getCharacteristic(UUID.fromString(uuidNotifyString))
        // A missing characteristic and a missing descriptor both end as a null descriptor and take
        // the same failure path.
        val gattDescriptor = gattCharacteristic
            ?.getDescriptor(UUID.fromString(descriptorString))
        if (gattDescriptor == null) {
            WuQiLog.logI(TAG, "notify gattCharacteristic or gattDescriptor=null")
            callback.onNotifyFailure()
            return
        }

        // 核心逻辑：先调用 setCharacteristicNotification
        bluetoothGatt!!.setCharacteristicNotification(gattCharacteristic, true)
        // Only the local value is set here. Success is not reported by this method; it arrives
        // later in onDescriptorWrite.
        gattDescriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // A write that the stack does not take (another GATT operation pending) never reaches
        // onDescriptorWrite, so it fails here.
        if (!bluetoothGatt!!.writeDescriptor(gattDescriptor)) {
            WuQiLog.logE(TAG, "gatt writeDescriptor fail")
            callback.onNotifyFailure()
        }
    }

    /**
     * 刷新
     */
    fun refresh(): Boolean {
        // Makes the same reflective call as refreshDeviceCache, but without the lock, and returns
        // its result. It gives false when there is no client or when the call throws.
        try {
            val localMethod = BluetoothGatt::class.java.getMethod("refresh")
            if (localMethod != null && bluetoothGatt != null) {
                val value = localMethod.invoke(bluetoothGatt) as Boolean
                WuQiLog.logI(TAG, "refreshDeviceCache, is success:  $value")
                return value
            }
        } catch (e: Exception) {
            WuQiLog.logI(TAG, "exception occur while refreshing device: " + e.message)
            e.printStackTrace()
        }
        return false
    }

    /**
     * 写蓝牙设备数据
     */
    fun write(
        uuidServiceString: String,
        uuidWriteString: String,
        data: ByteArray,
        callback: WriteCallback
    ) {
        // Unlike notify, the callback is registered only after this check, so a call without a
        // client leaves the write map unchanged. This method reports only failures; success comes
        // later through onCharacteristicWrite.
        if (bluetoothGatt == null) {
            WuQiLog.logE(TAG, "writeCharacteristic the bluetoothGatt is empty")
            callback.onWriteFailure()
            return
        }
        // 设置回调
        bleWriteCallbackHashMap[uuidWriteString] = Pair(uuidWriteString, callback)

        //通过UUID获取可写入数据的特征值
        val gattService = bluetoothGatt!!.getService(UUID.fromString(uuidServiceString))
        if (gattService == null) {
            WuQiLog.logI(TAG, "write gattService=null")
            callback.onWriteFailure()
            return
        }
        // A null characteristic counts as not writable below. For example, a characteristic with
        // only PROPERTY_READ and PROPERTY_NOTIFY gives 0 after the mask and fails, while one with
        // only PROPERTY_WRITE_NO_RESPONSE passes.
        val gattCharacteristic = gattService.getCharacteristic(UUID.fromString(uuidWriteString))

        // 判定特征是否存在且支持写入操作，PROPERTY_WRITE 和 PROPERTY_WRITE_NO_RESPONSE 都可以用来写入
        val isWritable = gattCharacteristic != null &&
            (gattCharacteristic.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0

        // 若该特征不支持写入操作，则记录错误日志并调用 onWriteFailure 回调
        if (!isWritable) {
            WuQiLog.logE(TAG, "this characteristic not support write!")
            callback.onWriteFailure()
            return
        }

        // 将数据写入特征值（此时数据存储在本地，尚未通过蓝牙发送）
        val isSetValueSuccess = gattCharacteristic.setValue(data)

        // 若数据写入特征值失败，则记录错误日志并调用 onWriteFailure 回调
        if (!isSetValueSuccess) {
            WuQiLog.logE(TAG, "Updates the locally stored value of this characteristic fail")
            callback.onWriteFailure()
            return
        }

        // 调用 Android 蓝牙 API 的 writeCharacteristic 方法，将特征值中的数据通过蓝牙发送出去
        val isWriteSuccess = bluetoothGatt!!.writeCharacteristic(gattCharacteristic)

        // 若写入请求提交失败（非数据发出失败），则记录错误日志并调用 onWriteFailure 回调
        if (!isWriteSuccess) {
            WuQiLog.logE(TAG, "gatt writeCharacteristic fail")
            callback.onWriteFailure()
        }
    }

    /**
     * The single callback object given to every connectGatt call. It is the only path by which
     * GATT results reach the notify, write, MTU and connection-state consumers.
     */
    private val bluetoothGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?
        ) {
            super.onCharacteristicChanged(gatt, characteristic)

            WuQiLog.logI(
                TAG, "onCharacteristicChanged notify or indicate value=" + characteristic?.value
            )
            // Every entry whose stored UUID matches is called. The comparison ignores case because
            // UUID.toString yields lowercase, so a key the caller wrote in uppercase still
            // matches. Entries are never removed here.
            val iterator = bleNotifyCallbackHashMap.entries.iterator()
            while (iterator.hasNext()) {
                val entity = iterator.next()
                val pair = entity.value
                val notifyUUid = pair.first
                val callback = pair.second
                if (characteristic?.uuid.toString().equals(notifyUUid, true)) {
                    callback.onCharacteristicChanged(characteristic?.value)
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)

            WuQiLog.logI(TAG, "onMtuChanged mtu=$mtu")

            // mtu超过512时按512回调
            if (mtu > 512) {
                // For example, a reported 517 reaches the callback as 512, while 247 passes
                // unchanged. The status is not examined, so the callback receives the mtu value
                // whatever the outcome.
                mtuChangeCallBack?.onMtuChanged(512)
            } else {
                mtuChangeCallBack?.onMtuChanged(mtu)
            }
        }

        override fun onConnectionStateChange(
            gatt: BluetoothGatt?, status: Int, newState: Int
        ) {
            super.onConnectionStateChange(gatt, status, newState)

            WuQiLog.logI(
                TAG,
                "onConnectionStateChange status=$status newState=$newState currentThread: ${Thread.currentThread().id}"
            )

            //赋值托管的GATT
            bluetoothGatt = gatt
            // Only success together with STATE_CONNECTED starts discovery, and connState stays
            // Connecting until onServicesDiscovered. A STATE_CONNECTED with a non-success status
            // matches neither branch, so only the stored gatt changes.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                WuQiLog.logI(
                    TAG,
                    "onConnectionStateChange connect success ,then start discoverServices..."
                )
                //连接成功，开启扫描当前的服务
                bluetoothGatt?.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect, whatever its status, sets the state and closes the client, so
                // later operations need a new connectGatt.
                connState = BluetoothStatus.DisConnected("onConnectionStateChange BluetoothProfile.STATE_DISCONNECTED")
                closeBluetoothGatt()
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            WuQiLog.logI(
                TAG, "onCharacteristicWrite characteristic=" + characteristic?.value
            )

            // Matches entries the same way as onCharacteristicChanged. The status decides between
            // success and failure for each matching entry, and entries stay registered for later
            // writes to that characteristic.
            val iterator = bleWriteCallbackHashMap.entries.iterator()
            while (iterator.hasNext()) {
                val entity = iterator.next()
                val pair = entity.value
                val writeUUid = pair.first
                val callback = pair.second
                if (characteristic?.uuid.toString().equals(writeUUid, true)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onWriteSuccess(characteristic?.value)
                    } else {
                        callback.onWriteFailure()
                    }
                }
            }
        }

        //扫描完服务后执行的回调，在这里进行一些和设备沟通握手的数据交换请求。
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)

            WuQiLog.logI(
                TAG,
                """BluetoothGattCallback：onServicesDiscovered status: $status currentThread: ${Thread.currentThread().id}""".trimIndent()
            )
            //记录这次托管的GATT
            bluetoothGatt = gatt
            // This local shadows the inherited property, hence the this@BLEController qualifier
            // below. On failure the cache refresh runs after disconnect but before close, while
            // the client reference is still in use.
            val connState: BluetoothStatus = if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothStatus.Connected
            } else {
                disconnectGatt()
                refreshDeviceCache()
                closeBluetoothGatt()
                BluetoothStatus.ConnectFail("onServicesDiscovered gatt fail")
            }

            //发送连接状态。
            this@BLEController.connState = connState
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)

            WuQiLog.logE(
                TAG,
                "onDescriptorWrite status is status=$status  descriptor=${descriptor?.uuid} descriptor?.characteristic?.uuid=${descriptor?.characteristic?.uuid}",
            )

            // This is where notify learns its result. The parent characteristic of the written
            // descriptor is matched against the notify map.
            val iterator = bleNotifyCallbackHashMap.entries.iterator()
            while (iterator.hasNext()) {
                val entity = iterator.next()
                val pair = entity.value
                val notifyUUid = pair.first
                val callback = pair.second
                if (descriptor?.characteristic?.uuid.toString().equals(notifyUUid, true)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onNotifySuccess()
                    } else {
                        callback.onNotifyFailure()
                    }
                }
            }
        }
    }
}
