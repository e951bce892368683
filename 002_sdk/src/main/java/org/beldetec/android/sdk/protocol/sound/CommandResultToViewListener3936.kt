/*
 * Declares the callbacks that carry decoded device reports to the app side for 3936. The deviceX
 * methods carry parsed values such as power, charge state, firmware strings, EQ data, ANC options
 * and connection history. Each setXView method carries only the Boolean result of a set command.
 */
package org.beldetec.android.sdk.protocol.sound

/**
 * 设备报告的功能数据给apk侧的监听(针对3936单独写此监听接口)
 */
interface CommandResultToViewListener3936 {
    /**
     * Both connection states arrive as raw bytes, so the implementer decides how to read them.
     */
    fun deviceConnectState(connectPhoneState: Byte, twsConnectState: Byte)
    fun devicePowerResult(leftPower: Int, rightPower: Int)
    fun deviceChargedState(leftChargeState: Int, rightChargeState: Int)
    fun deviceFirmwareInformation(leftFW: String, rightFW: String, sn: String)
    fun deviceEqIndex(eqIndex: Int)
    fun deviceEqInformation(eqIndex: Int, customEQ: ByteArray)
    fun deviceCustomUI(actions: List<ByteArray>)
    fun deviceAncClassify(classify: Int)
    fun deviceNoiseAncClassify(curClassify: Int, ancOptions: Int, transparencyOptions: Int, ancAuto: Byte, windDrying: Byte, sensitivity: Byte)
    /**
     * Ten settings arrive in one call. spatialAudio alone stays a raw Byte, while the other
     * switches are already Booleans.
     */
    fun deviceExpand(touchTone: Boolean, chargingBoxPower: Int, deviceColor: Int, ldacCState: Boolean, oneDragsTwo: Boolean, autoPowerOff: Boolean, autoPowerOffSelection: Int, gameMode: Boolean, spatialAudio: Byte, hearingProtect: Boolean)
    fun deviceCheckFitEarphone()
    fun setResetKeyFunctionView(result: Boolean)
    fun setKeyActionResponseView(result: Boolean)
    fun setSideToneView(result: Boolean)
    fun setTouchToneView(result: Boolean)
    fun setAutoPowerView(result: Boolean)
    fun setGameModeView(result: Boolean)
    fun setKeyFunctionView(result: Boolean)
    fun setAncStateView(result: Boolean)
    fun setChangeEqView(result: Boolean)
    fun deviceReportPhoneName(phoneName: String, setResult: Boolean)
    fun deviceConnectNewDevice(status: Boolean)
    fun setLdacStateView(result: Boolean)
    fun deviceReadLdacStatus(ldacStatus: Boolean)
    fun deviceReadGameMode(gameSwitch: Boolean)
    /**
     * History entries hold the MAC as a String, whereas the three calls below identify a device by
     * a ByteArray MAC, so matching them needs a conversion.
     */
    fun deviceConnectHistory(historyInformation: Array<HistoryInformationBean>)
    fun deviceDisconnectSomeDevice(deviceMac: ByteArray, result: Boolean)
    fun deviceConnectSomeDevice(deviceMac: ByteArray, result: Boolean)
    fun deviceDeleteHistoryInformation(deviceMac: ByteArray, result: Boolean)

    fun setSpatialAudioStatusView(result: Boolean)

    fun setHearingProtectionStatusView(result: Boolean)
}
