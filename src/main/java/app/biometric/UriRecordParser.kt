/*
 * Rebuilds a full URI from an NDEF URI record. It expands the one-byte prefix code at the start of
 * the payload into its string, appends the remaining bytes and decodes the whole as UTF-8.
 */
package app.biometric

import android.net.Uri
import android.nfc.NdefRecord
import com.solvavo.android.KonyApplication
import java.nio.charset.Charset

object UriRecordParser {

    /**
     * Maps each prefix code byte to the text it stands for. Code 0x00 adds nothing, so the payload
     * carries the whole URI. Codes above 0x23 are absent, and parseUri throws on them.
     */
    private val uriPrefixes = HashMap<Byte, String>().apply {
        put(0x00.toByte(), "")
        put(0x01.toByte(), "http://www.")
        put(0x02.toByte(), "https://www.")
        put(0x03.toByte(), "http://")
        put(0x04.toByte(), "https://")
        put(0x05.toByte(), "tel:")
        put(0x06.toByte(), "mailto:")
        put(0x07.toByte(), "ftp://anonymous:anonymous@")
        put(0x08.toByte(), "ftp://ftp.")
        put(0x09.toByte(), "ftps://")
        put(0x0A.toByte(), "sftp://")
        put(0x0B.toByte(), "smb://")
        put(0x0C.toByte(), "nfs://")
        put(0x0D.toByte(), "ftp://")
        put(0x0E.toByte(), "dav://")
        put(0x0F.toByte(), "news:")
        put(0x10.toByte(), "telnet://")
        put(0x11.toByte(), "imap:")
        put(0x12.toByte(), "rtsp://")
        put(0x13.toByte(), "urn:")
        put(0x14.toByte(), "pop:")
        put(0x15.toByte(), "sip:")
        put(0x16.toByte(), "sips:")
        put(0x17.toByte(), "tftp:")
        put(0x18.toByte(), "btspp://")
        put(0x19.toByte(), "btl2cap://")
        put(0x1A.toByte(), "btgoep://")
        put(0x1B.toByte(), "tcpobex://")
        put(0x1C.toByte(), "irdaobex://")
        put(0x1D.toByte(), "file://")
        put(0x1E.toByte(), "urn:epc:id:")
        put(0x1F.toByte(), "urn:epc:tag:")
        put(0x20.toByte(), "urn:epc:pat:")
        put(0x21.toByte(), "urn:epc:raw:")
        put(0x22.toByte(), "urn:epc:")
        put(0x23.toByte(), "urn:nfc:")
    }

    /**
     * An empty payload or an unknown prefix byte throws. The result is stored as a string with
     * dataType 102.
     */
    fun parseUri(record: NdefRecord): ParsedRecord {
        KonyApplication.getInstance().log(1, "URIParser", "NFC Parsing URI data ENTER")
        val payload = record.payload
        if (payload.isEmpty()) {
            throw UnsupportedRecordException()
        }
        val uriString: String?
        val prefix = uriPrefixes[payload[0]]
        uriString = if (prefix != null) {
            val fullUri = ByteArray(prefix.toByteArray().size + payload.size - 1)
            System.arraycopy(prefix.toByteArray(),
                    0, fullUri, 0,
                    prefix.toByteArray().size)
            System.arraycopy(payload,
                    1, fullUri,
                    prefix.toByteArray().size,
                    payload.size - 1)
            // The prefix and the remainder are decoded together as one UTF-8 string.
            String(fullUri, Charset.forName("UTF-8"))
        } else {
            throw UnsupportedRecordException()
        }
        // The string passes through Uri.parse and back to a string, and that text becomes the
        // record's data.
        val uri = Uri.parse(uriString)
        KonyApplication.getInstance().log(1, "URIParser", "NFC Parsing URI data ENTER")

        return ParsedRecord(102, uri.toString())
    }
}
