/*
 * Converts between raw byte arrays and numbers, hex text, bit strings and MAC addresses, for code
 * that reads or builds binary frames. The object keeps no state, so its helpers can be called in
 * any order. Multi-byte values are handled in two families. The shift-based helpers take an
 * explicit littleEndian flag. The extension functions at the end go through ByteBuffer and default
 * to little-endian. Several helpers build on each other: macToBytes runs through hexStringToBytes
 * and concatAll, and the short-array converters run through shortTo2Bytes, shortFrom2Bytes and
 * concatAll.
 */
package org.beldetec.android.core.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Arrays
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

object ByteUtil {

    /**
     * mac string to bytes
     */
    fun macToBytes(macString: String?): ByteArray? {
        // A null address yields six zero bytes rather than null, while a string that fails the
        // pattern below yields null, so callers must handle both outcomes.
        if (macString == null) {
            return byteArrayOf(0, 0, 0, 0, 0, 0)
        }

        // Only upper-case hex pairs joined by colons match, such as "0A:1B:2C:3D:4E:5F";
        // lower-case letters or other separators make the method return null.
        val patternMac = "^[A-F0-9]{2}(:[A-F0-9]{2}){5}$"
        val pattern: Pattern = Pattern.compile(patternMac)
        val matcher: Matcher = pattern.matcher(macString)
        if (!matcher.find()) {
            return null
        }

        // Each of the six two-character groups becomes one byte and is appended in order, so
        // "0A:1B:..." gives 0x0A, 0x1B and so on.
        val macSplits = macString.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var macBytes: ByteArray? = null
        for (macSplit in macSplits) {
            macBytes = if (macBytes == null) {
                hexStringToBytes(macSplit)
            } else {
                concatAll(macBytes, hexStringToBytes(macSplit))
            }
        }
        return macBytes
    }

    /**
     * Null entries in rest are skipped in both passes, and the first pass sizes the result so only
     * one array is allocated. Example: [1, 2] with [3] and null gives [1, 2, 3].
     */
    fun concatAll(input: ByteArray, vararg rest: ByteArray?): ByteArray {
        var totalLength = input.size
        for (array in rest) {
            if (array != null) {
                totalLength += array.size
            }
        }

        // copyOf keeps input at the front and pads with zeros up to totalLength; the loop below
        // overwrites that padding.
        val result = Arrays.copyOf(input, totalLength)
        var offset = input.size
        for (array in rest) {
            if (array != null) {
                System.arraycopy(array, 0, result, offset, array.size)
                offset += array.size
            }
        }

        return result
    }

    /**
     * Same two-pass scheme as the byte version, applied to shorts.
     */
    fun concatAll(input: ShortArray, vararg rest: ShortArray?): ShortArray {
        var totalLength = input.size
        for (array in rest) {
            if (array != null) {
                totalLength += array.size
            }
        }
        val result = Arrays.copyOf(input, totalLength)
        var offset = input.size
        for (array in rest) {
            if (array != null) {
                System.arraycopy(array, 0, result, offset, array.size)
                offset += array.size
            }
        }
        return result
    }



    /**
     * Expects an upper-case hex digit; its position in the digit string is its nibble value, so
     * 'B' gives 11.
     */
    private fun charToByte(c: Char): Byte {
        return "0123456789ABCDEF".indexOf(c).toByte()
    }

    /**
     * bytes转换成hex字符串
     */
    fun bytesToHexString(input: ByteArray, littleEndian: Boolean): String {
        if (input.isEmpty()) {
            return ""
        }
        val buf = StringBuilder(input.size * 2)
        for (i in input.indices) {
            // Masking with 0xFF stops negative bytes from printing as eight hex digits. With
            // littleEndian the bytes are written last to first, so [0x01, 0x02] gives "0201"
            // instead of "0102".
            if (!littleEndian) {
                buf.append(java.lang.String.format("%02x", input[i].toInt() and 0xFF))
            } else {
                buf.append(java.lang.String.format("%02x", input[input.size - i - 1].toInt() and 0xFF))
            }

        }
        return buf.toString().uppercase(Locale.getDefault())
    }

    /**
     * hex字符串转换成bytes
     */
    fun hexStringToBytes(hexString: String?): ByteArray? {
        if (hexString == null || "" == hexString) {
            return null
        }
        // Trimming and upper-casing let charToByte look digits up in its upper-case table. Each
        // pair of characters makes one byte, high nibble first. The array size is length / 2, so a
        // trailing odd character is not read.
        val hexStr = hexString.trim { it <= ' ' }.uppercase(Locale.getDefault())
        val byteArray = ByteArray(hexStr.length / 2)
        var i = 0
        while (i < byteArray.size) {
            // Example: "A5" gives 10 shl 4 = 0xA0, and OR-ing in 5 gives 0xA5.
            val highDigit = (charToByte(hexStr[i * 2]).toInt() and 0xFF) shl 4
            val lowDigit = charToByte(hexStr[i * 2 + 1]).toInt() and 0xFF
            byteArray[i] = (highDigit or lowDigit).toByte()
            i++
        }
        return byteArray
    }

    /**
     * 从srcPos开始的length个byte
     */
    fun copyByte(input: ByteArray, srcPos: Int, length: Int): ByteArray {
        // If the requested range runs past the end but srcPos is inside the array, the copy is
        // retried with the bytes that remain, so the result can be shorter than length. For
        // example, a 5-byte input with srcPos 3 and length 4 returns 2 bytes. A srcPos at or past
        // the end rethrows.
        val output = ByteArray(length)
        try {
            System.arraycopy(input, srcPos, output, 0, length)
        } catch (e: ArrayIndexOutOfBoundsException) {
            if (srcPos < input.size) {
                return copyByte(input, srcPos, input.size - srcPos)
            } else {
                throw e
            }
        }

        return output
    }


    /**
     * 从byte[]中取某个索引开始的4个byte,并转换为长整型4字节无符号数
     */
    fun longFrom4Bytes(input: ByteArray, offset: Int, littleEndian: Boolean): Long {
        var value: Long = 0
        // 循环读取每个字节通过移位运算完成long的4个字节拼装
        for (count in 0..3) {
            // Each pass puts byte number count at bit position shift: big-endian gives the first
            // byte shift 24, little-endian gives it shift 0. The 0xffL mask strips the sign
            // extension from toLong, so a byte 0xFF at shift 8 adds 0xFF00 rather than a negative
            // number, and the result stays in 0..0xFFFFFFFF.
            val shift = (if (littleEndian) count else 3 - count) shl 3
            value = value or ((0xffL shl shift) and (input[offset + count].toLong() shl shift))
        }
        return value
    }

    /**
     * 长整型4字节无符号数转换为byte[] (范围为 0x00000000 - 0xFFFFFFFF)
     */
    @JvmStatic
    fun longTo4Bytes(value: Long, littleEndian: Boolean): ByteArray {
        val result = ByteArray(4)
        for (i in 0..3) {
            // Inverse of longFrom4Bytes: only the low 32 bits of value are written. Big-endian
            // puts bits 24..31 in result[0], so 0x12345678 gives 12 34 56 78.
            val offset = (if (littleEndian) i else 3 - i) shl 3
            result[i] = ((value shr offset) and 0xffL).toByte()
        }
        return result
    }


    fun unLongFrom8Bytes(input: ByteArray, offset: Int, littleEndian: Boolean): Long {
        var value: Long = 0
        // 循环读取每个字节通过移位运算完成long的8个字节拼装
        for (count in 0..7) {
            // Same assembly over eight bytes. All 64 bits are filled, so a first big-endian byte
            // of 0x80 or above gives a negative Long.
            val shift = (if (littleEndian) count else 7 - count) shl 3
            value = value or ((0xffL shl shift) and (input[offset + count].toLong() shl shift))
        }
        return value
    }

    fun unLongTo8Bytes(value: Long, littleEndian: Boolean): ByteArray {
        val result = ByteArray(8)
        for (i in 0..7) {
            // Writes all eight bytes of value, most significant first unless littleEndian is set.
            val offset = (if (littleEndian) i else 7 - i) shl 3
            result[i] = ((value shr offset) and 0xffL).toByte()
        }
        return result
    }

    /**
     * 简述：从byte[]中取某个索引开始的2个byte,并转换为整型2字节无符号数
     * 详述：转换范围为(0x0000 - OxFFFF)
     */
    fun unIntFrom2Bytes(input: ByteArray, offset: Int, littleEndian: Boolean): Int {
        var value = 0
        // 循环读取每个字节通过移位运算完成int的2个字节拼装
        for (count in 0..1) {
            // Builds the two bytes in a Long, then narrows to Int. The mask keeps the result in
            // 0..65535, so FF FE read big-endian gives 65534.
            val shift = (if (littleEndian) count else 1 - count) shl 3
            value = (value.toLong() or ((0xffL shl shift) and (input[offset + count].toLong() shl shift))).toInt()
        }
        return value
    }

    /**
     * 整型2字节无符号数转换为byte[] (范围为 0x0000 - 0xFFFF)
     */
    fun unIntTo2Bytes(value: Int, littleEndian: Boolean): ByteArray {
        val result = ByteArray(2)
        for (i in 0..1) {
            val offset = (if (littleEndian) i else 1 - i) shl 3
            // Only the low 16 bits of value are stored; any higher bits are dropped.
            result[i] = (value shr offset and 0xff).toByte()
        }
        return result
    }

    fun byte2Bit(b: Byte): String {
        // Writes the most significant bit first, so 0x05 gives "00000101" and 0x80 gives
        // "10000000".
        return ((b.toInt() shr 7) and 1).toString() +
                ((b.toInt() shr 6) and 1).toString() +
                ((b.toInt() shr 5) and 1).toString() +
                ((b.toInt() shr 4) and 1).toString() +
                ((b.toInt() shr 3) and 1).toString() +
                ((b.toInt() shr 2) and 1).toString() +
                ((b.toInt() shr 1) and 1).toString() +
                ((b.toInt() shr 0) and 1).toString()
    }

    /**
     * Two's-complement negation: inv() + 1 equals -value, so 5 gives -5, and Int.MIN_VALUE maps to
     * itself.
     */
    fun toComplement(value: Int): Int {
        println(value.inv() + 1)
        return value.inv() + 1
    }

    /**
     * short转换为byte[]
     */
    fun shortTo2Bytes(value: Short, littleEndian: Boolean): ByteArray {
        val byteArray = ByteArray(2)
        for (i in 0..1) {
            val offset = (if (littleEndian) i else 1 - i) shl 3
            byteArray[i] = ((value.toInt() shr offset) and 0xff).toByte()
        }
        return byteArray
    }

    /**
     * 简述：从byte[]中取某个索引开始的2个byte,并转换为整型2字节有符号数
     * 详述：转换范围为(-32768-32767 ）
     */
    fun shortFrom2Bytes(input: ByteArray, offset: Int, littleEndian: Boolean): Short {
        // Reinterprets the unsigned 0..65535 result as signed, so FF FF gives -1.
        return unIntFrom2Bytes(input, offset, littleEndian).toShort()
    }

    /**
     * Each element is encoded with shortTo2Bytes and appended, big-endian by default, and a new
     * array is made for every element. Example: [0x0102] gives [1, 2].
     */
    fun shortArrayToByteArray(shorts: ShortArray, littleEndian: Boolean = false): ByteArray {
        var byteArray = byteArrayOf()
        shorts.forEach {
            val temp = shortTo2Bytes(it, littleEndian)
            byteArray = concatAll(byteArray, temp)
        }
        return byteArray
    }


    fun byteArrayToShortArray(byteArray: ByteArray, littleEndian: Boolean = false): ShortArray {
        var shorts = shortArrayOf()
        // A trailing odd byte is not converted, because listSize rounds down.
        val listSize = byteArray.size / 2
        for (i in 0 until listSize) {
            val temp = byteArray.copyOfRange(i * 2, i * 2 + 2)
            val ss = shortArrayOf(shortFrom2Bytes(temp, 0, littleEndian))
            shorts = concatAll(shorts, ss)
        }
        return shorts
    }

    /**
     * short转换为byte[]
     */
    fun short2byte(value: Short): ByteArray? {
        val b = ByteArray(2)
        for (i in b.indices) {
            // offset is 8 for i = 0 and 0 for i = 1, so the high byte comes first. This matches
            // shortTo2Bytes with littleEndian false.
            val offset = 16 - (i + 1) * 8
            b[i] = ((value.toInt() shr offset) and 0xff).toByte()
        }
        return b
    }

    /**
     * byte转换为short
     */
    fun byte2short(value: ByteArray): Short {
        var l = 0.toShort()
        for (i in 0..1) {
            // Shifts the bytes read so far up by 8 and adds the next one, so value[0] is the high
            // byte and [0x12, 0x34] gives 0x1234.
            l = (l.toInt() shl 8).toShort()
            l = (l.toInt() or (value[i].toInt() and 0xFF)).toShort()
        }
        return l
    }

    fun byteToHexString(data: Byte): String {
        return String.format("%02x", data.toInt() and 0xFF)
    }

    fun byte2Int(bytes: Byte): Int {
        return bytes.toInt() and 0xFF
    }

    fun uintToByte(i: Int): Byte =
        (i and 0xFF).toByte()

    fun bytes2Int(input: ByteArray): Int {
        // Reads the first two bytes as unsigned little-endian, so [0x34, 0x12] gives 0x1234. This
        // is the opposite byte order from byte2short.
        return ((input[1].toInt() and 0xFF) shl 8) or (input[0].toInt() and 0xFF)
    }

    fun byte2UInt(data: Byte): Int {
        return data.toInt() and 0xFF
    }

    /**
     * The first argument is divided by the second and rounded to two places, e.g. (1, 3) gives
     * 0.33. The text is formatted with a dot in any locale, so that toDouble can read it back.
     */
    fun to2Float(numerator: Int, denominator: Int): Double {
        val df = DecimalFormat("0.00", DecimalFormatSymbols(Locale.ROOT))
        return df.format(numerator.toFloat() / denominator).toDouble()
    }

    fun to1Float(numerator: Int, denominator: Int): Double {
        // The quotient is a Float before formatting, and DecimalFormat rounds half-even by
        // default, so (1, 4) gives 0.25, which formats to "0.2".
        val df = DecimalFormat("0.0", DecimalFormatSymbols(Locale.ROOT))
        return df.format(numerator.toFloat() / denominator).toDouble()
    }

    fun to3Float(numerator: Int, denominator: Int): Double {
        val df = DecimalFormat("0.000", DecimalFormatSymbols(Locale.ROOT))
        return df.format(numerator.toFloat() / denominator).toDouble()
    }

    fun getHigh5Bit(b: Byte): Int {
        // Masking before the shift keeps sign bits out, so 0xF8 gives 31 rather than a negative
        // value.
        return (b.toInt() and 0xFF) shr 3
    }

    //   low==LSB
    fun getLow3Bit(b: Byte): Int {
        return b.toInt() and 0x07
    }

    //   low==LSB
    fun getLow6Bit(b: Byte): Int {
        return b.toInt() and 0x3f
    }

    /**
     * 取其中高4位，即0xF0
     */
    fun attachByteHeight4(data: Byte): Int {
        // Example: 0xA7 gives 10 here, and attachByteLow4 gives 7.
        return (data.toInt() and 0xF0) shr 4
    }

    fun attachByteLow4(data: Byte): Int {
        return data.toInt() and 0x0F
    }

    /**
     * 二进制字符串转换为字节
     */
    fun bitToByte(byteStr: String?): Byte {
        var re: Int
        var len: Int = 0
        if (byteStr == null) {
            return 0
        }
        len = byteStr.length
        // Only 4- or 8-character strings are converted; null or any other length returns 0. A
        // character other than 0 or 1 makes toInt throw NumberFormatException.
        if (len != 4 && len != 8) {
            return 0
        }
        if (len == 8) {
            // An eight-character string with a leading 1 is read as a negative byte: "11111111"
            // parses to 255, and 255 - 256 gives -1.
            re = if (byteStr[0] == '0') {
                byteStr.toInt(2)
            } else {
                byteStr.toInt(2) - 256
            }
        } else {
            re = byteStr.toInt(2)
        }
        return re.toByte()
    }

    /**
     * int值转换为二进制字符串，不足len位时高位补0
     */
    fun toBinaryString(value: Int, len: Int): String {
        // Left-pads with zeros up to len, so (5, 8) gives "00000101". A longer result is not cut,
        // and a negative value always gives 32 digits.
        var res = Integer.toBinaryString(value)
        for (i in res.length..len - 1) {
            res = "0$res"
        }
        return res
    }


    fun Byte.toByteArray(): ByteArray {
        return byteArrayOf(this)
    }

    fun UByte.toByteArray(): ByteArray {
        return byteArrayOf(this.toByte())
    }

    /**
     * These ByteBuffer extensions default to little-endian, whereas the shift-based helpers above
     * take big-endian order when littleEndian is false. Example: 0x0102 as a Short gives [2, 1] by
     * default.
     */
    fun Short.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
        return ByteBuffer.allocate(2).order(order).putShort(this).array()
    }

    fun UShort.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
        // Unsigned values are written by reinterpreting their bits as the signed type of the same
        // width.
        return this.toShort().toByteArray(order)
    }

    fun Int.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
        return ByteBuffer.allocate(4).order(order).putInt(this).array()
    }

    fun UInt.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
        return this.toInt().toByteArray(order)
    }

    fun Long.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
        return ByteBuffer.allocate(8).order(order).putLong(this).array()
    }

    fun ULong.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
        return this.toLong().toByteArray(order)
    }

    fun Float.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
        return ByteBuffer.allocate(4).order(order).putFloat(this).array()
    }

    fun Double.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
        return ByteBuffer.allocate(8).order(order).putDouble(this).array()
    }

    fun ByteArray.toByte(offset: Int = 0, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): Byte {
        return ByteBuffer.wrap(this, offset, 1).order(order).get()
    }

    fun ByteArray.toUByte(offset: Int = 0, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): UByte {
        return this.toByte(offset, order).toUByte()
    }

    fun ByteArray.toShort(offset: Int = 0, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): Short {
        // wrap limits the view to offset..offset+2 and reading starts at offset. An offset less
        // than two bytes from the end throws IndexOutOfBoundsException, and the wider readers
        // below behave the same with their own widths.
        return ByteBuffer.wrap(this, offset, 2).order(order).short
    }

    fun ByteArray.toUShort(offset: Int = 0, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): UShort {
        // toUShort keeps the bit pattern, so FF FF reads as 65535 here but as -1 from toShort.
        return this.toShort(offset, order).toUShort()
    }

    fun ByteArray.toInt(offset: Int = 0, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): Int {
        return ByteBuffer.wrap(this, offset, 4).order(order).int
    }

    fun ByteArray.toUInt(offset: Int = 0, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): UInt {
        return this.toInt(offset, order).toUInt()
    }

    fun ByteArray.toLong(offset: Int = 0, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): Long {
        return ByteBuffer.wrap(this, offset, 8).order(order).long
    }

    fun ByteArray.toULong(offset: Int = 0, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ULong {
        return this.toLong(offset, order).toULong()
    }

    fun ByteArray.toFloat(offset: Int = 0, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): Float {
        return ByteBuffer.wrap(this, offset, 4).order(order).float
    }

    fun ByteArray.toDouble(offset: Int = 0, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): Double {
        return ByteBuffer.wrap(this, offset, 8).order(order).double
    }

    fun ByteArray.toString(offset: Int = 0, length: Int = this.size - offset): String {
        // length counts bytes from offset, not characters, and is decoded as UTF-8. By default it
        // runs to the end of the array.
        return String(this, offset, length, Charsets.UTF_8)
    }
}
