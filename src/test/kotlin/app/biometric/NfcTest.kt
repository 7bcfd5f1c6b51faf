/*
 * Exercises the voltmx.nfc script API under Robolectric by delivering NFC intents to a KonyMain
 * activity and inspecting what the script callbacks receive. scan starts a single-shot or
 * continuous scan with the found and errors Recorders as its callbacks, and deliver plays a tag
 * discovery intent into the activity. The tag object handed to found is then driven through
 * readData, writeData and writeApplicationRecord with invoke. NfcTagDevice supplies the tag and
 * holds what is written to it, while the TagConnections shadow counts connections so tests can
 * check that each one was closed. Each test ends by stopping the scan, because NfcScanner keeps it
 * between calls.
 */
package app.biometric

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import com.solvavo.android.KonyMain
import com.solvavo.android.ScriptHost
import com.solvavo.android.ScriptHost.Recorder
import com.solvavo.api.io.RawBytes
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable
import com.solvavo.vmintf.KonyJavaScriptVM
import devices.NfcTagDevice
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBasicTagTechnology
import org.robolectric.shadows.ShadowNfcAdapter
import java.time.Duration

/**
 * Installs TagConnections in place of Robolectric's BasicTagTechnology shadow for every test in
 * the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcTest.TagConnections::class])
class NfcTest {
    /** Robolectric's tag technology, counting the connections that are left open. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    class TagConnections : ShadowBasicTagTechnology() {
        /**
         * Counts a connection only after the real connect returns, so a connect that throws is not
         * counted.
         */
        @Implementation
        override fun connect() = super.connect().also { open++ }

        /**
         * Each close undoes one connect, so open returns to 0 when every connection that was
         * opened has also been closed.
         */
        @Implementation
        override fun close() = super.close().also { open-- }

        companion object {
            /**
             * Held in the companion, so one count is shared by every tag technology instance.
             */
            var open = 0
        }
    }

    /**
     * Property initialisers run in order, so NFC hardware and the NFC feature exist before the
     * activity below is set up and the default adapter is requested.
     */
    private val app = RuntimeEnvironment.getApplication().also {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(it.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }
    /**
     * setup takes the activity to resumed; the pause at the end of the first test is what makes
     * the adapter record it as disabled.
     */
    private val controller = Robolectric.buildActivity(KonyMain::class.java).setup()
    /**
     * The adapter is enabled so that scans start; scanErrors disables it to get code 10.
     */
    private val adapter = NfcAdapter.getDefaultAdapter(app).also { shadowOf(it).setEnabled(true) }
    private val found = Recorder()
    private val errors = Recorder()

    /**
     * Stops any scan a test left running, since NfcScanner is shared across tests.
     */
    @After
    fun endScan() = NfcScanner.stopScan()

    /**
     * An English NDEF text record. Its payload starts with a status byte and the two-byte language
     * code, which is why three bytes are skipped when payloads are decoded.
     */
    private fun text(value: String) = NdefRecord.createTextRecord("en", value)

    /**
     * Builds the options table with scanContinuously and, only when one is given, scanTimeOut, and
     * passes found and errors as the success and error callbacks.
     */
    private fun scan(continuous: Boolean, timeout: Double? = null) = ScriptHost.engine.call("voltmx.nfc.scanTag",
        LuaTable().apply { setTable("scanContinuously", continuous); timeout?.let { setTable("scanTimeOut", it) } }, found, errors)

    private fun deliver(action: String, device: NfcTagDevice, message: NdefMessage?) {
        // Sends the intent to the running activity as a new intent, carrying the device's tag and,
        // when a message is given, a one-message NDEF array.
        controller.newIntent(Intent(action).putExtra(NfcAdapter.EXTRA_TAG, device.tag()).apply {
            message?.let { putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(it)) }
        })
    }

    /** The JSNFCTag that the last scan found, as the script receives it. */
    private fun foundTag(n: Int = 0) = (found.arg(n) as LuaTable).list[0] as NfcTag

    private fun tagOf(device: NfcTagDevice, message: NdefMessage?): NfcTag {
        // Counts the found calls first so the tag is taken from the new call; with two earlier
        // calls, before is 2 and call 2 is read.
        val before = found.calls.size
        // A single-shot scan accepts exactly this one delivery.
        scan(false)
        deliver(NfcAdapter.ACTION_TAG_DISCOVERED, device, message)
        return foundTag(before)
    }

    /**
     * Calls a method on the tag object through the script engine, as a script would.
     */
    private fun invoke(tag: NfcTag, method: String, vararg args: Any?) = ScriptHost.engine.invoke(tag, method, *args)

    /**
     * Reads errorCode from the table passed to the nth error callback call.
     */
    private fun errorCode(n: Int = 0) = (errors.arg(n) as LuaTable).getTable("errorCode")

    @Test
    fun scanDeliversTagsInSingleShotAndContinuousModes() {
        // The activity is registered with the adapter as soon as it is set up, before any scan
        // starts.
        assertEquals(controller.get(), shadowOf(adapter).enabledActivity)
        scan(false)
        deliver(NfcAdapter.ACTION_NDEF_DISCOVERED, NfcTagDevice(null, 100, true), NdefMessage(text("hi")))
        // readData answers with a list of record tables, and the text record's data is hi.
        val read = Recorder().also { invoke(foundTag(), "readData", it, errors) }
        assertEquals("hi", ((read.arg() as LuaTable).list[0] as LuaTable).getTable("data"))
        // single shot: the scan has ended
        deliver(NfcAdapter.ACTION_TAG_DISCOVERED, NfcTagDevice(null, 100, true), null)
        // Work on the main looper is drained before counting, so an answer posted after the
        // delivery would still be counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, found.calls.size)

        // A continuous scan reports both deliveries, the second one as found call 2.
        scan(true)
        deliver(NfcAdapter.ACTION_TAG_DISCOVERED, NfcTagDevice(null, 100, true), null)
        deliver(NfcAdapter.ACTION_NDEF_DISCOVERED, NfcTagDevice(null, 100, true), NdefMessage(text("again")))
        foundTag(2)
        // Once stopScan runs, the next delivery is ignored, and the count stays at 3 even after
        // updateUI and an idle looper.
        ScriptHost.engine.call("voltmx.nfc.stopScan")
        deliver(NfcAdapter.ACTION_TAG_DISCOVERED, NfcTagDevice(null, 100, true), null)
        ScriptHost.engine.call("voltmx.nfc.updateUI")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, found.calls.size)
        // Pausing the activity leaves it recorded as the adapter's disabled activity.
        controller.pause()
        assertEquals(controller.get(), shadowOf(adapter).disabledActivity)
    }

    @Test
    fun scanErrors() {
        // With a 2500 ms timeout, advancing the main looper by 2500 ms reports Scan time out with
        // code 1.
        scan(true, 2500.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals("Scan time out", (errors.arg() as LuaTable).getTable("errorMessage"))
        assertEquals(1, errorCode())
        // a tag intent without its tag
        scan(true)
        // An ACTION_TAG_DISCOVERED intent with no EXTRA_TAG reports code 5.
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED))
        assertEquals(5, errorCode(1))
        // The earlier continuous scan is stopped first, so it is the disabled adapter that
        // produces code 10 on the next scan.
        NfcScanner.stopScan()
        shadowOf(adapter).setEnabled(false)
        scan(true)
        assertEquals(10, errorCode(2))
        // scanTag without its options and callbacks raises instead of reporting.
        assertThrows(LuaError::class.java) { ScriptHost.engine.call("voltmx.nfc.scanTag") }
    }

    @Test
    fun readDataTurnsRecordsIntoTables() {
        val payload = byteArrayOf(1, 2, 3)
        // One message holds a text record, a URI record and a MIME record, so each record kind is
        // converted, in order.
        val tag = tagOf(NfcTagDevice(null, 100, true), NdefMessage(arrayOf(text("hello"),
            NdefRecord.createUri("https://example.com/a"), NdefRecord.createMime("application/x-test", payload))))
        val read = Recorder()
        invoke(tag, "readData", read, errors)
        val records = (read.arg() as LuaTable).list.map { (it as LuaTable).map }
        // Text records come back as type 101 and URI records as type 102, each with only type and
        // data.
        assertEquals(mapOf("type" to 101, "data" to "hello"), records[0])
        assertEquals(mapOf("type" to 102, "data" to "https://example.com/a"), records[1])
        // A MIME record keeps its mime type and hands over its payload as RawBytes with the same
        // bytes.
        assertEquals("application/x-test", records[2]["mimeType"])
        assertArrayEquals(payload, (records[2]["data"] as RawBytes).byteArray)
    }

    @Test
    fun readDataErrors() {
        // An external-type record cannot be read and is reported as code 8.
        val external = NdefRecord.createExternal("example.com", "kind", byteArrayOf(1))
        invoke(tagOf(NfcTagDevice(null, 100, true), NdefMessage(external)), "readData", Recorder(), errors)
        assertEquals(8, errorCode())
        // A tag discovered without any NDEF message reports 99999.
        invoke(tagOf(NfcTagDevice(null, 100, true), null), "readData", Recorder(), errors)
        assertEquals(99999, errorCode(1))
        // Without an error callback, the failing read raises a LuaError instead.
        assertThrows(LuaError::class.java) { invoke(tagOf(NfcTagDevice(null, 100, true), null), "readData", Recorder()) }
    }

    @Test
    fun writeDataWritesAndAppendsToTheTag() {
        // The NFC permission is granted first; writeDataErrors shows that a write without it
        // reports 9.
        shadowOf(app).grantPermissions(Manifest.permission.NFC)
        // The device starts out holding a first text record, and the tag is read with that stored
        // message.
        val device = NfcTagDevice(NdefMessage(text("first")), 200, true)
        val tag = tagOf(device, device.getStored())
        val written = Recorder()
        // MIME data must be a RawBytes script object; writeDataErrors shows that a plain string
        // for type 103 reports code 8.
        val mime = KonyJavaScriptVM.createJSObject("voltmx.types.RawBytes", arrayOf(byteArrayOf(9, 8)))
        val records = LuaTable().apply {
            add(LuaTable().apply { setTable("type", 102.0); setTable("data", "https://example.com") })
            add(LuaTable().apply { setTable("type", 103.0); setTable("data", mime); setTable("mimeType", "application/x-test") })
        }
        invoke(tag, "writeData", records, false, written, errors)
        // The write finishes asynchronously, so the test waits until either callback has been
        // called and then requires that no error was reported.
        ScriptHost.waitUntil { written.calls.size + errors.calls.size > 0 }
        assertEquals(listOf<Any>(), errors.calls)
        written.arg()
        // Without append, the stored message is replaced, leaving exactly the URI record and the
        // MIME record.
        assertEquals(2, device.getStored().records.size)
        assertEquals("https://example.com", device.getStored().records[0].toUri().toString())

        // append keeps the records of the first message that the tag was read with
        invoke(tag, "writeData", LuaTable().apply { add(LuaTable().apply { setTable("type", 101.0); setTable("data", "more") }) }, true, written, errors)
        // The tag now holds two records, yet append builds on the message the tag was read with,
        // so the result is first followed by more, not the URI and MIME records.
        written.arg(1)
        assertEquals(listOf("first", "more"), device.getStored().records.map { String(it.payload, 3, it.payload.size - 3) })

        // writeApplicationRecord leaves two records, the second of type RTD_ANDROID_APP.
        invoke(tag, "writeApplicationRecord", "com.example.app", written, errors)
        written.arg(2)
        assertEquals(2, device.getStored().records.size)
        assertArrayEquals(NdefRecord.RTD_ANDROID_APP, device.getStored().records[1].type)
        assertEquals(0, errors.calls.size)
        // Every connection the writes opened has been closed.
        assertEquals(0, TagConnections.open)
    }

    @Test
    fun writeDataErrors() {
        // A 50-character text record, written below to a device built with 20 where the successful
        // tests use 100 or 200.
        val record = LuaTable().apply { add(LuaTable().apply { setTable("type", 101.0); setTable("data", "x".repeat(50)) }) }
        val device = NfcTagDevice(null, 20, true)
        invoke(tagOf(device, null), "writeData", record, false, Recorder(), errors)
        // Before the permission is granted the write reports 9; after it is granted, the same
        // write reports 7.
        assertEquals(9, errorCode())
        shadowOf(app).grantPermissions(Manifest.permission.NFC)
        invoke(tagOf(device, null), "writeData", record, false, Recorder(), errors)
        assertEquals(7, errorCode(1))
        // A device built with false as its last argument reports 6.
        invoke(tagOf(NfcTagDevice(null, 200, false), null), "writeData", record, false, Recorder(), errors)
        assertEquals(6, errorCode(2))
        // The failed writes left no connection open.
        assertEquals(0, TagConnections.open)
        // A type 103 record whose data is a plain string instead of RawBytes reports 8.
        val mimeWithoutBytes = LuaTable().apply { add(LuaTable().apply { setTable("type", 103.0); setTable("data", "text") }) }
        invoke(tagOf(device, null), "writeData", mimeWithoutBytes, false, Recorder(), errors)
        assertEquals(8, errorCode(3))
        // A JSNFCTag made with no arguments has no tag behind it, so both write methods report 5.
        val noTag = KonyJavaScriptVM.createJSObject("voltmx.nfc.JSNFCTag", arrayOf()) as NfcTag
        invoke(noTag, "writeData", record, false, Recorder(), errors)
        assertEquals(5, errorCode(4))
        invoke(noTag, "writeApplicationRecord", "com.example.app", Recorder(), errors)
        assertEquals(5, errorCode(5))
        // Without callbacks, writeData raises a LuaError.
        assertThrows(LuaError::class.java) { invoke(noTag, "writeData", record, false) }
    }
}
