/*
 * Callbacks that the dump connection uses to report Bluetooth being off, connection progress,
 * connection results and coded UI updates.
 */
package org.beldetec.android.sdk.callback

interface DumpUIListener {

    //请求打开蓝牙
    fun showOpenBlueToothDevice()

    // 开始连接
    fun startConnect()

    // 显示连接中的状态
    fun showConnecting()

    fun showConnectSuccess()

    fun showConnectFail()

    //显示蓝牙断开连接
    fun showDisConnected()
    fun updateUI(code: Int, any: Any? = null)
}
