/*
 * Holds one entry of the connected-device history. As a data class, it gets equality, hashing and
 * copy from its four constructor fields.
 */
package org.beldetec.android.sdk.protocol.sound

/**
 * 手机APP侧,连接历史设备实体类
 */
data class HistoryInformationBean(
    val length: Int,
    val status: Int,
    val mac: String,
    val phoneName: String,
) {
    /**
     * Replaces the generated form with one labelled, newline-ended line per field, with the name
     * first and the length last.
     */
    override fun toString(): String {
        val builder: StringBuilder = StringBuilder()
        builder.append("Device Name：")
            .append(phoneName)
            .append('\n')
        builder.append("Mac： ")
            .append(mac)
            .append('\n')
        builder.append("Status：")
            .append(status)
            .append('\n')
        builder.append("Length：")
            .append(length)
            .append('\n')
        return builder.toString()
    }
}
