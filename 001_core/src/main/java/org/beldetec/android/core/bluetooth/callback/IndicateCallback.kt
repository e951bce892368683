package org.beldetec.android.core.bluetooth.callback

/**
 * 蓝牙特征Indicate的Callback
 */
interface IndicateCallback {
    /**
     * Indicate设置成功.
     */
    fun onIndicateSuccess()

    /**
     * Indicate设置失败.
     */
    fun onIndicateFailure()

    /**
     * 接收Indications.
     *
     * @param data 接收到的数据
     */
    fun onCharacteristicChanged(data: ByteArray?)
}
