/*
 * Base for controllers that track one device's connection state. Subclasses set currentDevice and
 * connectCallback, then assign connState, and the setter turns each real change into a single
 * callback.
 */
package org.beldetec.android.core.bluetooth

import android.bluetooth.BluetoothDevice
import org.beldetec.android.core.bluetooth.callback.ConnectCallback
import org.beldetec.android.core.utils.WuQiLog

/**
 * @description 所有Controller的基类
 */
abstract class BaseController {

    private val TAG = javaClass.simpleName

    /**
     * Needs to be non-null before connState changes to anything but Idle, because the callbacks
     * pass it with !!.
     */
    var currentDevice: BluetoothDevice? = null
        protected set

    var connectCallback: ConnectCallback? = null
        protected set

    // 连接状态监听
    var connState: BluetoothStatus = BluetoothStatus.Idle
        /**
         * Logs every assignment, even when the value does not change, and only a changed value
         * reaches the callbacks.
         */
        protected set(value) {
            WuQiLog.logE(TAG, "BluetoothStatus $connState --->change to---> $value")
            // ConnectFail and DisConnected are plain classes, so equality is by instance and a
            // fresh instance of either always counts as a change.
            if (connState != value) {
                //状态改变了 回调监听
                when (value) {
                    is BluetoothStatus.ConnectFail -> {
                        //连接爆炸 不是连接失败 是连接过程中发生了问题 比如in.read()异常 啥啥的
                        connectCallback?.onConnectFail(currentDevice!!)
                    }
                    BluetoothStatus.Connected -> {
                        //连接成功 可以干事情了
                        connectCallback?.onConnectSuccess(currentDevice!!)
                    }
                    BluetoothStatus.Connecting -> {
                        connectCallback?.onConnecting(currentDevice!!)
                    }
                    is BluetoothStatus.DisConnected -> {
                        // The field is not updated yet, so connState is still the old state:
                        // Connecting to DisConnected gives onConnectFail, and Connected to
                        // DisConnected gives onDisConnected.
                        when (connState) {
                            BluetoothStatus.Connecting -> {
                                //连接前的插口 底层是通知失败 故回调连接失败
                                connectCallback?.onConnectFail(currentDevice!!)
                            }
                            BluetoothStatus.Connected -> {
                                //连接成功后断开的
                                connectCallback?.onDisConnected(currentDevice!!)
                            }
                            else -> {
                                // Reached when the old state was Idle, ConnectFail or
                                // DisConnected.
                                WuQiLog.logE(TAG, "有其他未知情况")
                            }
                        }
                    }
                    BluetoothStatus.Idle -> {

                    }
                }
                // Stored only after the callback, so a callback that reads connState still sees
                // the previous state.
                field = value
            }
        }

}
