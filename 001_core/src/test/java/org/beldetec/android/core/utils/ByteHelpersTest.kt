/*
 * Exercises the byte helpers in ByteUtil, ProtocolUtils and CliUtils with small fixed inputs whose
 * expected results are written out in hex. Each test builds arrays with the bytes helper, calls a
 * conversion and compares the result with a literal. The assertions pin down byte order,
 * signedness, rounding, padding and the handling of null or empty input. One test changes the
 * default locale and restores it in a finally block, so other tests see the original locale.
 */
package org.beldetec.android.core.utils

import java.util.Locale
import org.beldetec.android.core.utils.ByteUtil.toInt
import org.beldetec.android.core.utils.ByteUtil.toShort
import org.beldetec.android.core.utils.ByteUtil.toString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ByteHelpersTest {

    /**
     * Takes Ints so that values above 0x7F can be written directly; toByte keeps the low 8 bits,
     * so 0xFF becomes -1.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun hexAndMacConversions() {
        assertArrayEquals(bytes(0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F), ByteUtil.macToBytes("0A:1B:2C:3D:4E:5F"))
        assertNull(ByteUtil.macToBytes("aa:bb:cc:dd:ee:ff"))
        // A null MAC gives six zero bytes, not null.
        assertArrayEquals(ByteArray(6), ByteUtil.macToBytes(null))
        // An odd-length string drops its last digit, so "ABC" gives only 0xAB.
        assertArrayEquals(bytes(0xAB), ByteUtil.hexStringToBytes("ABC"))
        assertArrayEquals(bytes(0x0A, 0xFF), ByteUtil.hexStringToBytes(" 0aff "))
        assertNull(ByteUtil.hexStringToBytes(""))
        assertEquals("0102FF", ByteUtil.bytesToHexString(bytes(1, 2, 0xFF), false))
        // The flag reverses the byte order, so true writes 0xFF first.
        assertEquals("FF0201", ByteUtil.bytesToHexString(bytes(1, 2, 0xFF), true))
        assertEquals("", ByteUtil.bytesToHexString(ByteArray(0), false))
    }

    @Test
    fun numbersFromAndToBytes() {
        val four = bytes(1, 2, 3, 4)
        // With true, the first byte is the least significant one: 01 02 03 04 reads as 0x04030201.
        assertEquals(0x04030201L, ByteUtil.longFrom4Bytes(four, 0, true))
        assertEquals(0x01020304L, ByteUtil.longFrom4Bytes(four, 0, false))
        // The result is a Long, so four 0xFF bytes give 4294967295, not -1.
        assertEquals(0xFFFFFFFFL, ByteUtil.longFrom4Bytes(bytes(0xFF, 0xFF, 0xFF, 0xFF), 0, true))
        assertArrayEquals(four, ByteUtil.longTo4Bytes(0x04030201L, true))
        assertArrayEquals(four, ByteUtil.longTo4Bytes(0x01020304L, false))
        assertEquals(65535, ByteUtil.unIntFrom2Bytes(bytes(0xFF, 0xFF), 0, true))
        // This read is signed: 00 80 read little-endian is 0x8000, which as a Short is -32768.
        assertEquals((-32768).toShort(), ByteUtil.shortFrom2Bytes(bytes(0x00, 0x80), 0, true))
        assertArrayEquals(bytes(0x34, 0x12), ByteUtil.unIntTo2Bytes(0x1234, true))
        // byte2short reads big-endian, while bytes2Int on the next line reads little-endian; both
        // reach 0x1234.
        assertEquals(0x1234.toShort(), ByteUtil.byte2short(bytes(0x12, 0x34)))
        assertEquals(0x1234, ByteUtil.bytes2Int(bytes(0x34, 0x12)))
        // Five bytes give two shorts, and the odd trailing byte is dropped.
        assertEquals(2, ByteUtil.byteArrayToShortArray(bytes(1, 2, 3, 4, 5)).size)
        assertArrayEquals(bytes(0x12, 0x34, 0, 1), ByteUtil.shortArrayToByteArray(shortArrayOf(0x1234, 1)))
        // toInt reads four bytes little-endian from index 0, and toShort(1) reads the bytes at
        // indexes 1 and 2 as 0x0302.
        assertEquals(0x04030201, four.toInt())
        assertEquals(0x0302.toShort(), four.toShort(1))
        // A round trip of -1 through eight bytes gives -1 back, so the read keeps the sign bit
        // instead of widening it.
        assertEquals(-1L, ByteUtil.unLongFrom8Bytes(ByteUtil.unLongTo8Bytes(-1L, false), 0, false))
    }

    @Test
    fun bitsRangesAndRatios() {
        // With arguments 3 and 4, the result is the bytes at indexes 3 and 4.
        assertArrayEquals(bytes(4, 5), ByteUtil.copyByte(bytes(1, 2, 3, 4, 5), 3, 4))
        // A null part is skipped, and the other parts are joined in order.
        assertArrayEquals(bytes(1, 2, 3), ByteUtil.concatAll(bytes(1), null, bytes(2, 3)))
        assertEquals("10000001", ByteUtil.byte2Bit(0x81.toByte()))
        // The top bit is the sign bit of a Byte, so "10000000" gives -128.
        assertEquals((-128).toByte(), ByteUtil.bitToByte("10000000"))
        assertEquals(5.toByte(), ByteUtil.bitToByte("0101"))
        // A four-character string is read as binary, but this three-character one gives 0.
        assertEquals(0.toByte(), ByteUtil.bitToByte("101"))
        assertEquals("00000101", ByteUtil.toBinaryString(5, 8))
        assertEquals(0x0F, ByteUtil.attachByteHeight4(0xF3.toByte()))
        assertEquals(0x03, ByteUtil.attachByteLow4(0xF3.toByte()))
        // 0xF8 shifted right by 3 keeps its five set top bits, which gives 31.
        assertEquals(31, ByteUtil.getHigh5Bit(0xF8.toByte()))
        // 1/3 rounded to two decimals must equal 0.33 exactly, because the allowed delta is zero.
        assertEquals(0.33, ByteUtil.to2Float(1, 3), 0.0)
        val locale = Locale.getDefault()
        // In this locale the decimal separator is a comma, and 2/3 must still come back as 0.67.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(0.67, ByteUtil.to2Float(2, 3), 0.0)
        } finally {
            Locale.setDefault(locale)
        }
        // toString(1) decodes the bytes from index 1 to the end.
        assertEquals("BC", "ABC".toByteArray().toString(1))
    }

    @Test
    fun protocolAndCliFormatting() {
        assertEquals("A1 B2", ProtocolUtils.insertSpace("A1B2"))
        // Characters are grouped in pairs, and an odd last character stands alone.
        assertEquals("A1 B2 C", ProtocolUtils.insertSpace("A1B2C"))
        assertEquals("A1B2", ProtocolUtils.removeSpace("A1 B2"))
        assertEquals("", ProtocolUtils.removeSpace(null))
        assertEquals("0A FF", ProtocolUtils.byteFormatString(bytes(0x0A, 0xFF)))
        assertEquals("12 34", ProtocolUtils.shortFormatString(shortArrayOf(0x1234)))
        // false writes the value big-endian, padded with zeros at the front to three bytes; true
        // on the next line writes it little-endian with the padding at the end.
        assertEquals(listOf<Byte>(0x00, 0x12, 0x34), CliUtils.toBytes(0x1234, 3, false))
        assertEquals(listOf<Byte>(0x34, 0x12, 0x00), CliUtils.toBytes(0x1234, 3, true))
        // A byte count of zero gives an empty list.
        assertEquals(emptyList<Byte>(), CliUtils.toBytes(0x1234, 0, true))
    }
}
