/*
 * Converts between script-side record tables and Android NDEF records. Each input entry's numeric
 * type picks a builder: 101 makes a text record in the default locale's language, 102 a URI
 * record, 103 a MIME record from raw bytes. Any other type, or a 103 entry lacking mimeType or
 * RawBytes data, throws UnsupportedRecordException and abandons the whole list. Parsed records go
 * back the other way as tables with type, data and optional mimeType.
 */
package app.biometric

import android.nfc.NdefRecord
import com.solvavo.api.io.RawBytes
import com.solvavo.vm.LuaNil
import com.solvavo.vm.LuaTable
import java.util.Locale

object NdefConverter {

    @JvmStatic
    @Throws(UnsupportedRecordException::class)
    fun toNdefRecords(arrayTable: LuaTable?): ArrayList<NdefRecord> {
        // A null table, or one with no array part, gives an empty result rather than an error.
        val list = arrayTable?.list
        val supportedRecords = ArrayList<NdefRecord>()

        if (list != null) {
            for (obj in list) {
                // Non-table entries or a non-number type fail these casts; type is read as a
                // Double, so 101.0 becomes 101.
                val table = obj as LuaTable
                val data = table.getTable("data")
                when ((table.getTable("type") as Double).toInt()) {
                    101 -> {
                        val text = data as String

                        val defaultLocale = Locale.getDefault()
                        // Only the language part of the locale is used, so a country variant is
                        // dropped.
                        val record = NdefRecord.createTextRecord(defaultLocale.language, text)
                        supportedRecords.add(record)
                    }

                    102 -> {
                        val uri = data as String
                        val record = NdefRecord.createUri(uri)
                        supportedRecords.add(record)
                    }

                    103 -> {
                        val mimeType = table.getTable("mimeType")
                        if (mimeType == LuaNil.nil) {
                            throw UnsupportedRecordException()
                        }
                        if (data !is RawBytes) {
                            throw UnsupportedRecordException()
                        }
                        // mimeType must also be a String here; any other Lua value fails the cast.
                        val record = NdefRecord.createMime(mimeType as String, data.byteArray)
                        supportedRecords.add(record)
                    }
                    else -> throw UnsupportedRecordException()
                }
            }
        }
        return supportedRecords
    }

    @JvmStatic
    fun toLuaTable(record: ParsedRecord): LuaTable {
        val table = LuaTable()
        table.setTable("type", record.dataType)
        table.setTable("data", record.data)
        // mimeType is left out of the table when absent, so script code sees it as nil.
        if (record.mimeType != null) {
            table.setTable("mimeType", record.mimeType)
        }
        return table
    }

    @JvmStatic
    fun createApplicationRecord(packageName: String): NdefRecord {
        return NdefRecord.createApplicationRecord(packageName)
    }

}
