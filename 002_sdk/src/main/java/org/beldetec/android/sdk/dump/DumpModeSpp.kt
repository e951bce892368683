/*
 * SPP transport for dumps: it stores the active state so that HandleDump routes reads to it, and
 * it writes packets only when the mode is a BluetoothModeSpp, otherwise doing nothing.
 */
package org.beldetec.android.sdk.dump

import org.beldetec.android.core.communication.ICommunicationMode
import org.beldetec.android.core.communication.spp.BluetoothModeSpp

/**
 * spp方式升级
 */
class DumpModeSpp(mode: ICommunicationMode? = null): HandleDump(mode) {

    override fun initState(logState: DumpLogState) {
        this.mLogState = logState
    }

    override fun onWrite(data: ByteArray) {
        (mode as? BluetoothModeSpp)?.write(data)
    }


}
