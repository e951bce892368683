/*
 * Forwards bytes read from a communication mode to the record context, or to mutualDeviceInfo when
 * no context is given; subclasses implement onWrite for the outgoing side.
 */
package org.beldetec.android.sdk.record

import org.beldetec.android.core.communication.CommunicationMode
import org.beldetec.android.core.communication.ICommunicationMode
import org.beldetec.android.core.communication.IReadFromCommunication
import org.beldetec.android.sdk.context.RecordContext
import org.beldetec.android.sdk.upgrade.MutualDeviceInfo

abstract class HandleRecord(
    var mode: ICommunicationMode? = null,
    recordContext: RecordContext?) {

    var mutualDeviceInfo: MutualDeviceInfo? = null

    /**
     * The reader is installed only if mode is a CommunicationMode at construction, so a mode
     * assigned later gets no reader.
     */
    init {
        (mode as? CommunicationMode)?.readFromCommunication = object : IReadFromCommunication {
            override fun read(response: ByteArray) {
                // mutualDeviceInfo is read on each response, so setting it after construction
                // works; while it is null, the bytes are dropped.
                if (recordContext == null) mutualDeviceInfo?.receiveOriginalData(response)
                else recordContext.receiveOriginalData(response)

            }
        }
    }

    abstract fun onWrite(data: ByteArray)
}
