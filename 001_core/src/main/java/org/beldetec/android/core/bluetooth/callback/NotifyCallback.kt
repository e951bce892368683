package org.beldetec.android.core.bluetooth.callback

/**
 * 蓝牙特征notify的Callback
 */
interface NotifyCallback {
    /**
     * Notify设置成功
     */
    fun onNotifySuccess()

    /**
     * Notify设置失败.
     */
    fun onNotifyFailure()

    /**
     * 接收到notification数据.
     *
     * @param data 接收到的数据
     */
    fun onCharacteristicChanged(data: ByteArray?)
}
