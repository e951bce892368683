/*
 * Base transport that holds an optional listener for incoming bytes and a companion-wide
 * write-result listener with status codes; subclasses supply write.
 */
package org.beldetec.android.core.communication

abstract class CommunicationMode : ICommunicationMode {

	companion object {
		var result: SendResult? = null

		const val WRITE_SUCCESS = 1
		const val WRITE_FAIL = -1
		const val WRITE_AGAIN = 3
		const val WRITE_NONE = 0
	}

	var readFromCommunication: IReadFromCommunication? = null

	interface SendResult {

		fun onWriteSuccess()

		fun onWriteFail()

		fun onWriteAgain()

	}

	abstract override fun write(data: ByteArray)

}
