/*
 * Decodes an NDEF text record's payload into a string, dropping the status byte and the language
 * code.
 */
package app.biometric

import android.nfc.NdefRecord
import com.solvavo.android.KonyApplication
import java.nio.charset.Charset

object TextRecordParser {

    fun parseText(record: NdefRecord): ParsedRecord {
        KonyApplication.getInstance().log(1, "TextParser", "NFC Parsing text data ENTER")
        val payload = record.payload
        if (payload.isEmpty()) {
            throw UnsupportedRecordException()
        }
        // Assemble the text string
        val textEncoding = if ((payload[0].toInt() and 128) == 0) "UTF-8" else "UTF-16"
        val languageCodeLength = payload[0].toInt() and 63
        if (languageCodeLength + 1 > payload.size) {
            throw UnsupportedRecordException()
        }
        val text = String(payload, languageCodeLength + 1,
                payload.size - languageCodeLength - 1, Charset.forName(textEncoding))
        KonyApplication.getInstance().log(1, "TextParser", "NFC Parsing text data EXIT")

        return ParsedRecord(101, text)
    }
}
