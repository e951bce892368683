/*
 * Fixed UUID strings for SPP sockets and for BLE services with their write, notify and indicate
 * characteristics, grouped by device family.
 */
package org.beldetec.android.core.base

/**
 * 描述 SPP或BLE相关的UUID的详细配置
 */
object UUIDValue {
    /**
     * 勿动SPP的UUID
     */
    const val SPP_CLI_UUID = "00007033-0000-1000-8000-00805F9B34FB"
    const val SPP_OTA_UUID = "00007034-0000-1000-8000-00805F9B34FB"
    const val SPP_DUMP_UUID = "00007035-0000-1000-8000-00805F9B34FB"

    /**
     * This value differs from the other SPP entries, which share a common base and vary only in
     * the leading segment.
     */
    const val SPP_CLI_UUID_2093 = "00001101-0000-1000-8000-00805F9B34FB"
    const val SPP_SOUND_UUID_3939 = "0CF12D31-FAC3-4553-BD80-D6832E7B3939"
    const val SPP_SOUND_UUID_3936 = "00002023-0000-1000-8000-00805F9B34FB"
    const val SPP_RECORD = "00002024-0000-1000-8000-00805F9B34FB"

    /**
     * 勿动BLE的UUID
     */
    const val OTA_SERVICE_XIAOMI = "0000AF00-0000-1000-8000-00805F9B34FB"
    const val BLE_WRITE_REQUEST_XIAOMI = "0000AF05-0000-1000-8000-00805F9B34FB"
    const val BLE_NOTIFY_RESPONSE_XIAOMI = "0000AF06-0000-1000-8000-00805F9B34FB"
    /**
     * Notify and indicate constants in every BLE group hold the same string, so both name one
     * characteristic.
     */
    const val BLE_INDICATE_RESPONSE_XIAOMI = "0000AF06-0000-1000-8000-00805F9B34FB"

    /**
     * OTA_SERVICE_WUQI, CLI_SERVICE and SPP_CLI_UUID all hold the same string, so the OTA and CLI
     * groups sit under one service and differ only in their characteristic values.
     */
    const val OTA_SERVICE_WUQI = "00007033-0000-1000-8000-00805F9B34FB"
    const val BLE_WRITE_REQUEST_WUQI = "00002001-0000-1000-8000-00805F9B34FB"
    const val BLE_NOTIFY_RESPONSE_WUQI = "00002002-0000-1000-8000-00805F9B34FB"
    const val BLE_INDICATE_RESPONSE_WUQI = "00002002-0000-1000-8000-00805F9B34FB"

    const val CLI_SERVICE = "00007033-0000-1000-8000-00805F9B34FB"
    const val BLE_CLI_WRITE_REQUEST_WUQI = "00001001-0000-1000-8000-00805F9B34FB"
    const val BLE_CLI_NOTIFY_RESPONSE_WUQI = "00001002-0000-1000-8000-00805F9B34FB"
    const val BLE_CLI_INDICATE_RESPONSE_WUQI = "00001002-0000-1000-8000-00805F9B34FB"
    /**
     * BES蓝牙芯片默认BLE UUID值
     */
    const val OTA_SERVICE_BES = "66666666-6666-6666-6666-666666666666"
    /**
     * Write, notify and indicate all share one value in this group.
     */
    const val BLE_WRITE_REQUEST_BES = "77777777-7777-7777-7777-777777777777"
    const val BLE_NOTIFY_RESPONSE_BES = "77777777-7777-7777-7777-777777777777"
    const val BLE_INDICATE_RESPONSE_BES = "77777777-7777-7777-7777-777777777777"

}
