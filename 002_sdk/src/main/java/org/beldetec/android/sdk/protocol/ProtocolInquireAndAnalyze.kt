/*
 * Common callback for protocol parsers: it turns a raw response into one of the MSG_ codes plus
 * optional decoded bytes.
 */
package org.beldetec.android.sdk.protocol

/**
 * 解析服务端发过来的数据
 *
 * 第一个参数是消息ID，第二个参数是解析后的返回数据。
 */
fun interface ProtocolInquireAndAnalyze {
    companion object {
        val TAG = this::class.java.simpleName

        const val MSG_CHECK_FAIL = 100
        const val MSG_CHECK_SUCCESS = 101
        const val MSG_CHECK_ERROR = -100
        const val MSG_IGNORE_THIS = 200
    }

    fun receiveOriginalData(response: ByteArray): Pair<Int, ByteArray?>
}
