/*
 * Minimal transport contract: a single method that writes a byte array.
 */
package org.beldetec.android.core.communication

interface ICommunicationMode {
	fun write(data: ByteArray)
}
