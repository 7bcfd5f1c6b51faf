/*
 * Wraps an NFC Tag and the NDEF messages already read from it, for script code. Reads parse each
 * stored message into record tables and pass them all to the success callback. Writes turn script
 * tables into records, optionally put them after the first stored message's records, and write the
 * combined message through NfcTagWriter. Failures reach the error callback as a table with
 * errorCode and errorMessage, while a missing callback throws LuaError 101 instead. The stored
 * messages must be set through setNdefMessages before reading or appending can see them.
 */
package app.biometric

import android.Manifest
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import androidx.core.content.ContextCompat
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.js.api.KonyJSObject
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable

class NfcTag : KonyJSObject {
    /**
     * Null means nothing was supplied: a read then reports 99999 and an append adds no existing
     * records.
     */
    private var ndefMessages: List<NdefMessage>? = null
    private var tag: Tag? = null
    private val logTag = "JSNFCTag"

    companion object {
        /**
         * errorMsg may be null when it comes from an exception without a message.
         */
        private fun sendError(errorCallback: Function?, errorCode: Int, errorMsg: String?) {
            val table = LuaTable()
            table.setTable("errorCode", errorCode)
            table.setTable("errorMessage", errorMsg)
            CommonUtil.executeCallback(
                table, errorCallback
            )
        }
    }

    constructor()


    /**
     * The tag may be null; every write then reports error 5 without touching NfcTagWriter.
     */
    constructor(tag: Tag?, objectId: Long) {
        handle = objectId
        this.tag = tag
    }

    fun setNdefMessages(messages: List<NdefMessage>?) {
        ndefMessages = messages
    }

    fun readNdefMessages(successcallback: Function?, errorcallback: Function?) {

        // Both callbacks are required; a missing one is thrown to the script instead of being
        // reported through a callback.
        if (successcallback == null || errorcallback == null) {
            KonyApplication.getInstance().log(
                2,
                logTag, "callbacks not supplied"
            )
            throw LuaError(
                101, "Error",
                "callbacks not supplied"
            )
        }

        if (ndefMessages != null) {
            val messages = ArrayList<LuaTable?>()
            // orEmpty only satisfies the nullable type; null was excluded just above.
            for (msg in ndefMessages.orEmpty()) {
                try {
                    // One message can yield several records, and all are flattened into one list;
                    // for example messages of 2 and 1 records give 3 tables.
                    val dataList = NdefMessageParser.parseMessage(msg)
                    for (data in dataList) {
                        messages.add(NdefConverter.toLuaTable(data))
                    }
                } catch (ex: UnsupportedRecordException) {
                    KonyApplication.getInstance().log(
                        2,
                        logTag, "Unsupported data type"
                    )
                    sendError(
                        errorcallback,
                        8,
                        ex.message
                    )
                    return
                } catch (ex: Exception) {
                    KonyApplication.getInstance().log(
                        2,
                        logTag, NfcScanner.errorMessages[99999]
                    )
                    sendError(
                        errorcallback,
                        99999,
                        ex.message
                    )
                    return
                }
            }
            // Tables are added in parse order, so the script array keeps message then record
            // order.
            val parsedData = LuaTable()
            for (table in messages) {
                parsedData.add(table)
            }
            CommonUtil.executeCallback(
                parsedData, successcallback
            )
        } else {
            KonyApplication.getInstance().log(
                2,
                logTag, "No data to read from the Tag."
            )
            sendError(
                errorcallback,
                99999,
                "No data to read from the Tag."
            )
        }
    }

    fun writeNdefMessages(
            value: LuaTable?, append: Boolean, successcallback: Function?, errorcallback: Function?
    ) {

        if (successcallback == null || errorcallback == null) {

            KonyApplication.getInstance().log(
                2,
                logTag, "callbacks not supplied"
            )

            throw LuaError(
                101, "Error",
                "callbacks not supplied"
            )
        }

        val errorMsg: String?
        if (ContextCompat.checkSelfPermission(
                KonyMain.getAppContext(),
                Manifest.permission.NFC
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            errorMsg = NfcScanner.errorMessages[9]
            sendError(
                errorcallback,
                9,
                errorMsg
            )
            return
        }

        if (tag == null) {
            KonyApplication.getInstance().log(
                2,
                logTag, "NFC tag is null"
            )
            errorMsg = NfcScanner.errorMessages[5]

            sendError(
                errorcallback,
                5,
                errorMsg
            )
            return
        }

        val messagesToWrite = ArrayList<NdefRecord>()
        val dataToWrite: ArrayList<NdefRecord>
        try {
            // Converting before writing means bad input is reported without any write to the tag.
            dataToWrite = NdefConverter.toNdefRecords(value)
        } catch (ex: UnsupportedRecordException) {
            KonyApplication.getInstance().log(
                2,
                logTag, "NFC unsupported data type"
            )
            sendError(
                errorcallback,
                8,
                ex.message
            )
            return
        } catch (e: Exception) {
            KonyApplication.getInstance().log(
                2,
                logTag, "NFC Exception while creating data :: " + e.message
            )
            sendError(
                errorcallback,
                99999,
                e.message
            )
            return
        }

        // Only the first stored message's records are kept, placed before the new ones; for stored
        // [A, B] and new [C] the tag gets [A, B, C]. Without append the new records replace the
        // tag content.
        if (append) {
            if (ndefMessages != null && ndefMessages!!.isNotEmpty()) {
                messagesToWrite.addAll(ndefMessages!![0].records)
            }
        }

        messagesToWrite.addAll(dataToWrite)

        try {
            // NdefMessage refuses an empty record array, so writing an empty table without records
            // to append ends in error 99999.
            val ndefMessage = NdefMessage(messagesToWrite.toTypedArray())
            NfcTagWriter.writeMessage(ndefMessage, tag!!)
        } catch (e: TagSizeException) {
            KonyApplication.getInstance().log(
                2,
                logTag, "NFC Data size exceeded"
            )
            sendError(
                errorcallback,
                7,
                e.message
            )
            return
        } catch (e: TagReadOnlyException) {
            KonyApplication.getInstance().log(
                2,
                logTag, "NFC read only card"
            )
            sendError(
                errorcallback,
                6,
                e.message
            )
            return
        } catch (e: Exception) {
            KonyApplication.getInstance().log(
                    2,
                    logTag, "NFC exception while writing data ::" + e.message
            )
            sendError(
                    errorcallback,
                    99999,
                    e.message
            )
            return
        }

        // Success carries no data, only an empty table.
        CommonUtil.executeCallback(LuaTable(), successcallback)
    }

    /**
     * Unlike writeNdefMessages, there is no append flag: the first stored message's records are
     * always kept and the application record goes last.
     */
    fun writeApplicationRecord(packageName: String, successcallback: Function?, errorcallback: Function?) {
        if (successcallback == null || errorcallback == null) {
            KonyApplication.getInstance().log(
                    2,
                    logTag, "callbacks not supplied"
            )
            throw LuaError(
                    101, "Error",
                    "callbacks not supplied"
            )
        }

        if (tag == null) {
            KonyApplication.getInstance().log(
                    2,
                    logTag, "NFC tag is null"
            )
            sendError(
                    errorcallback,
                    5,
                    NfcScanner.errorMessages[5]
            )
            return
        }

        val dataToWrite = NdefConverter.createApplicationRecord(packageName)

        val messagesToWrite = ArrayList<NdefRecord>()
        if (ndefMessages != null && ndefMessages!!.isNotEmpty()) {
            messagesToWrite.addAll(ndefMessages!![0].records)
        }

        messagesToWrite.add(dataToWrite)

        try {
            val ndefMessage = NdefMessage(messagesToWrite.toTypedArray())
            NfcTagWriter.writeMessage(ndefMessage, tag!!)
        } catch (e: TagSizeException) {
            KonyApplication.getInstance().log(
                    2,
                    logTag, "NFC Data size exceeded"
            )
            sendError(
                    errorcallback,
                    7,
                    e.message
            )
            return
        } catch (e: TagReadOnlyException) {
            KonyApplication.getInstance().log(
                    2,
                    logTag, "NFC read only card"
            )
            sendError(
                    errorcallback,
                    6,
                    e.message
            )
            return
        } catch (e: Exception) {
            KonyApplication.getInstance().log(
                    2,
                    logTag, "NFC exception while writing application record ::" + e.message
            )
            sendError(
                    errorcallback,
                    99999,
                    e.message
            )
            return
        }

        CommonUtil.executeCallback(LuaTable(), successcallback)
    }
}
