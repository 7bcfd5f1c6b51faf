/*
 * Runs NFC tag scans for the script layer. startScan stores the configuration and callbacks,
 * checks the adapter and starts a timeout, and onNewIntent wraps each discovered tag as an NfcTag
 * script object for the tag-found callback. Lifecycle hooks keep foreground dispatch on while the
 * activity is resumed, using the PendingIntent built in onCreate. All scan state lives in this
 * singleton, and endScan clears it, so tags are ignored until startScan runs again.
 */
package app.biometric

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.KonyActivityLifeCycleListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaNil
import com.solvavo.vm.LuaTable
import com.solvavo.vmintf.KonyJavaScriptVM

object NfcScanner : KonyActivityLifeCycleListener() {

    private val logTag = "VoltMXNFCManager"

    /**
     * Set by startScan and cleared by endScan. onNewIntent throws if a scan is running while this
     * is null.
     */
    private var tagFoundCallback: Function? = null
    private var errorCallback: Function? = null

    /**
     * Tags that arrive while this is false are still read, but no callback receives them.
     */
    private var scanInProgress = false
    /**
     * The timeout and the continuous flag keep their last values across scans when a new
     * configuration omits their keys.
     */
    private var scanTimeoutMillis: Long = 60000
    /**
     * When false, the first handled tag intent ends the scan.
     */
    private var continuousScan = true

    /**
     * Built in onCreate and read in onResume, so onCreate must run first.
     */
    private lateinit var pendingIntent: PendingIntent

    private val continuousScanKey = "scanContinuously"
    private val timeOutKey = "scanTimeOut"

    private val timeoutRunnable: Runnable = ScanTimeoutTask

    /**
     * Messages for the codes passed to notifyError. startScan uses code 10, and onNewIntent uses
     * code 5 for a missing tag.
     */
    val errorMessages: Map<Int, String> = mapOf(
        1 to "Scan time out",
        2 to "Scan cancelled by user",
        3 to "Scan terminated",
        4 to "The tag is not supported.",
        5 to "No Tag available to read.",
        99999 to "NFC Unknown Error while read or write operation",
        9 to "NFC permission is not added to manifest",
        10 to "NFC is not enabled from settings",
    )

    /**
     * Only checks that an adapter exists, so a disabled adapter still counts as supported.
     */
    fun isNfcSupported(): Boolean =
        NfcAdapter.getDefaultAdapter(KonyMain.getAppContext()) != null

    // Converts every record of the intent's NDEF messages into a Lua table.
    fun readNdefRecords(intent: Intent): Array<LuaTable>? {
        // Returns null when no NDEF messages are attached. An unsupported record makes
        // parseMessage throw, so no partial array is returned.
        val ndefMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES) ?: return null
        val messages = ndefMessages.map { it as NdefMessage }
        val recordTables = ArrayList<LuaTable>()
        for (message in messages) {
            for (parsedRecord in NdefMessageParser.parseMessage(message)) {
                recordTables.add(NdefConverter.toLuaTable(parsedRecord))
            }
        }
        return recordTables.toTypedArray()
    }

    fun startScan(callbacks: Array<Any?>?) {
        // A call made while a scan is running is logged and ignored, and the first scan's
        // callbacks stay in place.
        if (scanInProgress) {
            KonyApplication.getInstance().log(0, logTag, "VoltMXNFCManager scan already in-progress")
            return
        }

        if (callbacks != null && callbacks.isEmpty()) {
            throw LuaError(101, "Error", "callbacks not supplied")
        }

        // Index 0 is the configuration table, index 1 the tag-found callback and index 2 the error
        // callback.
        val configuration = callbacks?.get(0) as LuaTable
        val continuousScanConfig = configuration.getTable(continuousScanKey)
        if (continuousScanConfig != LuaNil.nil) {
            continuousScan = continuousScanConfig as Boolean
        }

        val scanTimeOutConfig = configuration.getTable(timeOutKey)
        // Only a number is used. For example, 30000.0 gives a 30000 ms timeout. Any other value
        // leaves the previous timeout in place.
        if (scanTimeOutConfig != LuaNil.nil && scanTimeOutConfig is Double) {
            scanTimeoutMillis = scanTimeOutConfig.toLong()
        }

        // The callbacks are stored before the adapter check so that the notifyError call below
        // reaches the error callback.
        tagFoundCallback = callbacks!![1] as Function
        errorCallback = callbacks[2] as Function

        val adapter = NfcAdapter.getDefaultAdapter(KonyMain.getAppContext())
        if (adapter == null || !adapter.isEnabled) {
            notifyError(10, errorMessages[10])
            return
        }

        // The scan counts as running only once the adapter is confirmed enabled. The timeout task
        // is then passed to runOnMainThread with the timeout in milliseconds.
        scanInProgress = true
        KonyMain.runOnMainThread(timeoutRunnable, scanTimeoutMillis)
    }

    fun stopScan() {
        if (scanInProgress) {
            endScan()
        } else {
            KonyApplication.getInstance().log(0, logTag, "NFC no scan in progress to stop, stop request is ignored.")
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        KonyApplication.getInstance().log(0, logTag, "VoltMXNFCManager onNewIntent called")

        if (intent == null) return

        when (intent.action) {
            NfcAdapter.ACTION_NDEF_DISCOVERED -> {
                KonyApplication.getInstance().log(0, logTag, "VoltMXNFCManager ACTION_NDEF_DISCOVERED")
                val ndefMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                if (ndefMessages != null) {
                    val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                    // Returning here skips the continuousScan check, so a missing tag does not end
                    // the scan.
                    if (tag == null) {
                        KonyApplication.getInstance().log(2, logTag, "NFC tag is null")
                        notifyError(5, errorMessages[5])
                        return
                    }

                    val nfcTag = createNfcTag(tag)
                    val messages = ndefMessages.map { it as NdefMessage }
                    nfcTag.setNdefMessages(messages)

                    if (scanInProgress) {
                        // The scan is ended before throwing, so its state resets even though the
                        // callback is missing.
                        if (tagFoundCallback == null) {
                            endScan()
                            KonyApplication.getInstance().log(2, logTag, "NFC tag found callback is null")
                            throw LuaError(101, "Error", "tagFoundCallback is NULL")
                        }

                        invokeTagFound(arrayOf(nfcTag))
                    }
                }

                // This runs even when no NDEF messages were attached, so a single-shot scan ends
                // on any such intent.
                if (!continuousScan) {
                    endScan()
                }
            }

            NfcAdapter.ACTION_TAG_DISCOVERED -> {
                KonyApplication.getInstance().log(0, logTag, "VoltMXNFCManager ACTION_TAG_DISCOVERED")
                val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                }
                if (tag == null) {
                    KonyApplication.getInstance().log(2, logTag, "NFC tag is null")
                    notifyError(5, errorMessages[5])
                    return
                }

                val nfcTag = createNfcTag(tag)
                // NDEF messages are optional here: a tag without them is still delivered, just
                // with no messages set.
                val ndefMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                if (ndefMessages != null) {
                    val messages = ndefMessages.map { it as NdefMessage }
                    nfcTag.setNdefMessages(messages)
                }

                if (scanInProgress) {
                    if (tagFoundCallback == null) {
                        endScan()
                        KonyApplication.getInstance().log(2, logTag, "NFC tag found callback is null")
                        throw LuaError(101, "Error", "tagFoundCallback is NULL")
                    }

                    invokeTagFound(arrayOf(nfcTag))
                }

                if (!continuousScan) {
                    endScan()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val notificationIntent = Intent(KonyMain.getAppContext(), KonyMain.getActContext().javaClass)
        // SINGLE_TOP lets the tag intent reach the running activity through onNewIntent instead of
        // starting a new instance.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        KonyApplication.getInstance().log(0, logTag, "VoltMXNFCManager on onCrate called")

        // From Android 12 a PendingIntent must declare its mutability. It is mutable here so the
        // system can add the tag extras.
        pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                KonyMain.getAppContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getActivity(KonyMain.getAppContext(), 0, notificationIntent, 0)
        }
    }

    override fun onPause() {
        super.onPause()
        KonyApplication.getInstance().log(0, logTag, "VoltMXNFCManager on Pause called")

        // Dispatch is turned off before the activity pauses and turned back on in onResume.
        NfcAdapter.getDefaultAdapter(KonyMain.getAppContext())?.disableForegroundDispatch(KonyMain.getActContext())
    }

    override fun onResume() {
        super.onResume()
        KonyApplication.getInstance().log(0, logTag, "VoltMXNFCManager on Resume called")

        val ndefDetected = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        try {
            // The wildcard type matches NDEF messages of any MIME type. A failure here is rethrown
            // as an unchecked exception.
            ndefDetected.addDataType("*/*")
        } catch (exception: IntentFilter.MalformedMimeTypeException) {
            KonyApplication.getInstance().log(2, logTag, "Error while adding NFC Intent filter")
            throw RuntimeException("Error while adding NFC Intent filter", exception)
        }

        val techDetected = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)

        // Routes intents that match either filter to pendingIntent while this activity is in
        // front. The null tech list adds no technology filter, and without an adapter nothing is
        // registered.
        NfcAdapter.getDefaultAdapter(KonyMain.getAppContext())?.enableForegroundDispatch(
            KonyMain.getActContext(),
            pendingIntent,
            arrayOf(ndefDetected, techDetected),
            null
        )
    }

    /**
     * Passes the timeout task to runOnMainThread with a null delay, then resets the running flag
     * and both callbacks.
     */
    private fun endScan() {
        KonyMain.runOnMainThread(timeoutRunnable, null)
        scanInProgress = false
        tagFoundCallback = null
        errorCallback = null
    }

    /**
     * Collects the tags into one table and passes it, together with the tag-found callback, to
     * executeCallback.
     */
    private fun invokeTagFound(tags: Array<NfcTag>) {
        val responseTable = LuaTable()
        for (tag in tags) {
            responseTable.add(tag)
        }
        CommonUtil.executeCallback(responseTable, tagFoundCallback)
    }

    /**
     * Builds a table keyed errorCode and errorMessage, for example 5 and "No Tag available to
     * read.", for the error callback.
     */
    internal fun notifyError(errorCode: Int, errorMessage: String?) {
        val responseTable = LuaTable()
        responseTable.setTable("errorCode", errorCode)
        responseTable.setTable("errorMessage", errorMessage)
        CommonUtil.executeCallback(responseTable, errorCallback)
    }

    /**
     * Wraps the Android Tag in a script-side voltmx.nfc.JSNFCTag object, cast to NfcTag so that
     * onNewIntent can attach NDEF messages to it.
     */
    private fun createNfcTag(tag: Tag): NfcTag =
        KonyJavaScriptVM.createJSObject("voltmx.nfc.JSNFCTag", arrayOf(tag)) as NfcTag
}
