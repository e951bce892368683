package org.beldetec.android.core.bluetooth.callback

/**
 * 协商mtu回调
 */
interface MtuChangeCallback {
    /**
     * MTU改变回调.
     *
     * @param mtu 协商完成后实际的MTU值
     */
    fun onMtuChanged(mtu: Int)
}
