/*
 * Sends each record of an NDEF message to the text, URI or media parser according to its TNF and
 * type, and collects the results in record order.
 */
package app.biometric

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import java.util.Arrays

internal object NdefMessageParser {

    @Throws(UnsupportedRecordException::class)
    fun parseMessage(message: NdefMessage): ArrayList<ParsedRecord> =
        ArrayList<ParsedRecord>().also { parsedRecords ->
            val records = message.records
            for (record in records) {
                when (record.tnf) {
                    NdefRecord.TNF_WELL_KNOWN -> {
                        // Record types are byte arrays, so their contents are compared with
                        // Arrays.equals. A well-known record that is neither text nor URI is
                        // skipped without error.
                        if (Arrays.equals(record.type, NdefRecord.RTD_TEXT)) {
                            parsedRecords.add(TextRecordParser.parseText(record))
                        } else if (Arrays.equals(record.type, NdefRecord.RTD_URI)) {
                            parsedRecords.add(UriRecordParser.parseUri(record))
                        }
                    }
                    NdefRecord.TNF_MIME_MEDIA -> {
                        parsedRecords.add(MediaRecordParser.parseMedia(record))
                    }
                    NdefRecord.TNF_ABSOLUTE_URI,
                    NdefRecord.TNF_EXTERNAL_TYPE,
                    NdefRecord.TNF_UNCHANGED,
                    NdefRecord.TNF_UNKNOWN,
                    NdefRecord.TNF_EMPTY -> {
                        // The first unsupported record aborts the whole message, so records parsed
                        // before it are not returned.
                        throw UnsupportedRecordException()
                    }
                    else -> {
                        throw UnsupportedRecordException()
                    }
                }
            }
        }

}
