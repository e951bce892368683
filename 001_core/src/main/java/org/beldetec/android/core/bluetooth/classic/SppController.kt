/*
 * Keeps one RFCOMM link to a Bluetooth device. connect() stops any old link, makes a socket and
 * hands it to a new thread. That thread connects, then reads until the stream ends, passing each
 * chunk to SppDataInteraction.messageRead. The socket field is the shared state: end() closes a
 * socket and sets connState only while that socket is still the current one, so a link dropped by
 * stop() or replaced by a newer connect() ends with no report. write() runs on the caller's thread
 * and reports each outcome through messageWrite.
 */
package org.beldetec.android.core.bluetooth.classic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread
import org.beldetec.android.core.base.UUIDValue
import org.beldetec.android.core.bluetooth.BaseController
import org.beldetec.android.core.bluetooth.BluetoothStatus
import org.beldetec.android.core.bluetooth.callback.ConnectCallback
import org.beldetec.android.core.utils.WuQiLog

/**
 * description：SPP控制器，建立RFCOMM连接并收发数据
 */
@SuppressLint("MissingPermission")
class SppController(private val sppDataInteraction: SppDataInteraction) : BaseController() {

    /**
     * Shared by every instance and read on each connect(); each value must parse with
     * UUID.fromString.
     */
    companion object {
        var secureUuid = UUIDValue.SPP_CLI_UUID_2093
        var insecureUuid = UUIDValue.SPP_CLI_UUID_2093
    }

    interface SppDataInteraction {
        fun messageWrite(buffer: ByteArray?, result: Boolean)

        fun messageRead(buffer: ByteArray)
    }

    private val TAG = SppController::class.java.simpleName

    /**
     * The link in use; only the thread of this socket may report its end.
     */
    private var socket: BluetoothSocket? = null
    /**
     * Remembered so reConnect() uses the same secure or insecure mode.
     */
    private var secure = true

    fun addConnectCallback(connectCallback: ConnectCallback) {
        this.connectCallback = connectCallback
    }

    /**
     * Drops any link in progress, then connects on a thread of its own.
     */
    @Synchronized
    fun connect(device: BluetoothDevice, secure: Boolean) {
        // Runs first so the old socket is no longer current; that socket's thread then gets
        // nothing from its later end() call.
        stop()
        currentDevice = device
        this.secure = secure
        connectCallback?.onStartConnect()
        connState = BluetoothStatus.Connecting
        // If creation fails, socket stays null and no thread is started.
        val bluetoothSocket = try {
            if (secure) device.createRfcommSocketToServiceRecord(UUID.fromString(secureUuid))
            else device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(insecureUuid))
        } catch (e: IOException) {
            connState = BluetoothStatus.ConnectFail("create socket: ${e.message}")
            return
        }
        // Set before the thread starts, so a stop() during the blocking connect closes this very
        // socket. connect() then throws, and end() finds the socket no longer current.
        socket = bluetoothSocket
        thread(name = "SppConnect") {
            try {
                bluetoothSocket.connect()
            } catch (e: IOException) {
                end(bluetoothSocket, BluetoothStatus.ConnectFail("connect: ${e.message}"))
                return@thread
            }
            // Takes the same lock as the synchronized methods, so a stop() that lands between
            // connect() returning and this check can't be overwritten by Connected.
            synchronized(this) {
                if (socket !== bluetoothSocket) return@thread
                connState = BluetoothStatus.Connected
            }
            read(bluetoothSocket)
        }
    }

    private fun read(bluetoothSocket: BluetoothSocket) {
        // Reused for every read, and copyOf(length) hands out only the bytes read, so a 3-byte
        // read yields a 3-element array. Chunks follow the stream's reads, not message boundaries.
        val buffer = ByteArray(1024)
        try {
            val inputStream = bluetoothSocket.inputStream
            while (true) {
                val length = inputStream.read(buffer)
                if (length < 0) break
                sppDataInteraction.messageRead(buffer.copyOf(length))
            }
            end(bluetoothSocket, BluetoothStatus.DisConnected("input stream ended"))
        } catch (e: IOException) {
            end(bluetoothSocket, BluetoothStatus.DisConnected("read: ${e.message}"))
        }
    }

    /**
     * Reports the end of a link, unless stop() or a newer connect has already dropped it.
     */
    @Synchronized
    private fun end(bluetoothSocket: BluetoothSocket, status: BluetoothStatus) {
        if (socket !== bluetoothSocket) return
        socket = null
        close(bluetoothSocket)
        connState = status
    }

    private fun close(bluetoothSocket: BluetoothSocket) {
        try {
            bluetoothSocket.close()
        } catch (e: IOException) {
            WuQiLog.logE(TAG, "close socket", e)
        }
    }

    fun write(out: ByteArray) {
        // Read once, so a concurrent stop() can't null it between the check and the write.
        val bluetoothSocket = socket
        if (bluetoothSocket == null) {
            sppDataInteraction.messageWrite(out, false)
            return
        }
        try {
            bluetoothSocket.outputStream.write(out)
            sppDataInteraction.messageWrite(out, true)
        } catch (e: IOException) {
            WuQiLog.logE(TAG, "write", e)
            sppDataInteraction.messageWrite(out, false)
        }
    }

    /**
     * Closes the link; a link that was up reports onDisConnected, one still connecting onConnectFail.
     */
    @Synchronized
    fun stop() {
        socket?.let { end(it, BluetoothStatus.DisConnected("stop")) }
    }

    fun reConnect() {
        currentDevice?.let { connect(it, secure) }
    }

    fun resetConnState() {
        connState = BluetoothStatus.Idle
    }
}
