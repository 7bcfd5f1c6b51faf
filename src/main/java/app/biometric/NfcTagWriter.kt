/*
 * Writes an NDEF message to an NFC tag after checking that the tag supports NDEF, is writable and
 * can hold the encoded message.
 */
package app.biometric

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef

object NfcTagWriter {
    @JvmStatic
    @Throws(TagSizeException::class, TagReadOnlyException::class, Exception::class)
    fun writeMessage(
        message: NdefMessage,
        tag: Tag
    ) {
        // Byte length of the encoded message, compared below against the tag's capacity.
        val size = message.toByteArray().size
        when(val ndef = Ndef.get(tag)) {
            null -> {
                // Ndef.get returns null for tags without NDEF support.
                throw Exception("Unknown error")
            }
            else -> {
                ndef.connect()
                // The connection is closed once the write is done or has failed.
                ndef.use {
                    if(ndef.isWritable) {
                        // A message exactly at capacity still fits, so 137 bytes on a 137-byte tag
                        // is written.
                        if(size <= ndef.maxSize) {
                            ndef.writeNdefMessage(message)
                        } else {
                            throw TagSizeException(ndef.maxSize)
                        }
                    } else {
                        throw TagReadOnlyException()
                    }
                }
            }
        }
    }
}
