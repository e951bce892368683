/*
 * Tests SoundProtocol3936 through CommandAnalyze. Request frames come from attachCommandMessage,
 * and replies are parsed by receiveOriginalData, whose code and group go on to
 * handleReceiveResponse. The listener is a reflection Proxy that records every callback's name and
 * arguments. Byte arrays among those arguments are turned into lists, because arrays compare by
 * identity while lists compare by content. reply builds a complete device answer around a payload,
 * so tests only need to state the data. Request frames start with 70 33 and replies with '3' 'p'.
 */
package org.beldetec.android.sdk.protocol.sound

import java.lang.reflect.Proxy
import org.beldetec.android.core.utils.ProtocolUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundProtocol3936Test {

    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    private val listener = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(CommandResultToViewListener3936::class.java)
    ) { _, method, args ->
        calls.add(method.name to (args ?: emptyArray()).map(::plain))
        null
    } as CommandResultToViewListener3936
    /**
     * The protocol reports to the recording listener, and CommandAnalyze wraps it.
     */
    private val analyze = CommandAnalyze(SoundProtocol3936(commandResultToViewListener = listener))

    /**
     * Recurses into lists, so arrays nested inside them are converted too.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is ByteArray -> value.toList()
        is List<*> -> value.map(::plain)
        else -> value
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** A device reply: "3p", reserved, whole length (LE), command group, status, data, checksum. */
    private fun reply(group: ByteArray, status: Int, data: ByteArray = ByteArray(0)): ByteArray {
        // The length byte is data + 9: 3 header bytes, 2 length bytes, 2 group bytes, 1 status
        // byte and 1 checksum byte; its high byte is always 0 here.
        val body = bytes('3'.code, 'p'.code, 0xFF) + bytes(data.size + 9, 0) + group + bytes(status) + data
        // The checksum is the unsigned sum of every body byte, cut to its low 8 bits by toByte.
        return body + bytes(body.sumOf { it.toInt() and 0xFF })
    }

    private fun deliver(response: ByteArray) {
        val (code, group) = analyze.receiveOriginalData(response)
        // The group is null only for codes like -100, so deliver assumes a reply that parses.
        analyze.handleReceiveResponse(response, code, group!!)
    }

    private fun calls(name: String) = calls.filter { it.first == name }.map { it.second }

    private fun hex(frame: ByteArray?) = ProtocolUtils.byteFormatString(frame!!)

    @Test
    fun requestFramesCarryLengthAndChecksum() {
        // A request has no status byte, so its length is 8. The checksum is
        // 0x70+0x33+0xFF+0x08+0x00+0xA1+0x51 = 668, and 668 mod 256 = 0x9C.
        assertEquals("70 33 FF 08 00 A1 51 9C", hex(analyze.attachCommandMessage(0x00)))
        assertEquals("70 33 FF 09 00 A1 F4 01 41", hex(analyze.attachCommandMessage(0x05, true)))
        // The value 30 follows as 0x1E, and the length grows by one for each data byte.
        assertEquals("70 33 FF 0A 00 A1 F6 00 1E 61", hex(analyze.attachCommandMessage(0x07, true, 30)))
        assertEquals(
            "70 33 FF 0D 00 A2 F1 01 02 03 04 05 51",
            hex(analyze.attachCommandMessage(0x0A, bytes(1), bytes(2, 3), bytes(4, 5)))
        )
        // The string goes out as its ASCII bytes: five bytes, so the length is 8 + 5 = 0x0D.
        assertEquals("70 33 FF 0D 00 AB F6 50 69 78 65 6C 52", hex(analyze.attachCommandMessage(0x1E, "Pixel")))
        assertEquals(
            "70 33 FF 0E 00 AC F1 01 05 06 0A 0B 0C 7A",
            hex(analyze.attachCommandMessage(0x23, true, 5.toByte(), 6.toByte(), bytes(0x0A), bytes(0x0B, 0x0C)))
        )
        assertEquals("70 33 FF 0B 00 AC F2 07 08 09 63", hex(analyze.attachCommandMessage(0x24, 7.toByte(), bytes(8, 9))))
    }

    @Test
    fun wrongArgumentsGiveNoFrame() {
        // An argument of the wrong type or a wrong number of arguments gives null, and 0x30 with
        // no arguments does too.
        assertNull(analyze.attachCommandMessage(0x05, 1))
        assertNull(analyze.attachCommandMessage(0x07, true))
        assertNull(analyze.attachCommandMessage(0x0A, bytes(1), bytes(2)))
        assertNull(analyze.attachCommandMessage(0x1E, 42))
        assertNull(analyze.attachCommandMessage(0x23, true, 5.toByte()))
        assertNull(analyze.attachCommandMessage(0x30))
    }

    @Test
    fun statusByteGivesResultCode() {
        val group = bytes(0xA1, 0xF4)
        // Status 0 gives 100, 1 gives 101 with the group, 2 and 3 give 200, and 4 gives -100 with
        // no group.
        assertEquals(100, analyze.receiveOriginalData(reply(group, 0x00)).first)
        val (code, commandGroup) = analyze.receiveOriginalData(reply(group, 0x01))
        assertEquals(101, code)
        assertArrayEquals(group, commandGroup)
        assertEquals(200, analyze.receiveOriginalData(reply(group, 0x02)).first)
        assertEquals(200, analyze.receiveOriginalData(reply(group, 0x03)).first)
        assertEquals(-100 to null, analyze.receiveOriginalData(reply(group, 0x04)))
        // A reply cut to 7 bytes, which ends before the group, is rejected with -100.
        assertEquals(-100 to null, analyze.receiveOriginalData(reply(group, 0x01).copyOf(7)))
        // A frame that starts with the request header instead of the reply header is also
        // rejected.
        assertEquals(-100 to null, analyze.receiveOriginalData(bytes(0x70, 0x33, 0xFF) + reply(group, 0x01).copyOfRange(3, 9)))
    }

    @Test
    fun allInformationReplyReachesEveryCallback() {
        val firmware = "L1.02R1.03SN0123456789ABCD".toByteArray()
        // Connect state 1,1, then battery bytes 4 and 9, then charge flags 1,0, then the firmware
        // text.
        val default = bytes(1, 1, 4, 9, 1, 0) + firmware
        val eq = bytes(3, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10) + ByteArray(10)
        val customUI = bytes(10, 0x11, 0x12, 0x13, 0x14, 0x21, 0x22, 0x23, 0x24, 2)
        val anc = bytes(1, 2, 3, 4, 5, 6)
        val expand = bytes(1, 80, 2, 1, 0, 1, 3, 1, 1, 0) + ByteArray(10)

        deliver(reply(bytes(0xA1, 0x51), 0x01, default + eq + customUI + anc + expand))

        assertEquals(listOf(listOf<Any>(1.toByte(), 1.toByte())), calls("deviceConnectState"))
        // Each battery byte b is reported as (b + 1) * 10, so 4 and 9 give 50 and 100; the later 1
        // and 8 give 20 and 90.
        assertEquals(listOf(listOf<Any>(50, 100)), calls("devicePowerResult"))
        assertEquals(listOf(listOf<Any>(1, 0)), calls("deviceChargedState"))
        // The firmware text is split into the L part, the R part and the rest from SN on.
        assertEquals(listOf(listOf<Any>("L1.02", "R1.03", "SN0123456789ABCD")), calls("deviceFirmwareInformation"))
        // The EQ mode 3 is reported with the ten values after the following byte; the ten trailing
        // zeros are not reported.
        assertEquals(listOf(listOf<Any>(3, (1..10).map { it.toByte() })), calls("deviceEqInformation"))
        assertEquals(
            listOf(listOf(listOf(bytes(0x11, 0x12, 0x13, 0x14).toList(), bytes(0x21, 0x22, 0x23, 0x24).toList()))),
            calls("deviceCustomUI")
        )
        assertEquals(listOf(listOf<Any>(2)), calls("deviceAncClassify"))
        // The first three ANC values arrive as Ints and the last three as Bytes.
        assertEquals(listOf(listOf<Any>(1, 2, 3, 4.toByte(), 5.toByte(), 6.toByte())), calls("deviceNoiseAncClassify"))
        assertEquals(
            listOf(listOf<Any>(true, 80, 2, true, false, true, 3, true, 1.toByte(), false)),
            calls("deviceExpand")
        )
        assertEquals(listOf(listOf<Any>(true)), calls("deviceReadLdacStatus"))
        assertEquals(listOf(listOf<Any>(true)), calls("deviceReadGameMode"))

        // the ANC state read gives the same six values, after one byte at offset 8
        deliver(reply(bytes(0xA6, 0x51), 0x01, bytes(6, 2, 1, 3, 7, 8, 9)))
        assertEquals(listOf<Any>(2, 1, 3, 7.toByte(), 8.toByte(), 9.toByte()), calls("deviceNoiseAncClassify").last())
        // and the battery read the two levels, the same way
        deliver(reply(bytes(0xA1, 0x53), 0x01, bytes(2, 1, 8)))
        assertEquals(listOf<Any>(20, 90), calls("devicePowerResult").last())
    }

    @Test
    fun historyInTwoPacketsOutOfOrderIsReportedOnce() {
        fun record(index: Int, state: Int, mac: ByteArray, name: String) =
            bytes(index, state) + mac + name.toByteArray().copyOf(32)
        val group = bytes(0xAB, 0x51)
        deliver(reply(group, 0x01, bytes(2, 2) + record(2, 0, bytes(6, 5, 4, 3, 2, 1), "Phone B")))
        // The first packet holds only the second record, so nothing is reported until the other
        // one arrives.
        assertEquals(0, calls("deviceConnectHistory").size)
        deliver(reply(group, 0x01, bytes(2, 1) + record(1, 1, bytes(0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0xF6), "Phone A")))

        val reported = calls("deviceConnectHistory").single().single() as Array<*>
        val beans = reported.map { it as HistoryInformationBean }
        // The beans come sorted by record index, and their length field holds that index.
        assertEquals(listOf(1, 2), beans.map { it.length })
        assertEquals(listOf(1, 0), beans.map { it.status })
        assertEquals(listOf("A1 B2 C3 D4 E5 F6", "06 05 04 03 02 01"), beans.map { it.mac })
        // The name keeps its zero padding, so it is trimmed before comparing.
        assertEquals(listOf("Phone A", "Phone B"), beans.map { it.phoneName.trimEnd('\u0000') })

        deliver(reply(group, 0x01, bytes(1, 1) + record(3, 1, bytes(1, 1, 1, 1, 1, 1), "Phone C")))
        // A new one-record history reports an array of one, so earlier entries are not carried
        // over.
        assertEquals(1, (calls("deviceConnectHistory").last().single() as Array<*>).size)
    }

    @Test
    fun setRepliesReportTheirStatusAndThePhoneName() {
        deliver(reply(bytes(0xA1, 0xF4), 0x01))
        deliver(reply(bytes(0xA1, 0xF4), 0x00))
        deliver(reply(bytes(0xAB, 0xF4), 0x01))
        // The A1 F4 group reports status 1 as true and 0 as false; the AB F4 reply adds no call.
        assertEquals(listOf(listOf<Any>(true), listOf<Any>(false)), calls("setSideToneView"))

        analyze.attachCommandMessage(0x1E, "Pixel")
        deliver(reply(bytes(0xAB, 0xF6), 0x01))
        // The name is not in the reply, so it is the one given when the request was built,
        // reported with true for status 1.
        assertEquals(listOf(listOf<Any>("Pixel", true)), calls("deviceReportPhoneName"))
    }
}
