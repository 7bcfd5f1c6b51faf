/*
 * Exposes scan controls under the voltmx.nfc namespace: scanTag and stopScan pass the work to
 * NfcScanner, and updateUI only writes a log line on Android.
 */
package com.solvavo.js.api

import app.biometric.NfcScanner
import com.solvavo.android.KonyApplication
import com.solvavo.libintf.JSLibrary

class NfcLib : JSLibrary() {
    private val tag = "JSNFCLib"
    private val scanTagMethod = "scanTag"
    private val stopScanMethod = "stopScan"
    private val updateUIMethod = "updateUI"

    override fun getNameSpace(): String {
        return "voltmx.nfc"
    }

    override fun getMethods(): Array<String>? {
        return arrayOf(
            scanTagMethod, stopScanMethod, updateUIMethod
        )
    }

    override fun execute(methodname: String, params: Array<Any?>?): Array<Any?> {

        // Names other than the three listed match no branch and fall through without an error.
        if (methodname == scanTagMethod) {
            KonyApplication.getInstance().log(
                1, tag,
                " ENTER  voltmx.nfc.scanTag"
            )
            // params may be null here and is passed on unchanged.
            NfcScanner.startScan(params)
            KonyApplication.getInstance().log(
                1, tag,
                " EXIT  voltmx.nfc.scanTag"
            )
        } else if (methodname == stopScanMethod) {
            KonyApplication.getInstance().log(
                1, tag,
                " ENTER  voltmx.nfc.stopScan"
            )
            NfcScanner.stopScan()
            KonyApplication.getInstance().log(
                1, tag,
                " EXIT  voltmx.nfc.stopScan"
            )
        } else if (methodname == updateUIMethod) {
            KonyApplication.getInstance().log(
                1, tag,
                " voltmx.nfc.updateUI called on Android Platform."
            )
        }

        // Every call, matched or not, returns the same single placeholder object.
        return arrayOf(Any())
    }
}
