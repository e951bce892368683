/*
 * Defines the contract that every concrete sound-command handler implements on top of
 * ProtocolInquireAndAnalyze. Each implementation keeps mutable state: the send and receive
 * headers, a working packet, a reserved filler byte for query commands, and a map from Int keys to
 * byte arrays that pairs sent commands with their responses. Outgoing traffic goes through
 * attachCommandMessage, which takes one of the companion command ids plus optional arguments of
 * any type, and may return null instead of bytes. Incoming traffic goes through
 * handleReceiveResponse, which receives the raw response, a result code and the command group
 * bytes.
 */
package org.beldetec.android.sdk.protocol.sound

import org.beldetec.android.sdk.protocol.ProtocolInquireAndAnalyze

/**
 * 指令业务代理类,所有的具体业务类需实现此接口
 */
interface SoundProtocolDelegates : ProtocolInquireAndAnalyze {
    /**发送指令头*/
    var sendCommandHeader: ByteArray

    /**接收返回的指令头部分*/
    var receiveCommandHeader: ByteArray

    /**数据包: 方便快速操作*/
    var packet: ByteArray

    /**占位数据字节,用于查询类型使用的占位字段,在遭遇指令包需有不同的数据填充时修改!*/
    var reserved: Byte

    /**发出去的指令和收到的响应的指令映射*/
    var commandMap: HashMap<Int, ByteArray>

    /**
     * Command ids run consecutively from 0x00 to 0x25 with no gaps or duplicates. They are Int
     * constants, so they match the commandIdKey parameter and the commandMap key type. The three
     * ids from 0x11 to 0x13 are marked deprecated for 3936, so code that still uses them compiles
     * with a deprecation warning.
     */
    companion object {
        /**所有设备信息 */
        const val ALL_DEVICE_INFORMATION = 0x00

        /**查询设备耳机连接状态 */
        const val QUERY_THE_DEVICE_CONNECTION_STATUS = 0x01

        /**设备电量信息 */
        const val DEVICE_ELECTRICAL_VALUE = 0x02

        /**设备充电状态 */
        const val DEVICE_CHARGING_STATUS = 0x03

        /**设备固件版本 */
        const val DEVICE_FIRMWARE_VERSION = 0x04

        /**设置侧音情况 */
        const val SETTING_SIDE_TONE = 0x05

        /**设置触屏音情况 */
        const val SETTING_TOUCH_TONE = 0x06

        /**设置自动开关机功能 */
        const val SETTING_AUTO_POWER_OFF = 0x07

        /**设置游戏模式 */
        const val SETTING_GAME_MODE = 0x08

        /**EQ信息 */
        const val EQ_INFORMATION = 0x09

        /**切换EQ */
        const val CHANGE_EQ = 0x0a

        /**设置按键功能 */
        const val SET_KEY_FUNCTION = 0x0b

        /**重置按键功能 */
        const val RESET_KEY_FUNCTION = 0x0c

        /**按键动作响应 */
        const val KEY_ACTION_RESPONDS = 0x0d

        /**设备报告耳机上报数据给手机 */
        const val DEVICE_REPORT_DATA = 0x0e

        /**清除设备报告的上报数据记录 */
        const val CLEAR_DEVICE_REPORTED_DATA = 0x0f

        /**允许获取Anc状态和类型 */
        const val ACCESS_TO_ANC_STATUS = 0x10

        /**设置Anc状态和类型*/
        @Deprecated(message = "3936移除")
        const val SETTING_ANC_STATUS = 0x11

        /**允许获取Anc透传常开状态*/
        @Deprecated(message = "3936移除")
        const val ATTACH_ANC_TRANSPARENCY_NORMAL_STATUS = 0x12

        /**设置Anc透传常开状态*/
        @Deprecated(message = "3936移除")
        const val SETTING_ANC_TRANSPARENCY_NORMAL_STATUS = 0x13

        /**检测耳机佩戴情况*/
        const val FIT_OF_THE_EARPHONE = 0x14

        /**读取LDAC Codec状态*/
        const val READ_THE_LDAC_STATUS = 0x15

        /**设置LDAC Codec状态*/
        const val SET_THE_LDAC_STATUS = 0x16

        /**读取游戏模式*/
        const val READ_GAME_MODE = 0x17

        /**读取连接设备历史记录/读取配对设备信息*/
        const val CONNECT_HISTORY = 0x18

        /**断开某个设备的连接*/
        const val DISCONNECT_THE_DEVICE = 0x19

        /**连接某个设备*/
        const val CONNECT_THE_DEVICE = 0x1a

        /**删除某个连接的设备记录*/
        const val DELETE_CONNECT_HISTORY = 0x1b

        /**设置一拖二*/
        const val SET_ONE_DRAG_TWO_FUNCTION = 0x1c

        /**连接新的设备*/
        const val CONNECT_NEW_DEVICE = 0x1d

        /**上报手机名字*/
        const val REPORT_PHONE_NAME = 0x1e

        /**获取空间音频状态*/
        const val SPATIAL_AUDIO_STATUS = 0x1f

        /**获取助听保护状态*/
        const val HEARING_PROTECTION_STATUS = 0x20

        /**设置空间音频*/
        const val SET_SPATIAL_AUDIO_STATUS = 0x21

        /**设置助听保护*/
        const val SET_HEARING_PROTECTION_STATUS = 0x22

        /**听力测试*/
        const val HEARING_DETECTION = 0x23

        /**听力测试音量*/
        const val HEARING_DETECTION_VOLUME = 0x24

        /**听力测试频率*/
        const val HEARING_DETECTION_FREQ = 0x25
    }

    /**附加各类型的指令信息*/
    fun attachCommandMessage(commandIdKey: Int, vararg commandArgs: Any = emptyArray()): ByteArray?

    /**
     * 解析各类型的响应指令
     */
    fun handleReceiveResponse(response: ByteArray, resultCode: Int, commandGroup: ByteArray)
}
