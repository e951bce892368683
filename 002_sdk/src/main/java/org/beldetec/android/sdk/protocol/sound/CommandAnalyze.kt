package org.beldetec.android.sdk.protocol.sound

/**
 * 指令分析类,所有调用转交给传入的具体业务代理处理
 */
class CommandAnalyze(delegate: SoundProtocolDelegates) : SoundProtocolDelegates by delegate
