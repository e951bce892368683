/*
 * Listener type held by CommunicationMode.readFromCommunication to receive response bytes.
 */
package org.beldetec.android.core.communication

interface IReadFromCommunication {
	fun read(response: ByteArray)
}
