/*
 * Wraps Bluetooth system lookups and calls BluetoothDevice pairing methods by reflection,
 * resolving each method by name on every call. Reflection failures reach the caller from each
 * @Throws method except setPin, which catches them itself.
 */
package org.beldetec.android.core.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * description:  蓝牙工具类
 */
object BtUtils {
    fun getBluetoothManager(context: Context): BluetoothManager {
        return context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }

    /**
     * Null when the device has no Bluetooth adapter.
     */
    fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        return getBluetoothManager(context).adapter
    }

    fun getRemoteDevice(context: Context, address: String): BluetoothDevice? {
        // Returns null both when there is no adapter and when the adapter rejects the address with
        // IllegalArgumentException, so callers cannot tell the two cases apart.
        try {
            val bluetoothAdapter = getBluetoothAdapter(context) ?: return null
            return bluetoothAdapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        return null
    }

    @Throws(Exception::class)
    fun createBond(btDevice: BluetoothDevice): Boolean {
        // getMethod only finds public methods, inherited ones included.
        val createBondMethod = btDevice.javaClass.getMethod("createBond")
        return createBondMethod.invoke(btDevice) as Boolean
    }

    @Throws(Exception::class)
    fun removeBond(btDevice: BluetoothDevice?): Boolean {
        // A null device returns false without any reflection.
        if(btDevice == null) {
            return false
        }
        val removeBondMethod = btDevice.javaClass.getMethod("removeBond")
        return removeBondMethod.invoke(btDevice) as Boolean
    }

    @Throws(Exception::class)
    fun setPin(btClass: Class<out BluetoothDevice>, btDevice: BluetoothDevice?, str: String): Boolean {
        try {
            // getDeclaredMethod searches only btClass itself, not its superclasses, for a setPin
            // that takes a byte array. The string is encoded as UTF-8, the default for
            // toByteArray.
            val setPinMethod = btClass.getDeclaredMethod("setPin", ByteArray::class.java)
            val returnValue = setPinMethod.invoke(btDevice, str.toByteArray()) as Boolean
            WuQiLog.logI("returnValue", "" + returnValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns true in every case; the invoked result is only logged.
        return true
    }

    // 取消用户输入
    @Throws(Exception::class)
    fun cancelPairingUserInput(btClass: Class<*>, device: BluetoothDevice?): Boolean {
        val cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput")
        // Method.invoke on an instance method with a null device throws NullPointerException,
        // which propagates like other reflection errors.
        return cancelPairingUserInputMethod.invoke(device) as Boolean
    }

    // 取消配对
    @Throws(Exception::class)
    fun cancelBondProcess(btClass: Class<*>, device: BluetoothDevice?): Boolean {
        val cancelBondProcessMethod = btClass.getMethod("cancelBondProcess")
        return cancelBondProcessMethod.invoke(device) as Boolean
    }

    // 确认配对
    @Throws(Exception::class)
    fun setPairingConfirmation(btClass: Class<*>, device: BluetoothDevice?, isConfirm: Boolean) {
        // Boolean.TYPE is the primitive boolean class, so the lookup matches a boolean parameter,
        // not java.lang.Boolean.
        val setPairingConfirmation = btClass.getDeclaredMethod("setPairingConfirmation", java.lang.Boolean.TYPE)
        setPairingConfirmation.invoke(device, isConfirm)
    }

    // 打印类的属性和方法
    fun printAllInform(clsShow: Class<*>) {
        try {
            // 取得所有方法
            val allMethods = clsShow.methods
            var i:Int
            i = 0
            while(i < allMethods.size) {
                WuQiLog.logI("method name", allMethods[i].name + ";and the i is:" + i)
                ++i
            }
            // 取得所有公有字段
            val allFields = clsShow.fields
            i = 0
            while(i < allFields.size) {
                val name = allFields[i].name
                WuQiLog.logI("Field name", name)
                ++i
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
