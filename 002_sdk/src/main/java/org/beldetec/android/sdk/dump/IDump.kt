/*
 * Contract for registering the dump state that should receive incoming data.
 */
package org.beldetec.android.sdk.dump

/**
 * 功能：Dump协议接口
 */
interface IDump {

    fun initState(logState: DumpLogState)
}
