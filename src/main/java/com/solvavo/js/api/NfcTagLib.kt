/*
 * Backs per-tag NFC objects in the voltmx.nfc namespace. createInstance wraps an Android Tag in an
 * NfcTag bound to the given handle. execute expects that NfcTag as its first argument, followed by
 * the method's own arguments. Each method checks the argument count, casts the arguments and
 * starts the NfcTag operation with a success function and an error function.
 */
package com.solvavo.js.api

import android.nfc.Tag
import app.biometric.NfcTag
import com.solvavo.android.KonyApplication
import com.solvavo.libintf.JSLibrary
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable

class NfcTagLib : JSLibrary() {
    private val tag = "JSNFCTagLib"
    private val readDataMethod = "readData"
    private val writeDataMethod = "writeData"
    private val writeApplicationRecordMethod = "writeApplicationRecord"

    override fun getNameSpace(): String {
        return "voltmx.nfc"
    }

    override fun getMethods(): Array<String>? {
        return arrayOf(
            readDataMethod, writeDataMethod, writeApplicationRecordMethod
        )
    }

    override fun createInstance(params: Array<out Any?>?, handle: Long): Any? {
        // This local shadows the log tag field. Null or empty params give an NfcTag with no Tag,
        // and a first element of another type throws ClassCastException.
        val tag = if (params != null && params.isNotEmpty()) {
            params[0] as Tag
        } else null
        return NfcTag(tag, handle)
    }

    override fun execute(methodname: String, params: Array<out Any?>?): Array<Any?> {
        var nfcTag: NfcTag? = null
        if (params != null && params.isNotEmpty()) {
            nfcTag = params[0] as NfcTag
        }
        // Without an instance, every method returns an empty array with no log and no error.
        if (nfcTag == null) {
            return arrayOf()
        }
        if (methodname == readDataMethod) {
            KonyApplication.getInstance().log(
                1, tag,
                " ENTER  JSNFCTag.readData"
            )
            // Needs the instance, a success function and an error function; extra arguments are
            // ignored, and a wrong type throws ClassCastException.
            if (params!!.size < 3) {
                throw LuaError("Invalid number of arguments to readData method", 101)
            }
            val callback = params[1] as Function
            val error = params[2] as Function
            nfcTag.readNdefMessages(callback, error)
            KonyApplication.getInstance().log(
                1, tag,
                " EXIT  JSNFCTag.readData"
            )
        } else if (methodname == writeDataMethod) {
            KonyApplication.getInstance().log(
                1, tag,
                " ENTER  JSNFCTag.writeData"
            )
            // Expects the instance, an input table, a Boolean unlock flag, and the success and
            // error functions, five in all; fewer raise LuaError with code 101.
            if (params!!.size < 5) {
                throw LuaError("Invalid number of arguments to writeData method", 101)
            }
            val inputTable = params[1] as LuaTable
            val unlock = params[2] as Boolean
            val callback = params[3] as Function
            val error = params[4] as Function
            nfcTag.writeNdefMessages(inputTable, unlock, callback, error)
            KonyApplication.getInstance().log(
                1, tag,
                " EXIT  JSNFCTag.writeData"
            )
        } else if (methodname == writeApplicationRecordMethod) {
            KonyApplication.getInstance().log(
                1, tag,
                " ENTER  JSNFCTag.writeApplicationRecord"
            )
            // Four in all: the instance, a package name, and the success and error functions.
            if (params!!.size < 4) {
                throw LuaError("Invalid number of arguments to writeApplicationRecord method", 101)
            }
            val packageName = params[1] as String
            val callback = params[2] as Function
            val error = params[3] as Function
            nfcTag.writeApplicationRecord(packageName, callback, error)
            KonyApplication.getInstance().log(
                1, tag,
                " EXIT  JSNFCTag.writeApplicationRecord"
            )
        }

        // Unknown method names reach this line too and get the same one-element array as
        // successful calls.
        return arrayOf(Any())
    }
}
