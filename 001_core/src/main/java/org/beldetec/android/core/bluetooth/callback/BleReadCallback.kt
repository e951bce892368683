package org.beldetec.android.core.bluetooth.callback

/**
 * 蓝牙特征内容读callback
 * */
interface BleReadCallback {
    /**
     * 读写读取成功
     *
     * @param data 读取到的数据
     */
    fun onReadSuccess(data: ByteArray)

    /**
     * 读特征值读取失败
     */
    fun onReadFailure()
}
