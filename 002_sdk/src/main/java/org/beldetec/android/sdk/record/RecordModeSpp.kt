/*
 * Sends records over a serial Bluetooth link, and incoming bytes always go to the required record
 * context.
 */
package org.beldetec.android.sdk.record

import org.beldetec.android.core.communication.ICommunicationMode
import org.beldetec.android.core.communication.spp.BluetoothModeSpp
import org.beldetec.android.sdk.context.RecordContext

class RecordModeSpp(mode: ICommunicationMode? = null, recordContext: RecordContext) : HandleRecord(mode, recordContext) {

    /**
     * If mode is null or not a BluetoothModeSpp, the data is silently dropped.
     */
    override fun onWrite(data: ByteArray) {
        (mode as? BluetoothModeSpp)?.write(data)
    }
}
