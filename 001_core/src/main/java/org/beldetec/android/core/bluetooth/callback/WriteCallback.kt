package org.beldetec.android.core.bluetooth.callback

/**
 * justWrite holds only the data from this write, and may be null.
 */
interface WriteCallback {
    /**
     * 写入成功回调
     * @param justWrite 当前这次写入的数据
     * */
    fun onWriteSuccess(justWrite: ByteArray?)

    /**
     * 写入失败回调
     * */
    fun onWriteFailure()
}
