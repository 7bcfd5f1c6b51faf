/*
 * Wraps a MIME-media NDEF record's raw payload in a script-side voltmx.types.RawBytes object and
 * returns it, with the record's MIME type, as a ParsedRecord of dataType 103.
 */
package app.biometric

import android.nfc.NdefRecord
import com.solvavo.android.KonyApplication
import com.solvavo.vmintf.KonyJavaScriptVM

internal object MediaRecordParser {

    fun parseMedia(record: NdefRecord): ParsedRecord {
        KonyApplication.getInstance().log(1, "MediaParser", "NFC Parsing Media data ENTER")
        val metaData = KonyJavaScriptVM.createJSObject("voltmx.types.RawBytes", arrayOf<Any>(record.payload))
        val mimeType = record.toMimeType()
        KonyApplication.getInstance().log(1, "MediaParser", "NFC Parsing Media data EXIT")
        return ParsedRecord(103, metaData, mimeType)
    }
}
