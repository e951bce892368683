/*
 * Helpers that read files through several java.io routes: echoing bytes or characters to standard
 * output, collecting lines into a list, parsing each line as hex into byte arrays, and copying a
 * byte range from an offset. One more helper formats a byte count as a readable size. Each method
 * opens its own stream, so they share no state and can be called in any order. Caught I/O errors
 * are printed as stack traces. After an error, the list and range readers return null and the
 * others just return.
 */
package org.beldetec.android.core.utils

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.io.Reader
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow

object ReadFileUtils {
    /**
     * Get readable memory size valueS.
     *
     * @param size File length by byte.
     */
    @JvmStatic
    fun getReadableFileSize(size: Long): String {
        // Zero and negative sizes return just "0" with no unit, which also keeps log10 away from
        // non-positive input.
        if (size <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // digitGroups is the integer part of log base 1024 of size, and it picks the unit. For
        // 1536 it is 1 (log10 1536 / log10 1024 ≈ 1.06), so 1536 / 1024 = 1.5 gives "1.5 KB". For
        // 1023 it is 0, giving "1023 B".
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        // "#.##" keeps at most two decimals and drops trailing zeros, so 1024 prints "1 KB". The
        // decimal separator follows the default locale.
        return DecimalFormat("#.##").format(size / 1024.0.pow(digitGroups)) + " " + units[digitGroups]
    }

    /**
     * 按字节读取字符 一次读多个字节
     * 如果第一个汉字的第一个字节能显示在一个字节的范围之内，
     * 这个汉字就能读出来，如果第一个字节跟后面的字节一起才能表示，那么汉字就出现乱码
     */
    fun readFileByBytes(fileName: String?) {
        val tempbytes = ByteArray(4096)
        var byteread = 0

        // 字节数组 ，每次返回往数组中放4096个字节，如果最后剩下不够4096个，则按剩下的个数返回
        try {
            // use closes the stream whether the loop ends normally or throws.
            FileInputStream(fileName).use { inputStream ->
                showAvailableBytes(inputStream)
                // read returns how many bytes it filled (at most 4096) or -1 at the end. Only that
                // count is written, so a short final read doesn't echo stale bytes left from the
                // previous chunk.
                while (inputStream.read(tempbytes).also { byteread = it } != -1) {
                    System.out.write(tempbytes, 0, byteread)
                }
            }
        } catch (e1: IOException) {
            e1.printStackTrace()
        }
    }

    /**
     * 显示输入流中还剩的字节数
     */
    private fun showAvailableBytes(inputStream: InputStream) {
        try {
            // available() is an estimate of the bytes readable without blocking, not a guaranteed
            // file length.
            System.out.println("当前字节输入流中的字节数为:" + inputStream.available())
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * 按字节读取字符，一次读一个字节
     * 读出来的结果是每个字节变成ASCII值，不是char
     */
    fun readFileBySingleByte(fileName: String?) {
        var inputStream: InputStream? = null
        try {
            // Only FileNotFoundException is caught here, and the method then returns before any
            // read.
            inputStream = FileInputStream(fileName)
            showAvailableBytes(inputStream)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return
        }
        var tempByte = 0
        try {
            // inputStream was either assigned above or the method already returned, so it is
            // non-null here. Each read() gives one byte as 0..255, or -1 at the end.
            while (inputStream!!.read().also { tempByte = it } != -1) {
            }
            inputStream!!.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /*
     * 以字符为单位读取文件，常用于读文本，数字等类型的文件，，每次读一个字符，会比较慢
     */
    fun readFileByChars(fileName: String?) {
        val file = File(fileName)
        var reader: Reader? = null
        try {
            System.out.println("以字符为单位读取文件内容，一次读一个字节：")
            // 一次读一个字符
            reader = InputStreamReader(FileInputStream(file))
            var tempchar: Int
            while (reader.read().also { tempchar = it } != -1) {
                // 屏蔽掉\r不显示
                if (tempchar.toChar() != '\r') {
                    System.out.print(tempchar.toChar())
                }
            }
            reader.close()
        } catch (e: Exception) {
            e.printStackTrace()
            reader?.close()
        }

        // 一次读多个字符
        try {
            System.out.println("以字符为单位读取文件内容，一次读多个字节：")
            // 一次读多个字符
            val tempchars = CharArray(30)
            var charread = 0
            // A fresh stream restarts at the beginning of the file, so the second pass prints the
            // whole content again.
            reader = InputStreamReader(FileInputStream(fileName))
            // 读入多个字符到字符数组中，charread为一次读取字符数
            while ((reader.read(tempchars).also { charread = it }) != -1) {
                // 同样屏蔽掉\r不显示
                if ((charread == tempchars.size)
                    && !tempchars.contains('\r')
                ) {
                    System.out.print(tempchars)
                } else {
                    for (i in 0..<charread) {
                        if (tempchars[i] == '\r') {
                            continue
                        } else {
                            System.out.print(tempchars[i])
                        }
                    }
                }
            }
        } catch (e1: Exception) {
            e1.printStackTrace()
        } finally {
            // If the second stream failed to open, reader still refers to the first, already
            // closed reader. Closing a closed reader has no effect.
            if (reader != null) {
                try {
                    reader.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }
        }
    }

    /*
     * 以行为单位读取文件，常用于读面向行的格式化文件
     */
    fun readFileByLines(fileName: String?): List<String>? {
        val file = File(fileName)
        val stringList: MutableList<String> = ArrayList()
        var reader: BufferedReader? = null
        try {
            System.out.println("以行为单位读取文件内容，一次读一整行：")
            // FileReader uses the platform default charset. A missing file throws
            // FileNotFoundException, which is an IOException, so the method returns null.
            reader = BufferedReader(FileReader(file))
            var tempString: String?
            var line = 1
            // 一次读入一行，直到读入null为文件结束
            while ((reader.readLine().also { tempString = it }) != null) {
                // 显示行号
                System.out.println("line " + line + ": " + tempString)
                // Lines are stored without their terminators. An empty file gives an empty list,
                // not null.
                tempString?.let { stringList.add(it) }
                line++
            }
            // The finally block closes the reader again; a second close on a BufferedReader has no
            // effect.
            reader.close()
            return stringList
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (reader != null) {
                try {
                    reader.close()
                } catch (e1: IOException) {
                }
            }
        }

        return null
    }

    //按行读取文件，将hex string转换为byte[]添加到list中
    fun readHexStringFromFileByLinesToByteArray(fileName: String?): List<ByteArray>? {
        val file = fileName?.let { File(it) }
        val byteArrayList: MutableList<ByteArray> = ArrayList<ByteArray>()
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader(file))
            var tempString: String?
            var line = 1
            while ((reader.readLine().also { tempString = it }) != null) {
                // Each line passes through ProtocolUtils.removeSpace with a " " argument before
                // ByteUtil.hexStringToBytes parses it.
                tempString = ProtocolUtils.removeSpace(tempString, " ")
                val byte = ByteUtil.hexStringToBytes(tempString)

                // Lines that convert to null are dropped, so list positions need not match file
                // line numbers.
                if (byte != null) {
                    byteArrayList.add(byte)
                }
                line++
            }
            reader.close()
            return byteArrayList
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (reader != null) {
                try {
                    reader.close()
                } catch (e1: IOException) {
                }
            }
        }

        return null
    }


    /**
     * 从给定位置读取之后的指定字节个数的文件内容
     *
     *
     * 如果给定字节到结尾的字节数不足，则只复制之后的byte，不会返回null
     *
     * @param filePath  文件路径
     * @param offset    开始读取的位置
     * @param length    读取长度
     */
    fun readFileByIndexByte(filePath: String?, offset: Long, length: Int): ByteArray? {
        // A negative length gives null, while zero gives an empty array.
        if (length < 0) return null

        try {
            var randomFile: RandomAccessFile? = null
            val resultBuffer = ByteArray(length)
            try {
                randomFile = RandomAccessFile(filePath, "r")
                var beginIndex = 0L
                val fileLength = randomFile.length()
                // An offset of 0 or less, or one at or past the end of the file, falls back to
                // reading from position 0.
                if ((offset < fileLength) && (offset > beginIndex)) {
                    beginIndex = offset
                }
                randomFile.seek(beginIndex)
                val bufferSize = 1024
                val bytes = ByteArray(bufferSize)
                var count = 0
                var byteRead = 0
                // Example: offset 100 and length 2000 on a 3000-byte file. The first read copies
                // 1024 bytes. The second copies min(976, 1024) = 976, count reaches 2048, and the
                // loop ends holding bytes 100..2099. count may pass length on the last chunk,
                // which only stops the loop.
                while (count < length && randomFile.read(bytes).also { byteRead = it } != -1) {
                    System.arraycopy(
                        bytes,
                        0,
                        resultBuffer,
                        count,
                        min((length - count), byteRead)
                    )
                    // If the file ends first, for example with 400 bytes left for a length of
                    // 1000, the last 600 entries of resultBuffer stay zero.
                    count += byteRead
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // A missing file or a failed read gives null, not a buffer of zeros.
                return null
            } finally {
                try {
                    randomFile?.close()
                } catch (_: IOException) {
                }
            }
            return resultBuffer
        } catch (_: OutOfMemoryError) {
            return null
        }
    }


    /**
     * 随机读取文件内容
     */
    fun readFileByRandomAccess(fileName: String?) {
        var randomFile: RandomAccessFile? = null
        try {
            System.out.println("随机读取一段文件内容：")
            // 打开一个随机访问文件流，按只读方式
            randomFile = RandomAccessFile(fileName, "r")
            // 文件长度，字节数
            val fileLength = randomFile.length()
            // 读文件的起始位置
            var beginIndex = if (fileLength > 4) 4 else 0
            // 将读文件的开始位置移到beginIndex位置。
            randomFile.seek(beginIndex.toLong())
            val bytes = ByteArray(1)
            var byteread = 0
            // The one-byte buffer means one read call per byte, and each byte goes straight to
            // System.out.
            while (randomFile.read(bytes).also { byteread = it } != -1) {
                System.out.write(bytes, 0, byteread)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (randomFile != null) {
                try {
                    randomFile.close()
                } catch (e1: IOException) {
                }
            }
        }
    }
}
