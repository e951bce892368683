/*
 * Process-wide singleton for classic Bluetooth SPP. It sends scanning to an SppScanner and sends
 * connecting, writing and reconnecting to an SppController built around a data-interaction object.
 * Incoming bytes from the controller are passed to whichever AcceptCallBack is set at that moment.
 * UUIDs live in SppController's shared fields: the init block sets a default, and setUUID replaces
 * it. A broadcast receiver, active only after registerBroadcast, turns ACL disconnects of the
 * controller's current device into onConnectFail plus a connection-state reset.
 */
package org.beldetec.android.core.bluetooth.classic

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.beldetec.android.core.base.UUIDValue
import org.beldetec.android.core.bluetooth.BaseManager
import org.beldetec.android.core.bluetooth.callback.BtScanCallback
import org.beldetec.android.core.bluetooth.callback.ConnectCallback
import org.beldetec.android.core.bluetooth.scanner.SppScanner
import org.beldetec.android.core.utils.AppUtils
import org.beldetec.android.core.utils.WuQiLog

/**
 * Permission lint is suppressed for the whole class, so callers must hold the Bluetooth and
 * location permissions before calling any method.
 */
@SuppressLint("MissingPermission")
class SPPManager : BaseManager() {
    private val TAG: String = this.javaClass.getName()
    /**
     * The application context is used so the receiver registration is not tied to an Activity.
     */
    private var context: Application = AppUtils.getApp()

    /**
     * 蓝牙适配器
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * 外部app主动调用接口接收对应的方法
     */
    var acceptCallBack: AcceptCallBack? = null

    /**
     * Sets the shared SppController fields, which the controller and every other user see alike;
     * secure and insecure values may differ here.
     */
    fun setUUID(secureUuid: String, insecureUuid: String) {
        SppController.insecureUuid = insecureUuid
        SppController.secureUuid = secureUuid
    }


    /**
     * 数据交互接口
     */
    private var sppDataInteraction: SppController.SppDataInteraction = object : SppController.SppDataInteraction {
            override fun messageWrite(buffer: ByteArray?, result: Boolean) {

            }

            override fun messageRead(buffer: ByteArray) {
                // Bytes that arrive while no AcceptCallBack is set are dropped.
                acceptCallBack?.onAccept(buffer)
            }
        };

    /**
     * 蓝牙扫描对象
     */
    private var scanner: SppScanner? = SppScanner(context)

    /**
     * 数据交互联系对象
     */
    private var bluetoothConnector: SppController? = SppController(sppDataInteraction)

    /**
     * This block runs after the property initializers above it, so the controller already exists
     * when both UUID fields get the same default.
     */
    init {
        SppController.insecureUuid = UUIDValue.SPP_CLI_UUID_2093
        SppController.secureUuid = UUIDValue.SPP_CLI_UUID_2093
    }

    /**
     * 要确保当前开启了定位权限和蓝牙权限再注册广播
     */
    fun registerBroadcast() {
        val filter = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST) //这些蓝牙的广播
        // btConnectionReceiver is initialized when the object is constructed, so it is non-null
        // here even though it is declared below.
        context.registerReceiver(btConnectionReceiver, filter)
    }

    /**
     * 蓝牙广播
     */
    private val btConnectionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                // Broadcasts without an action are ignored.
                if (intent == null || action == null) return
                // Broadcasts without an EXTRA_DEVICE extra are ignored as well.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                when (action) {
                    BluetoothDevice.ACTION_PAIRING_REQUEST -> WuQiLog.logI(
                        "BluetoothSpp",
                        " ACTION_PAIRING_REQUEST " + device.address
                    )
                    // A requested disconnect is handled like a completed one: the callback gets
                    // onConnectFail and the connection state is reset. Other devices' links are
                    // not this one's.
                    BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                        // With no current device the right side is null, and a real address never
                        // equals null, so every such event returns here.
                        if (device.address != bluetoothConnector?.currentDevice?.address) return
                        WuQiLog.logI(
                            "ACTION_ACL_DISCONNECTED",
                            " 蓝牙断开 " + device.address
                        )
                        bluetoothConnector?.connectCallback?.onConnectFail(device)
                        bluetoothConnector?.resetConnState()
                        // The logged state is the value after the reset; no UI update is triggered
                        // from here.
                        WuQiLog.logI(
                            TAG, " bluetoothChatService?.state " + bluetoothConnector?.connState + " 但是不通知bluetoothChatService修改UI"
                        )
                    }
                }
            }
        }

    /**
     * 打开蓝牙
     */
    fun enableBluetooth() {
        scanner?.enableBluetooth()
    }

    /**
     * Discovery Bluetooth device
     *
     * @param scanCallback 回调接口
     */
    fun scanDevice(scanCallback: BtScanCallback) {
        scanner?.startScan(scanCallback)
    }

    /**
     * Cancel discovery
     */
    fun cancelScan() {
        scanner?.cancelScan()
    }

    /**
     * 断开连接
     */
    fun disConnect() {
        WuQiLog.logI(TAG, "disConnect ")
        // Only the controller is stopped; registered callbacks and the receiver stay in place.
        bluetoothConnector?.stop()
    }

    /**
     * Discovery is cancelled first because an active discovery slows connection setup; the
     * callback is added before connect starts, so it sees every stage.
     */
    fun connectDevice(device: BluetoothDevice, connectCallBack: ConnectCallback? = null) {
        //1. Cancel discovery
        cancelScan()
        // A null callback adds nothing, and connect still runs.
        if (connectCallBack != null) {
            bluetoothConnector?.addConnectCallback(connectCallBack)
        }
        //2. Attempt to connect to the device
        bluetoothConnector?.connect(device, true)
    }

    /**
     * Attempt to connect to the device
     *
     * @param address         mac
     * @param connectCallBack 连接回调
     */
    fun connectDevice(address: String, connectCallBack: ConnectCallback? = null) {
        // Unlike the device overload, this overload does not cancel discovery before connecting.
        if (connectCallBack != null) {
            bluetoothConnector?.addConnectCallback(connectCallBack)
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC, so a bad address
        // fails before connect is reached.
        bluetoothConnector?.connect(bluetoothAdapter.getRemoteDevice(address)!!, true)
    }

    /**
     * Attach the device from a MAC address
     *
     * @param address mac
     * @return 设备对象
     */
    fun attachDeviceFormMac(address: String): BluetoothDevice {
        // This throws for a malformed address; it does not check whether the device is paired or
        // in range.
        return bluetoothAdapter.getRemoteDevice(address)
    }

    /**
     * Sends data
     *
     * @param out 需要发送的数据
     */
    fun write(out: ByteArray) {
        bluetoothConnector?.write(out)
    }

    /**
     * 重新连接
     */
    fun reConnect() {
        bluetoothConnector?.reConnect()
    }

    /**
     * 创建一个逻辑单例
     */
    private object SppManagerHolder {
        /**
         * The holder object is initialized on first access, so the manager, its scanner and its
         * controller are built once, lazily, under JVM class-initialization locking.
         */
        val sSppManager: SPPManager = SPPManager()
    }

    /**
     * 外部接口监测收到bluetooth传来的數據
     */
    interface AcceptCallBack {
        fun onAccept(data: ByteArray)
    }

    companion object {
        /**
         * 返回一個SppManager的单例
         * @return SppManager的单例
         */
        fun getInstance(): SPPManager {
            // The first call constructs the manager and writes the default UUIDs into
            // SppController.
            return SppManagerHolder.sSppManager
        }
    }
}
