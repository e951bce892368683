/*
 * Receives raw response bytes when a HandleRecord has no record context.
 */
package org.beldetec.android.sdk.upgrade

interface MutualDeviceInfo {
    fun receiveOriginalData(response: ByteArray)
}
