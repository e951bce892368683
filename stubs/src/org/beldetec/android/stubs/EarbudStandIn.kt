// Stand-in for an earbud, a device that is not rebuilt: it plays the far end of the RFCOMM link
// that SppController opens, on Robolectric's Bluetooth shadows. It reads what the library writes
// and answers through an EarbudProtocol with bytes computed from what it read.
package org.beldetec.android.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** The earbud's side of a protocol: the frames it sends back for one chunk the phone wrote. */
fun interface EarbudProtocol {
    fun answer(request: ByteArray): List<ByteArray>
}

class EarbudStandIn(private val device: BluetoothDevice, private val protocol: EarbudProtocol) {

    /** Every chunk the library wrote, in order. */
    val received = LinkedBlockingQueue<ByteArray>()

    /** Links that came up, so a test can wait for a connection or a reconnection. */
    @Volatile var linksUp = 0
        private set

    /** Refuses the next connection attempt: the phone's connect() fails. */
    @Volatile var refuseNext = false

    @Volatile private var dropRequested = false
    @Volatile private var linkUp = false
    @Volatile private var running = true
    private lateinit var worker: Thread

    fun start(): EarbudStandIn {
        var socket = nextSocket()
        worker = thread(isDaemon = true, name = "EarbudStandIn") {
            while (running) {
                serve(socket)
                socket = nextSocket()
                linkUp = false
            }
        }
        return this
    }

    /** Waits until the link is down and the earbud is ready for the next connection. */
    fun awaitDown() {
        val end = System.currentTimeMillis() + 5000
        while (linkUp) {
            check(System.currentTimeMillis() < end) { "the link is still up" }
            Thread.sleep(5)
        }
    }

    /** The earbud goes away: an open link ends as a real RFCOMM link would when the device is lost. */
    fun dropLink() {
        dropRequested = true
        awaitDown()
    }

    fun stop() {
        running = false
        worker.join(2000)
    }

    /** The phone hands out one RFCOMM socket at a time; each new link gets a fresh one. */
    private fun nextSocket(): BluetoothSocket {
        ShadowBluetoothDevice.reset()
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        shadowOf(socket).blockConnect()
        return socket
    }

    private fun serve(socket: BluetoothSocket) {
        // connect() marks the socket connected before it waits for the far end to accept.
        while (running && !socket.isConnected) Thread.sleep(5)
        if (!running) return
        if (refuseNext) {
            refuseNext = false
            socket.close()
            return
        }
        dropRequested = false
        linkUp = true
        linksUp++
        shadowOf(socket).unblockConnect()
        val fromPhone = shadowOf(socket).outputStreamSink
        val toPhone = shadowOf(socket).inputStreamFeeder
        try {
            while (running && !dropRequested && socket.isConnected) {
                val available = fromPhone.available()
                if (available > 0) {
                    val request = ByteArray(available)
                    fromPhone.read(request)
                    received.add(request)
                    protocol.answer(request).forEach { sendPaced(socket, toPhone, it) }
                } else {
                    Thread.sleep(2)
                }
            }
        } finally {
            // The phone's read ends with the link, as when the device is lost or the socket closed.
            toPhone.close()
            socket.close()
        }
    }

    /** One frame reaches the phone as one read, as a real RFCOMM packet would. */
    private fun sendPaced(socket: BluetoothSocket, toPhone: OutputStream, frame: ByteArray) {
        toPhone.write(frame)
        toPhone.flush()
        while (running && socket.isConnected && socket.inputStream.available() > 0) Thread.sleep(1)
    }
}
