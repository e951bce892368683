/*
 * Defines the integer connection states that are written to communicationConnectStatus. Its
 * ConnectStatus annotation is a source-only IntDef, so lint can flag ints outside this set.
 */
package org.beldetec.android.core.communication.state

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * description:  连接状态定义
 */
object ConnectStatusDefine {

    /**
     * Negative values mark the end of a connection: -1 for disconnected and -2 for failed. The
     * values 0 to 3 follow a connection's progress from idle to connected.
     */
    const val WQ_STATUS_DIS_CONNECTED = - 1
    const val WQ_STATUS_IDLE = 0
    const val WQ_STATUS_START_CONNECT = 1
    const val WQ_STATUS_CONNECTING = 2
    const val WQ_STATUS_CONNECTED = 3
    const val WQ_STATUS_CONNECT_FAIL = - 2

    @IntDef(
        WQ_STATUS_DIS_CONNECTED, WQ_STATUS_IDLE, WQ_STATUS_START_CONNECT, WQ_STATUS_CONNECTING, WQ_STATUS_CONNECTED,
        WQ_STATUS_CONNECT_FAIL
    )
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class ConnectStatus
}
