/*
 * Builds outgoing command frames for a headset protocol and turns the device's replies into
 * listener callbacks. Each frame built here is a 2-byte header, a reserved byte, a 2-byte length,
 * a 2-byte command group taken from commandMap, optional data and a one-byte additive checksum.
 * attachCommandMessage checks the caller's arguments, attachCommandMessageData joins the data, and
 * handleDataPackaging adds the length and checksum. On the way in, receiveOriginalData checks the
 * header and status byte and returns a result code with the command group. handleReceiveResponse
 * takes such a group, maps it back to a commandMap key and routes it to a parser that reads fixed
 * offsets and calls CommandResultToViewListener3936. Two fields carry state between calls:
 * historyArray gathers multi-part history replies until every part has arrived, and phoneName
 * keeps the name that was sent so the reply handler can report it.
 */
package org.beldetec.android.sdk.protocol.sound

import org.beldetec.android.core.utils.ByteUtil
import org.beldetec.android.core.utils.ProtocolUtils
import org.beldetec.android.core.utils.WuQiLog
import org.beldetec.android.sdk.protocol.ProtocolInquireAndAnalyze
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.ACCESS_TO_ANC_STATUS
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.ALL_DEVICE_INFORMATION
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.CHANGE_EQ
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.CLEAR_DEVICE_REPORTED_DATA
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.CONNECT_HISTORY
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.CONNECT_NEW_DEVICE
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.CONNECT_THE_DEVICE
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.DELETE_CONNECT_HISTORY
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.DEVICE_CHARGING_STATUS
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.DEVICE_ELECTRICAL_VALUE
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.DEVICE_FIRMWARE_VERSION
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.DEVICE_REPORT_DATA
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.DISCONNECT_THE_DEVICE
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.EQ_INFORMATION
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.FIT_OF_THE_EARPHONE
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.HEARING_PROTECTION_STATUS
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.KEY_ACTION_RESPONDS
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.QUERY_THE_DEVICE_CONNECTION_STATUS
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.READ_GAME_MODE
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.READ_THE_LDAC_STATUS
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.REPORT_PHONE_NAME
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.RESET_KEY_FUNCTION
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.SETTING_AUTO_POWER_OFF
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.SETTING_GAME_MODE
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.SETTING_SIDE_TONE
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.SETTING_TOUCH_TONE
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.SET_HEARING_PROTECTION_STATUS
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.SET_KEY_FUNCTION
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.SET_ONE_DRAG_TWO_FUNCTION
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.SET_SPATIAL_AUDIO_STATUS
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.SET_THE_LDAC_STATUS
import org.beldetec.android.sdk.protocol.sound.SoundProtocolDelegates.Companion.SPATIAL_AUDIO_STATUS

/**
 * Frame settings are mutable properties, so changing sendCommandHeader or reserved alters every
 * frame built afterwards. The receive check compares against receiveCommandHeader plus the same
 * reserved byte. sendCommandHeader must stay two bytes, because handleDataPackaging slices the
 * assembled prefix at fixed offsets. Parsed replies leave only through the listener passed here;
 * the parsers return nothing.
 */
class SoundProtocol3936(
    override var sendCommandHeader: ByteArray = byteArrayOf('p'.code.toByte(), '3'.code.toByte()),
    override var receiveCommandHeader: ByteArray = byteArrayOf('3'.code.toByte(), 'p'.code.toByte()),
    override var packet: ByteArray = byteArrayOf(0xFF.toByte(), 0xFF.toByte()),
    override var reserved: Byte = 0xFF.toByte(),
    private var commandResultToViewListener: CommandResultToViewListener3936
) : SoundProtocolDelegates {
    // Log tag
    private var TAG= this.javaClass.simpleName


    // 命令索引表
    override var commandMap: HashMap<Int, ByteArray> = hashMapOf(
        0 to byteArrayOf(0xA1.toByte(), 0x51.toByte()),     // 读取设备所有当前信息
        1 to byteArrayOf(0xA1.toByte(), 0x52.toByte()),     // 读取设备连接状态
        2 to byteArrayOf(0xA1.toByte(), 0x53.toByte()),     // 读取设备电量
        3 to byteArrayOf(0xA1.toByte(), 0x54.toByte()),     // 读取充电仓和耳机状态
        4 to byteArrayOf(0xA1.toByte(), 0x55.toByte()),     // 读取设备软硬件版本信息
        5 to byteArrayOf(0xA1.toByte(), 0xF4.toByte()),     // 设置侧音开关
        6 to byteArrayOf(0xA1.toByte(), 0xF3.toByte()),     // 设置触摸音开关
        7 to byteArrayOf(0xA1.toByte(), 0xF6.toByte()),     // 设置自动关机状态
        8 to byteArrayOf(0xA1.toByte(), 0xF7.toByte()),     // 设置游戏模式开关
        9 to byteArrayOf(0xA2.toByte(), 0x51.toByte()),     // 读取 EQ 信息
        10 to byteArrayOf(0xA2.toByte(), 0xF1.toByte()),    // 修改 EQ 参数
        11 to byteArrayOf(0xA4.toByte(), 0xF1.toByte()),    // 按键功能设置
        12 to byteArrayOf(0xA4.toByte(), 0xF2.toByte()),    // 按键功能或灯光恢复出厂设置
        13 to byteArrayOf(0xA4.toByte(), 0xF3.toByte()),    // 按键响应开关
        14 to byteArrayOf(0xA5.toByte(), 0x51.toByte()),    // 进入上传数据
        15 to byteArrayOf(0xA5.toByte(), 0xF1.toByte()),    // 退出上传数据
        16 to byteArrayOf(0xA6.toByte(), 0x51.toByte()),    // 读取 ANC 状态指令
        17 to byteArrayOf(0xA6.toByte(), 0xF1.toByte()),    // 设置 ANC 状态指令
        18 to byteArrayOf(0xA6.toByte(), 0x52.toByte()),    // 读取通透普通降噪等级指令
        19 to byteArrayOf(0xA6.toByte(), 0xF2.toByte()),    // 设置通透普通降噪等级
        20 to byteArrayOf(0xA9.toByte(), 0x51.toByte()),    // 耳机是否佩戴检测
        21 to byteArrayOf(0xA1.toByte(), 0x57.toByte()),    // 读取 LDAC 开关状态
        22 to byteArrayOf(0xA1.toByte(), 0xFF.toByte()),    // 设置 LDAC 开关状态
        23 to byteArrayOf(0xA1.toByte(), 0x58.toByte()),    // 读取游戏模式开关状态
        24 to byteArrayOf(0xAB.toByte(), 0x51.toByte()),    // 读取历史连接记录
        25 to byteArrayOf(0xAB.toByte(), 0xF1.toByte()),    // 断开某设备
        26 to byteArrayOf(0xAB.toByte(), 0xF2.toByte()),    // 连接某历史设备
        27 to byteArrayOf(0xAB.toByte(), 0xF3.toByte()),    // 删除某设备记录
        28 to byteArrayOf(0xAB.toByte(), 0xF4.toByte()),    // 一拖二功能
        29 to byteArrayOf(0xAB.toByte(), 0xF5.toByte()),    // 连接没有连接过的新设备
        30 to byteArrayOf(0xAB.toByte(), 0xF6.toByte()),    // 设备上报手机系统名称
        31 to byteArrayOf(0xA1.toByte(), 0x59.toByte()),    // 空间音频开关状态读取
        32 to byteArrayOf(0xA1.toByte(), 0x5A.toByte()),    // 听力保护开关状态读取
        33 to byteArrayOf(0xA1.toByte(), 0xF8.toByte()),    // 设置空间音频开关状态指令
        34 to byteArrayOf(0xA1.toByte(), 0xF9.toByte()),    // 设置听力保护开关状态指令

        35 to byteArrayOf(0xAC.toByte(), 0xF1.toByte()),    // 设置快速配对
        36 to byteArrayOf(0xAC.toByte(), 0xF2.toByte()),    // 写入耳机类型和BLE广播名
        37 to byteArrayOf(0xAC.toByte(), 0xF3.toByte()),    // 写入耳机配置id和tws名称
        )

    /**
     * Holds the parts of a multi-part history reply, indexed by part number minus one. It is null
     * while no reply is being assembled and is set back to null once all parts have been reported.
     */
    var historyArray: Array<ByteArray?>? = null // 历史设备记录

    /**
     * The group is returned even for failure and ignore statuses, so the caller can still tell
     * which command answered. Neither the length field nor the checksum byte of the reply is
     * checked here.
     */
    override fun receiveOriginalData(response: ByteArray): Pair<Int, ByteArray?> {
        // An incoming frame carries the command group at offsets 5-6, after the 2-byte length,
        // and a status byte at offset 7, so at least 8 bytes are needed before anything is read.
        // Shorter frames, a wrong header or an unknown status all give -100 with no group.
        if (response.size > 7) {
            // Only the first three bytes are compared: the two receive header bytes and the
            // reserved byte, which by default are '3', 'p' and 0xFF.
            if (response.copyOfRange(0, 3).contentEquals(ByteUtil.concatAll(receiveCommandHeader, byteArrayOf(reserved)))) {
                // Status 0x01 is success and 0x00 is failure. Both 0x02 and 0x03 become
                // MSG_IGNORE_THIS, and any other status value is treated like a malformed frame.
                return when (response[7]) {
                    0x00.toByte() -> ProtocolInquireAndAnalyze.MSG_CHECK_FAIL to response.copyOfRange(5, 7)
                    0x01.toByte() -> ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS to response.copyOfRange(5, 7)
                    0x02.toByte() -> ProtocolInquireAndAnalyze.MSG_IGNORE_THIS to response.copyOfRange(5, 7)
                    0x03.toByte() -> ProtocolInquireAndAnalyze.MSG_IGNORE_THIS to response.copyOfRange(5, 7)
                    else -> ProtocolInquireAndAnalyze.MSG_CHECK_ERROR to null
                }
            }
        }
        return ProtocolInquireAndAnalyze.MSG_CHECK_ERROR to null
    }

    /**
     * Turns a commandMap key plus loosely typed arguments into a complete frame. It returns null
     * when the key is not handled here, or when the argument count or runtime types do not match
     * the case exactly. Types are checked with is, so a boxed Int does not pass where a Byte is
     * required: passing 1 instead of 1.toByte() yields null.
     */
    override fun attachCommandMessage(commandIdKey: Int, vararg commandArgs: Any): ByteArray? {
        when (commandIdKey) {
            // Each of these toggles sends one data byte: 0x01 for true and 0x00 for false.
            SETTING_SIDE_TONE, SETTING_TOUCH_TONE, SETTING_GAME_MODE, SET_THE_LDAC_STATUS, SET_ONE_DRAG_TWO_FUNCTION, SET_HEARING_PROTECTION_STATUS -> {
                if (commandArgs.size == 1 && commandArgs[0] is Boolean) {
                    val open = commandArgs[0] as Boolean
                    return attachCommandMessageData(
                        commandIdKey,
                        if (!open) byteArrayOf(0x00) else byteArrayOf(0x01)
                    )
                }
                return null
            }
            // Here the flag is encoded the other way round from the toggles above: true sends 0x00
            // and false sends 0x01, followed by the level byte.
            SETTING_AUTO_POWER_OFF -> {
                // is args(boolean, Int)
                if (commandArgs.size == 2 && commandArgs[0] is Boolean && commandArgs[1] is Int) {
                    val open = commandArgs[0] as Boolean
                    // The Int level keeps only its low 8 bits through toByte, so 300 is sent as 44
                    // and 200 as -56 (0xC8).
                    return attachCommandMessageData(
                        commandIdKey,
                        if (open) byteArrayOf(0x00) else byteArrayOf(0x01),
                        byteArrayOf((commandArgs[1] as Int).toByte())
                    )
                }
                return null
            }
            // The three arrays are joined in argument order with no length prefixes, so the device
            // can only split them by fixed sizes; their lengths are not checked here. The
            // deprecated builder names them serial number, left EQ and right EQ.
            CHANGE_EQ -> {
                // is args(ByteArray, ByteArray, ByteArray)
                if (commandArgs.size == 3 && commandArgs[0] is ByteArray && commandArgs[1] is ByteArray && commandArgs[2] is ByteArray) {
                    return attachCommandMessageData(
                        commandIdKey,
                        commandArgs[0] as ByteArray,
                        commandArgs[1] as ByteArray,
                        commandArgs[2] as ByteArray
                    )
                }
                return null
            }
            // Packs three single bytes in order. The deprecated builders name them side, key
            // action, and key function or response count.
            SET_KEY_FUNCTION, KEY_ACTION_RESPONDS -> {
                // is args(Byte, Byte, Byte)
                if (commandArgs.size == 3 && commandArgs[0] is Byte && commandArgs[1] is Byte && commandArgs[2] is Byte) {
                    return attachCommandMessageData(
                        commandIdKey,
                        byteArrayOf(commandArgs[0] as Byte, commandArgs[1] as Byte, commandArgs[2] as Byte)
                    )
                }
                return null
            }
            // Key 0x11 is 17, the A6 F1 entry in commandMap. All six bytes are required here,
            // unlike attachSetAncState, which defaults the last two to 0x00.
            0x11 -> {
                // is args(Byte, Byte, Byte, Byte, Byte, Byte)
                if (commandArgs.size == 6
                    && commandArgs[0] is Byte
                    && commandArgs[1] is Byte
                    && commandArgs[2] is Byte
                    && commandArgs[3] is Byte
                    && commandArgs[4] is Byte
                    && commandArgs[5] is Byte) {
                    return attachCommandMessageData(
                        commandIdKey,
                        byteArrayOf(
                            commandArgs[0] as Byte,
                            commandArgs[1] as Byte,
                            commandArgs[2] as Byte,
                            commandArgs[3] as Byte,
                            commandArgs[4] as Byte,
                            commandArgs[5] as Byte
                        )
                    )
                }
                return null
            }
            // Key 0x13 is 19, the A6 F2 entry. Both cases send their single Byte unchanged.
            0x13, SET_SPATIAL_AUDIO_STATUS -> {
                // is args(Byte)
                if (commandArgs.size == 1 && commandArgs[0] is Byte) {
                    return attachCommandMessageData(commandIdKey, byteArrayOf(commandArgs[0] as Byte))
                }
                return null
            }
            // The array is sent as given. The reply handlers for these keys take the bytes between
            // the status byte and the checksum and report them back with the result, so the caller
            // receives whatever data the device echoed.
            DISCONNECT_THE_DEVICE, CONNECT_THE_DEVICE, DELETE_CONNECT_HISTORY -> {
                // is args(ByteArray)
                if (commandArgs.size == 1 && commandArgs[0] is ByteArray) {
                    return attachCommandMessageData(
                        commandIdKey,
                        commandArgs[0] as ByteArray
                    )
                }
                return null
            }
            // These requests carry no data, and any arguments passed are ignored.
            ALL_DEVICE_INFORMATION, QUERY_THE_DEVICE_CONNECTION_STATUS, DEVICE_ELECTRICAL_VALUE, DEVICE_CHARGING_STATUS, DEVICE_FIRMWARE_VERSION, EQ_INFORMATION, RESET_KEY_FUNCTION, DEVICE_REPORT_DATA, CLEAR_DEVICE_REPORTED_DATA, ACCESS_TO_ANC_STATUS, 0x12, FIT_OF_THE_EARPHONE, READ_THE_LDAC_STATUS, READ_GAME_MODE, CONNECT_HISTORY, CONNECT_NEW_DEVICE, SPATIAL_AUDIO_STATUS, HEARING_PROTECTION_STATUS -> {
                return attachCommandMessageData(commandIdKey)
            }
            REPORT_PHONE_NAME -> {
                // The name is saved before the frame is built because handleReceiveResponse
                // reports this stored value, not bytes from the reply. toByteArray encodes it as
                // UTF-8 with no length prefix or terminator.
                if (commandArgs.size == 1 && commandArgs[0] is String) {
                    phoneName = commandArgs[0] as String
                    return attachCommandMessageData(commandIdKey, phoneName.toByteArray() )
                }
                return null
            }
            // Key 0x23 is 35, the AC F1 entry. The data is a flag byte (1 for true, 0 for false),
            // the two bytes, then both arrays joined without separators. For example, (true, 0x02,
            // 0x03, [0x0A, 0x0B], [0x0C]) gives 01 02 03 0A 0B 0C.
            0x23 -> {
                if (commandArgs.size == 5 && commandArgs[0] is Boolean && commandArgs[1] is Byte && commandArgs[2] is Byte && commandArgs[3] is ByteArray && commandArgs[4] is ByteArray) {
                    val firstCommand = if(commandArgs[0] as Boolean){
                        1.toByte()
                    }else {
                        0.toByte()
                    }
                    val preByteArray = byteArrayOf(firstCommand, commandArgs[1] as Byte, commandArgs[2] as Byte)
                    val result = ByteUtil.concatAll(preByteArray, commandArgs[3] as ByteArray, commandArgs[4] as ByteArray)
                    return attachCommandMessageData(commandIdKey, result)
                }
                return null
            }
            // Keys 0x24 and 0x25 are 36 and 37, the AC F2 and AC F3 entries. The single byte goes
            // in front of the array.
            0x24, 0x25 -> {
                if (commandArgs.size == 2 && commandArgs[0] is Byte && commandArgs[1] is ByteArray ) {
                    val preByteArray = byteArrayOf(commandArgs[0] as Byte)
                    return attachCommandMessageData(commandIdKey, ByteUtil.concatAll(preByteArray, commandArgs[1] as ByteArray))
                }
                return null
            }
            else -> return null
        }
    }

    /**
     * 接收及解析数据,并通过回调返回解析后的结果
     * @param response 设备返回的数据
     * @param resultCode 结果码
     * @param commandGroup 指令分组
     */
    override fun handleReceiveResponse(response: ByteArray, resultCode: Int, commandGroup: ByteArray) {
        // The reply's command group is mapped back to its commandMap key; handleCommandIDKey
        // decides what an unmatched group yields.
        val commandKey = handleCommandIDKey(commandGroup)
        // Only MSG_CHECK_SUCCESS counts as success, so failure and ignore codes both report false
        // to the setter callbacks.
        val responseResult = resultCode == ProtocolInquireAndAnalyze.MSG_CHECK_SUCCESS
        when (commandKey) {
            ALL_DEVICE_INFORMATION -> {
                // devices info
                analysisDeviceAllInformation(response)
            }

            QUERY_THE_DEVICE_CONNECTION_STATUS -> {
                // devices connect info
                analysisDeviceConnectInformation(response)
            }

            DEVICE_ELECTRICAL_VALUE -> {
                // devices power
                analysisDevicePowerInformation(response)
            }

            DEVICE_CHARGING_STATUS -> {
                // devices charged state
                analysisDeviceChargedStateInformation(response)
            }

            DEVICE_FIRMWARE_VERSION -> {
                // devices hardware version
                analysisDeviceHardwareVersion(response)
            }

            // Setter replies report only the success flag; their data bytes are not read.
            SETTING_SIDE_TONE -> {
                // side tone
                commandResultToViewListener.setSideToneView(responseResult)
            }

            SETTING_TOUCH_TONE -> {
                // touch tone
                commandResultToViewListener.setTouchToneView(responseResult)
            }

            SETTING_AUTO_POWER_OFF -> {
                // auto power off
                commandResultToViewListener.setAutoPowerView(responseResult)
            }

            SETTING_GAME_MODE -> {
                // set game mode
                commandResultToViewListener.setGameModeView(responseResult)
            }

            EQ_INFORMATION -> {
                // read eq
                analysisEqInformation(response)
            }

            CHANGE_EQ -> {
                // change eq
                commandResultToViewListener.setChangeEqView(responseResult)
            }

            SET_KEY_FUNCTION -> {
                // set key function
                commandResultToViewListener.setKeyFunctionView(responseResult)
            }

            RESET_KEY_FUNCTION -> {
                // reset key function
                commandResultToViewListener.setResetKeyFunctionView(responseResult)
            }

            KEY_ACTION_RESPONDS -> {
                // set key action response
                commandResultToViewListener.setKeyActionResponseView(responseResult)
            }

            ACCESS_TO_ANC_STATUS -> {
                //read anc state
                analysisAncState(response)
            }

            0x11 -> {
                // set anc state
                commandResultToViewListener.setAncStateView(responseResult)
            }

            0x12 -> {
                // read anc trans normal state
                analysisAncTransNormalState(response)
            }

            // The fit-check callback carries no data, and the reply content is not read.
            FIT_OF_THE_EARPHONE -> {
                // check fit earphone
                analysisCheckFitEarphone(response)
            }

            // The LDAC and game-mode readers receive the flag but decide the state from data byte
            // 9 alone, whatever the status.
            READ_THE_LDAC_STATUS -> {
                // read ldac state
                analysisReadLdacStatus(response, responseResult)
            }

            SET_THE_LDAC_STATUS -> {
                // set ldac state
                commandResultToViewListener.setLdacStateView(responseResult)
            }

            READ_GAME_MODE -> {
                // read game mode state
                analysisReadGameMode(response, responseResult)
            }

            // History replies may arrive in several parts. The listener is called only once the
            // last missing part has arrived.
            CONNECT_HISTORY -> {
                // connect history
                analysisConnectHistory(response, responseResult)
            }

            DISCONNECT_THE_DEVICE -> {
                // disconnect some device
                analysisDisconnectSomeDevice(response, responseResult)
            }

            CONNECT_THE_DEVICE -> {
                // connect some history device
                analysisConnectSomeDevice(response, responseResult)
            }

            DELETE_CONNECT_HISTORY -> {
                // delete history information
                analysisDeleteHistoryInformation(response, responseResult)
            }

            SET_ONE_DRAG_TWO_FUNCTION -> {
                // 1Drag2 function
                analysis1Drag2Function(response, responseResult)
            }

            CONNECT_NEW_DEVICE -> {
                // connect new device
                analysisConnectNewDevice(response, responseResult)
            }
            // Reports the phoneName saved when the command was built, paired with this reply's
            // status.
            REPORT_PHONE_NAME -> {
                // report phoneName
                WuQiLog.logD(TAG, "analysisReportPhoneName ${ProtocolUtils.byteFormatString(response)} setResult=$responseResult")
                commandResultToViewListener.deviceReportPhoneName(phoneName, responseResult)
            }
            // Read replies for spatial audio and hearing protection are only logged; no listener
            // callback is made for them.
            SPATIAL_AUDIO_STATUS -> {
                WuQiLog.logD(TAG, "SPATIAL_AUDIO_STATUS ${ProtocolUtils.byteFormatString(response)} setResult=$responseResult")
            }
            HEARING_PROTECTION_STATUS -> {
                WuQiLog.logD(TAG, "HEARING_PROTECTION_STATUS ${ProtocolUtils.byteFormatString(response)} setResult=$responseResult")
            }
            SET_SPATIAL_AUDIO_STATUS -> {
                WuQiLog.logD(TAG, "SET_SPATIAL_AUDIO_STATUS ${ProtocolUtils.byteFormatString(response)} setResult=$responseResult")
                commandResultToViewListener.setSpatialAudioStatusView(responseResult)
            }
            SET_HEARING_PROTECTION_STATUS -> {
                WuQiLog.logD(TAG, "SET_HEARING_PROTECTION_STATUS ${ProtocolUtils.byteFormatString(response)} setResult=$responseResult")
                commandResultToViewListener.setHearingProtectionStatusView(responseResult)
            }

        }
    }

    /**
     * Takes everything after the status byte up to, but not including, the checksum. A 15-byte
     * reply yields the 6 bytes at offsets 8 to 13.
     */
    private fun analysisDisconnectSomeDevice(response: ByteArray, result: Boolean) {
        val macByteArray = response.copyOfRange(8, response.size - 1)
        WuQiLog.logD(TAG, "analysisDisconnectSomeDevice deviceMac ${ProtocolUtils.byteFormatString(macByteArray)}")
        commandResultToViewListener.deviceDisconnectSomeDevice(macByteArray, result)
    }

    /**
     * Uses the same slicing as analysisDisconnectSomeDevice: data from offset 8 up to the byte
     * before the checksum.
     */
    private fun analysisConnectSomeDevice(response: ByteArray, setResult: Boolean) {
        val macByteArray = response.copyOfRange(8, response.size - 1)
        WuQiLog.logD(TAG, "analysisConnectSomeDevice deviceMac ${ProtocolUtils.byteFormatString(macByteArray)}")
        commandResultToViewListener.deviceConnectSomeDevice(macByteArray, setResult)
    }

    private fun analysisDeleteHistoryInformation(response: ByteArray, setResult: Boolean) {
        val macByteArray = response.copyOfRange(8, response.size - 1)
        WuQiLog.logD(TAG, "analysisDeleteHistoryInformation deviceMac ${ProtocolUtils.byteFormatString(macByteArray)}")
        commandResultToViewListener.deviceDeleteHistoryInformation(macByteArray, setResult)
    }

    /**
     * Only logs the reply; no callback reaches the listener for this command.
     */
    private fun analysis1Drag2Function(response: ByteArray, setResult: Boolean) {
        WuQiLog.logD(TAG, "analysis1Drag2Function deviceMac ${ProtocolUtils.byteFormatString(response)} setResult=${setResult}")
    }

    private fun analysisConnectNewDevice(response: ByteArray, setResult: Boolean) {
        // Accepts only a 10-byte reply: the 8-byte prefix, one data byte and the checksum. Other
        // sizes are dropped without a callback. A data byte of 1 means true, and any other value
        // means false.
        if (response.size == 10) {
            commandResultToViewListener.deviceConnectNewDevice( response.copyOfRange(8, 9)[0] == 1.toByte() )
        }
    }

    /**
     * Each history part is a frame with the part count at offset 8, its 1-based part number at
     * offset 9, and record bytes from offset 10 up to the checksum. Parts wait in historyArray
     * until every slot is filled; then their record bytes are joined in part order, parsed and
     * reported once. Example: with a count of 2, part 1 fills slot 0 and the method returns at the
     * null check; part 2 fills slot 1, and the join then covers both parts.
     */
    private fun analysisConnectHistory(response: ByteArray, result: Boolean) {
        WuQiLog.logE(TAG, "analysisConnectHistory response = ${ProtocolUtils.byteFormatString(response)}")
        // Eleven bytes is the least that holds the count, the part number and the checksum after
        // the 8-byte prefix.
        if (response.size < 11) return
        // The count is read as a signed byte, so values above 127 turn negative and allocate
        // nothing.
        val packageCount = response[8].toInt()

        if (packageCount >= 1) {
            // A new array is made only when none is in progress. A later part with a different
            // count therefore keeps the size set by the first part.
            if (historyArray.isNullOrEmpty()) historyArray = arrayOfNulls(packageCount)
        }
        val packageIndex = response[9].toInt()
        val packages = historyArray ?: return
        // Part numbers are 1-based. A number of 0, or one above the slot count, is dropped, as is
        // any part that arrives when no array exists.
        if (packageIndex < 1 || packageIndex > packages.size) return
        // The whole frame is stored, and a repeated part number replaces the earlier copy. The
        // record bytes are cut out only once every part is present.
        packages[packageIndex - 1] = response

        var historyInformationArray = byteArrayOf()
        var checkArrayResult = true
        // Stops at the first empty slot and leaves the parts gathered so far in place for the next
        // call.
        for (i in historyArray!!.indices) {
            checkArrayResult = checkArrayResult && historyArray!![i] != null
            if (!checkArrayResult) return
            // Record bytes run from offset 10 up to the byte before each part's checksum.
            historyInformationArray = ByteUtil.concatAll(historyInformationArray, historyArray!![i]!!.copyOfRange(10, historyArray!![i]!!.size - 1))
        }
        // Released once reported, so the next history reply starts with empty slots.
        historyArray = null
        commandResultToViewListener.deviceConnectHistory(analysisSingleHistoryInformation(historyInformationArray))
    }

    /**
     * Splits the joined record bytes into 40-byte records: an index byte, a state byte, 6 MAC
     * bytes formatted by ProtocolUtils.byteFormatString, then a 32-byte name.
     */
    private fun analysisSingleHistoryInformation(response: ByteArray): Array<HistoryInformationBean> {
        // Integer division drops a trailing partial record: 85 bytes yield 2 records, and the last
        // 5 bytes are ignored.
        val historyCount: Int = response.size / 40 // 每条记录40个字节
        return Array(historyCount) {
            val recordIndex = response.copyOfRange(it * 40, it * 40 + 1)[0]
            val deviceState = response.copyOfRange(it * 40 + 1, it * 40 + 1 + 1)[0]
            val deviceMac = ProtocolUtils.byteFormatString(response.copyOfRange(it * 40 + 1 + 1, it * 40 + 1 + 1 + 6))
            val deviceName = response.copyOfRange(it * 40 + 1 + 1 + 6, it * 40 + 1 + 1 + 6 + 32)
            // The index and state are signed bytes widened to Int, so 0xFF becomes -1. The 32 name
            // bytes are decoded with the platform default charset, and any padding bytes stay in
            // the string.
            HistoryInformationBean(recordIndex.toInt(), deviceState.toInt(), deviceMac, String(deviceName))
        }
    }

    private fun analysisReadGameMode(response: ByteArray, setResult: Boolean) {
        // The state is data byte 9; byte 8 is skipped. A reply shorter than 11 bytes makes this
        // throw, because the slice is then empty or its range is invalid.
        val gameModeState = response.copyOfRange(9, response.size - 1)[0] == 1.toByte()
        commandResultToViewListener.deviceReadGameMode(gameModeState)
    }

    private fun analysisReadLdacStatus(response: ByteArray, setResult: Boolean) {
        // Same layout as analysisReadGameMode: byte 9 equal to 1 means on.
        val ldacState = response.copyOfRange(9, response.size - 1)[0] == 1.toByte()
        commandResultToViewListener.deviceReadLdacStatus(ldacState)
    }

    /**
     * find commandMap key
     */
    private fun handleCommandIDKey(commandGroup: ByteArray): Int {
        // Scans every entry and returns 0 when none matches. The commandMap entries are all
        // distinct, so at most one key can match. 0 is also the key of the A1 51 entry, so an
        // unmatched group is routed like a reply to that entry.
        var commandIdKey = 0
        commandMap.keys.forEach {
            if (commandMap[it].contentEquals(commandGroup)) {
                commandIdKey = it
            }
        }
        return commandIdKey
    }

    /**
     * 处理 Anc 模式数据
     */
    private fun handleAncMode(ancMode: ByteArray) {
        // Needs at least six bytes. The first three are passed as signed Ints, so 0x80 becomes
        // -128, and the last three are passed as raw Bytes.
        commandResultToViewListener.deviceNoiseAncClassify(ancMode[0].toInt(), ancMode[1].toInt(), ancMode[2].toInt(), ancMode[3], ancMode[4], ancMode[5])
    }

    private fun handlerFirmwareInformation(firmwareInformation: ByteArray) {
        // Splits 26 bytes into two 5-byte strings and one 16-byte string, decoded with the
        // platform default charset. A shorter array makes the slicing throw.
        commandResultToViewListener.deviceFirmwareInformation(
            String(firmwareInformation.copyOfRange(0, 5)),
            String(firmwareInformation.copyOfRange(5, 10)),
            String(firmwareInformation.copyOfRange(10, 26))
        )
    }

    /**
     * command 0x00   Length 0x04
     * 获取详细信息命令（返回的中括号里面是命令符的ASCII字符）
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachDeviceAllInformation(): ByteArray {
        // All the deprecated builders follow this pattern. The header, the reserved byte and the
        // commandMap group form the 5-byte prefix that handleDataPackaging expects, and optional
        // data is passed separately. They give the same frame as attachCommandMessageData does for
        // the same key and data.
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[ALL_DEVICE_INFORMATION]))
    }

    /**
     * 解析设备信息
     */
    private fun analysisDeviceAllInformation(response: ByteArray) {
        // The length field at offsets 3 and 4 is read with ByteUtil.unIntFrom2Bytes. Replies whose
        // length is below 94 are ignored.
        val commandLength = ByteUtil.unIntFrom2Bytes(response.copyOfRange(3, 5), 0, true)
        if (commandLength < 94) {
            return
        }
        // Content starts after the status byte at offset 7 and stops before the checksum, so
        // content offset 0 is frame offset 8.
        val commandContent = response.copyOfRange(8, response.size - 1)

        // The content layout is 32 bytes of basic state, 22 bytes of EQ, a variable block whose
        // first byte is its own length, 6 bytes of ANC mode, and 20 bytes of extra state.
        val defaultInformation = commandContent.copyOfRange(0, 32)
        val eqInfor = commandContent.copyOfRange(32, 54)

        val customUILength = commandContent.copyOfRange(54, 55)[0].toInt()
        // The custom block includes its own length byte. A length byte of 10 covers content
        // offsets 54 to 63, so the ANC bytes start at 64.
        val customUIArray = commandContent.copyOfRange(54, 54 + customUILength)
        val ancInfor = commandContent.copyOfRange(54 + customUILength, 60 + customUILength)

        val expandInfor = commandContent.copyOfRange(60 + customUILength, 80 + customUILength)

        commandResultToViewListener.deviceConnectState(defaultInformation[0], defaultInformation[1])
        // Battery bytes hold the level in tens, minus one: a byte of 4 reports 50, and a byte of 9
        // reports 100.
        commandResultToViewListener.devicePowerResult((defaultInformation[2] + 1) * 10, (defaultInformation[3] + 1) * 10)
        commandResultToViewListener.deviceChargedState(defaultInformation[4].toInt(), defaultInformation[5].toInt())
        // Bytes 6 to 31 hold the firmware strings, in the same 26-byte layout the version reply
        // carries.
        handlerFirmwareInformation(defaultInformation.copyOfRange(6, 32))

        // The EQ index is the first two EQ bytes. Only the next 10 of the remaining 20 bytes are
        // passed on.
        commandResultToViewListener.deviceEqInformation(
            ByteUtil.unIntFrom2Bytes(eqInfor.copyOfRange(0, 2), 0, true),
            eqInfor.copyOfRange(2, 12)
        )

        val tempList = mutableListOf<ByteArray>()
        // 2个字节命令长度，每条 anc 字节长度为4
        val ancArraySize = (customUILength - 2) / 4
        for(i in 0 until ancArraySize) {
            // IntRange is inclusive, so each slice is exactly 4 bytes.
            val tempAnd = customUIArray.slice(IntRange(1 + 4 * i, 4 + 4 * i))
            tempList.add(tempAnd.toByteArray())
        }

        commandResultToViewListener.deviceCustomUI(tempList)

        // anc state information 6 bytes
        commandResultToViewListener.deviceAncClassify(customUIArray[customUIArray.size - 1].toInt())
        // The six ANC mode bytes follow the custom block directly.
        handleAncMode(ancInfor.copyOfRange(0, 6))

        // expand information 20 bytes
        commandResultToViewListener.deviceExpand(
            // translateNormalState
            expandInfor[0] == 1.toByte(),
            // translateNormalValue , normalNoiseReductionValue
            expandInfor[1].toInt(), expandInfor[2].toInt(),
            // LDAC开启/关闭状态
            expandInfor[3] == 1.toByte(),
            // 佩戴检测开启开/关指令
            expandInfor[4] == 1.toByte(),
            // 触摸音开关状态
            expandInfor[5] == 1.toByte(),
            // 按键长按选择
            expandInfor[6].toInt(),
            // 游戏开启状态
            expandInfor[7] == 1.toByte(),
            // 自动关机类型
            expandInfor[8],
            // 侧音开关状态
            expandInfor[9] == 1.toByte(),
        )

        // LDAC and game mode are also sent through their own read callbacks, so listeners of those
        // get the same state as after the single reads. Only the first 10 of the 20 extra bytes
        // are used.
        commandResultToViewListener.deviceReadLdacStatus(expandInfor[3] == 1.toByte())
        commandResultToViewListener.deviceReadGameMode(expandInfor[7] == 1.toByte())
    }

    /**
     * command 0x01   Length 0x04
     * 读取设备连接状态— Read device connection status
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachDeviceConnectInformation(): ByteArray {
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[QUERY_THE_DEVICE_CONNECTION_STATUS]))
    }

    /**
     * 解析设备连接状态
     */
    private fun analysisDeviceConnectInformation(response: ByteArray) {
        // Only a 13-byte reply is accepted: the 8-byte prefix, four data bytes and the checksum.
        // The two connection bytes are read from offsets 9 and 10.
        if (response.size != 13) {
            WuQiLog.logE(ProtocolInquireAndAnalyze.TAG, "analysisDeviceConnectInformation response is Error")
            return
        }
        val defaultInformation = response.copyOfRange(9, 11)
        commandResultToViewListener.deviceConnectState(defaultInformation[0], defaultInformation[1])
    }

    /**
     * command 0x02   Length 0x04
     * 获取设备电量信息
     */
    @Deprecated("use attachCommandMessageData() method")
    fun attachDevicePowerInformation(): ByteArray {
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved),commandMap[DEVICE_ELECTRICAL_VALUE]))
    }

    /**
     * 解析设备电量，并进行回调
     */
    private fun analysisDevicePowerInformation(response: ByteArray) {
        // The two battery bytes are at offsets 9 and 10, stored like those of the full information
        // reply (level minus one in tens).
        val defaultInformation = response.copyOfRange(9, 11)
        commandResultToViewListener.devicePowerResult((defaultInformation[0] + 1) * 10, (defaultInformation[1] + 1) * 10)
    }

    /**
     * command 0x03   Length 0x04
     * 读取充电仓和耳机状态
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachDeviceChargedStateInformation(): ByteArray {
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[DEVICE_CHARGING_STATUS]))
    }

    /**
     * 解析设备充电状态，并进行回调
     */
    private fun analysisDeviceChargedStateInformation(response: ByteArray) {
        // There is no size check here: a reply shorter than 11 bytes makes the slice throw.
        // Offsets 9 and 10 hold the two charging states.
        val defaultInformation = response.copyOfRange(9, 11)
        commandResultToViewListener.deviceChargedState(defaultInformation[0].toInt(), defaultInformation[1].toInt())
    }

    /**
     * command 0x04   Length 0x04
     * 读取软件硬件版本
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachDeviceHardwareVersion(): ByteArray {
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[DEVICE_FIRMWARE_VERSION]))
    }

    /**
     * 解析软件硬件版本
     */
    private fun analysisDeviceHardwareVersion(response: ByteArray) {
        // Offsets 9 to 34 hold the 26 firmware bytes. A reply shorter than 35 bytes makes the
        // slice throw.
        val defaultInformation = response.copyOfRange(9, 35)
        handlerFirmwareInformation(defaultInformation)
    }

    /**
     * command 0x05   Length 0x04
     * 设置侧音开关指令
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachDeviceSetSideTone(open: Boolean): ByteArray {
        // The local open shadows the Boolean parameter and holds the single data byte.
        val open = if (!open) {
            byteArrayOf(0x00)
        } else {
            byteArrayOf(0x01)
        }
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[SETTING_SIDE_TONE]), open)
    }

    /**
     * command 0x06   Length 0x04
     * 设置触摸音开关 指令
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachDeviceSetTouchTone(open: Boolean): ByteArray {
        val open = if (!open) {
            byteArrayOf(0x00)
        } else {
            byteArrayOf(0x01)
        }
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[SETTING_TOUCH_TONE]), open)
    }

    /**
     * command 0x07   Length 0x04
     * 设置自动关机
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachDeviceAutoPowerOff(open: Boolean, level: Int): ByteArray {
        // As in attachCommandMessage, true is sent as 0x00 and false as 0x01 for this command.
        val open = if (open) {
            byteArrayOf(0x00)
        } else {
            byteArrayOf(0x01)
        }
        val level = byteArrayOf(level.toByte())
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[SETTING_AUTO_POWER_OFF]), ByteUtil.concatAll(open, level))
    }

    /**
     * command 0x08   Length 0x04
     * 设置游戏模式
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachDeviceGameMode(open: Boolean): ByteArray {
        val open = if (!open) {
            byteArrayOf(0x00)
        } else {
            byteArrayOf(0x01)
        }
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[SETTING_GAME_MODE]), open)
    }



    /**
     * command 0x09   Length 0x04
     * 获取Eq
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachEqInformation(): ByteArray {
        return handleDataPackaging(
            ByteUtil.concatAll(
                sendCommandHeader,
                byteArrayOf(reserved),
                commandMap[EQ_INFORMATION]
            )
        )
    }

    /**
     * 获取Eq回调
     */
    fun analysisEqInformation(response: ByteArray) {
        // The EQ index is read from offsets 8 and 9, directly after the status byte, unlike most
        // readers here, which start at offset 9.
        val eqIndexByteArray = response.copyOfRange(8, 10)
        commandResultToViewListener.deviceEqIndex(
            ByteUtil.unIntFrom2Bytes(eqIndexByteArray, 0, true)
        )
    }

    /**
     * command 0x0A   Length 0x04
     * 修改 EQ 参数, 默认为 8段，且与读取 EQ 的顺序保持一致
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachChangeEq(eqSerialNumber: ByteArray, leftEq: ByteArray, rightEq: ByteArray): ByteArray {
        // The three arrays are sent back to back with no separators.
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[CHANGE_EQ]), ByteUtil.concatAll(eqSerialNumber, leftEq, rightEq))
    }

    /**
     * command 0x0B   Length 0x04
     * 按键功能设置
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachSetKeyFunction(leftOrRight: Byte, keyAction: Byte, keyFunction: Byte): ByteArray {
        // The bytes keep the same order as the SET_KEY_FUNCTION case in attachCommandMessage.
        val data = byteArrayOf(leftOrRight, keyAction, keyFunction)
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[SET_KEY_FUNCTION]), data)
    }

    /**
     * command 0x0C   Length 0x04
     * 按键功能或者灯光恢复出厂设置
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachResetKeyFunction(): ByteArray {
        return handleDataPackaging(
            ByteUtil.concatAll(
                sendCommandHeader,
                byteArrayOf(reserved),
                commandMap[RESET_KEY_FUNCTION]
            )
        )
    }

    /**
     * command 0x0D   Length 0x04
     * 按键响应次数
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachSetKeyActionResponse(leftOrRight: Byte, keyAction: Byte, responsive: Byte): ByteArray {
        val data = byteArrayOf(leftOrRight, keyAction, responsive)
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[KEY_ACTION_RESPONDS]), data)
    }

    /**
     * command 0x0E   Length 0x04
     * 进入上传数据
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachDeviceUploadData(): ByteArray {
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[DEVICE_REPORT_DATA]))
    }

    /**
     * 解析上传数据
     */
    fun analysisDeviceUploadData(response: ByteArray) {
    }

    /**
     * command 0x0F   Length 0x04
     * 退出上传数据
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachClearDeviceUploadData(): ByteArray {
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[CLEAR_DEVICE_REPORTED_DATA]))
    }

    /**
     * command 0x10   Length 0x04
     * 读取ANC状态指令
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachAncState(): ByteArray {
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[ACCESS_TO_ANC_STATUS]))
    }

    private fun analysisAncState(response: ByteArray) {
        // The six ANC mode bytes sit at offsets 9 to 14, the layout handleAncMode expects.
        handleAncMode(response.copyOfRange(9, 15))
    }

    /**
     * command 0x12   Length 0x04
     * 读取通透/普通降噪指令
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachAncTransNormalState(): ByteArray {
        return handleDataPackaging(
            ByteUtil.concatAll(
                sendCommandHeader,
                byteArrayOf(reserved),
                commandMap[0x12]
            )
        )
    }

    private fun analysisAncTransNormalState(response: ByteArray) {
        // A single byte at offset 9 is reported as the classify value.
        commandResultToViewListener.deviceAncClassify(response[9].toInt())
    }

    /**
     * command 0x13   Length 0x04
     * 设置通透普通ANC等级
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachSetAncTransNormalState(key: Byte): ByteArray {
        return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[0x13]), byteArrayOf(key))
    }

    private fun analysisSetAncTransNormalState(response: ByteArray) {

    }

    /**
     * command 0x14   Length 0x04
     * 耳机是否佩戴检测
     */
    @Deprecated("use attachCommandMessageData() method")
    fun attachCheckFitEarphone(): ByteArray {
        return handleDataPackaging(
            ByteUtil.concatAll(
                sendCommandHeader,
                byteArrayOf(reserved),
                commandMap[FIT_OF_THE_EARPHONE]
            )
        )
    }

    private fun analysisCheckFitEarphone(response: ByteArray) {
        commandResultToViewListener.deviceCheckFitEarphone()
    }

    /**
     * command 0x11   Length 0x04
     * 设置ANC状态指令
     */
    @Deprecated("use attachCommandMessageData() method")
    private fun attachSetAncState(
        ancMode: Byte,
        ancOptions: Byte,
        transparencyOptions: Byte,
        ancCustom: Byte,
        windDrying: Byte = 0x00,
        sensitivity: Byte = 0x00
    ): ByteArray {
        // The last two bytes default to 0x00 when not given, and all six bytes keep parameter
        // order.
        return handleDataPackaging(
            ByteUtil.concatAll(
                sendCommandHeader,
                byteArrayOf(reserved),
                commandMap[0x11]
            ),
            byteArrayOf(ancMode, ancOptions, transparencyOptions, ancCustom, windDrying, sensitivity)
        )
    }

    /**
     * 数据包装
     * 使用指令格式讲解：SendCommandHeader  Reserved  Length  CommandGroup  Data  CheckNum
     * CheckNum：之前所有字节累加之和；
     * num in hex
     */
    private fun handleDataPackaging(fixedData: ByteArray, data: ByteArray? = null): ByteArray {
        // fixedData must hold at least five bytes: two header bytes, the reserved byte and two
        // group bytes, all read at fixed offsets. A header of another size would shift every
        // field.
        val header = fixedData.slice(IntRange(0, 1)).toByteArray()
        val reservedData = fixedData.slice(listOf(2)).toByteArray()
        val commandGroup = fixedData.slice(IntRange(3, 4)).toByteArray()
        // The length written counts the whole frame, checksum included: with no data it is 2 + 3 +
        // 2 + 0 + 1 = 8, and with one toggle byte it is 9.
        val preCsData =
            ByteUtil.concatAll(
                header, reservedData,
                ByteUtil.unIntTo2Bytes(
                    // 3 = Reserved 1 字节 + Length 2 字节，末尾 1 为校验码
                    header.size + 3 + commandGroup.size + (data?.size ?: 0) + 1,
                    true
                ),
                commandGroup,
                data
            )
        // The checksum covers every byte before it, the length field included.
        val csData = checkNum(preCsData)
        return ByteUtil.concatAll(preCsData, csData)
    }

    /**
     * 校验码：之前所有字节累加之和
     */
    private fun checkNum(byteArray: ByteArray): ByteArray {
        // Bytes are added as signed values, so 0xFF adds -1, yet the low 8 bits still equal those
        // of an unsigned sum. For 'p', '3' and 0xFF the running sum is 112 + 51 - 1 = 162.
        var checkNum = 0x00
        byteArray.forEach { checkNum += it }
        // One byte of ByteUtil.unIntTo2Bytes's 2-byte form is kept as the checksum.
        return byteArrayOf(ByteUtil.unIntTo2Bytes(checkNum, true)[0])
    }

    /**
     * 给指令格式添加 data 数据，并返回完整的数据
     * @param commandIdKey 指令的 key
     * @param dataArgs ByteArray 格式
     */
    private fun attachCommandMessageData(commandIdKey: Int, vararg dataArgs: ByteArray): ByteArray {
        // With no data, the frame carries only the header, reserved byte, length, group and
        // checksum.
        if (dataArgs.isEmpty()) {
            return handleDataPackaging(ByteUtil.concatAll(sendCommandHeader, byteArrayOf(reserved), commandMap[commandIdKey]))
        }
        // Several data arrays are joined in argument order into one data block, and the length
        // field then counts them all.
        val dataByteArray = dataArgs.reduce { acc, bytes -> ByteUtil.concatAll(acc, bytes) }
        return handleDataPackaging(
            ByteUtil.concatAll(
                sendCommandHeader,
                byteArrayOf(reserved),
                commandMap[commandIdKey]
            ), dataByteArray
        )
    }

    // 手机名称，指令 0x1E 上报设备
    var phoneName = ""

    /**
     * Holds 22 preset EQ curves of 8 band values each, ranging from -6 to 6; the first curve is
     * flat.
     */
    companion object {
        // 预设 EQ 曲线，每组 8 段
        val equalizers = arrayOf(
            intArrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            intArrayOf(4, 1, 2, 2, 4, 4, 4, 2),
            intArrayOf(4, 3, 1, 0, 0, 0, 0, 0),
            intArrayOf(-4, -3, -1, 0, 0, 0, 0, 0),
            intArrayOf(3, 3, -2, -2, 0, 2, 3, 4),
            intArrayOf(2, -3, -1, 1, 2, 2, 1, -3),
            intArrayOf(2, 1, 3, 3, 2, -2, -4, -5),
            intArrayOf(3, 2, -2, 2, 1, 2, 3, 3),
            intArrayOf(-2, -2, -1, 0, 0, 0, -2, -2),
            intArrayOf(2, 3, -1, -1, 2, -1, 2, 3),
            intArrayOf(2, 2, -2, -2, 0, 2, 3, 4),
            intArrayOf(0, 0, -2, -2, -2, 0, 3, 5),
            intArrayOf(-1, 2, 4, 3, 0, -2, 2, 1),
            intArrayOf(0, 3, 3, 2, 4, 5, 3, 4),
            intArrayOf(-1, 1, 3, 3, 1, -1, -2, -3),
            intArrayOf(6, 2, -2, -2, 2, 3, 3, 4),
            intArrayOf(3, 2, -1, -1, 1, 3, 4, 5),
            intArrayOf(4, 3, 1, 0, -2, -3, -4, -4),
            intArrayOf(-3, -2, 1, 2, 2, 1, 0, -3),
            intArrayOf(-2, -2, -2, -1, 1, 2, 2, 4),
            intArrayOf(0, 0, 0, -2, -3, -4, -4, -6),
            intArrayOf(-3, 2, 4, 4, 3, 2, 0, -2)
        )
    }

}
