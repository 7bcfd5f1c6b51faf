/*
 * Drives the voltmx.gms library through the script engine under Robolectric, where Play services
 * answer status 9, and records what each script callback receives. Reports are read by their
 * position in one Recorder, so the order of calls in a test sets the index passed to result. Some
 * tests call managers and listeners directly to deliver the answers that Play services or the Play
 * Store would otherwise send.
 */
package app.biometric

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialsApi
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.solvavo.android.ScriptHost
import com.solvavo.android.ScriptHost.Recorder
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GmsLibraryTest {
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The activity whose onActivityResult the tests drive through callOnActivityResult.
     */
    private val main = ScriptHost.start()
    private val callback = Recorder()

    /**
     * Prefixes the voltmx.gms namespace; [0] on the answer is the method's first return value.
     */
    private fun call(method: String, vararg args: Any?) = ScriptHost.engine.call("voltmx.gms.$method", *args)

    private fun table(vararg entries: Pair<String, Any?>) = LuaTable().apply { entries.forEach { setTable(it.first, it.second) } }

    /**
     * n counts every report made to callback in the test from 0, so result(2) is the third.
     */
    private fun result(n: Int = 0) = (callback.arg(n) as LuaTable).map

    /**
     * Fails unless the block throws LuaError, and returns its code.
     */
    private fun luaErrorCode(block: () -> Unit) = assertThrows(LuaError::class.java, block).code

    @Test
    fun installSecurityProviderReportsWhatPlayServicesAnswers() {
        // The report echoes showUpdateDialog next to Play services' error code 9.
        call("installSecurityProvider", table("statusCallback" to callback, "showUpdateDialog" to true))
        assertEquals(mapOf("statusCode" to 1004, "GMSErrorCode" to 9, "showUpdateDialog" to true), result())
        // The codes follow one pattern: 100 when a required argument is absent, 101 when it has
        // the wrong type, so a string where the table belongs is 101.
        assertEquals(101, luaErrorCode { call("installSecurityProvider", table("statusCallback" to "none")) })
        assertEquals(100, luaErrorCode { call("installSecurityProvider") })
        assertEquals(101, luaErrorCode { call("installSecurityProviderAsync", "none") })
    }

    @Test
    fun installSecurityProviderAsyncShowsTheUpdateDialogAndReportsItsResult() {
        val dialogListener = Recorder()
        val params = table("statusCallback" to callback, "showUpdateDialog" to true, "updateDialogListener" to dialogListener)
        // The async form reports 1003 at once and opens the update dialog that the next line
        // cancels.
        call("installSecurityProviderAsync", params)
        assertEquals(mapOf("statusCode" to 1003, "GMSErrorCode" to 9, "showUpdateDialog" to true), result())
        ShadowDialog.getLatestDialog().cancel()
        // The cancellation reaches the dialog listener, not statusCallback, through
        // ProviderCancelListener.
        assertEquals(mapOf("statusCode" to 1002, "GMSErrorCode" to 9), (dialogListener.arg() as LuaTable).map)

        // Second request with the same listener; its statusCallback report is the second, index 1.
        call("installSecurityProviderAsync", params)
        result(1)
        // the dialog's screen returns under the first update dialog's request code
        shadowOf(main).callOnActivityResult(1700, Activity.RESULT_OK, null)
        // RESULT_OK from the dialog's screen reaches the listener as 1001, with no error code.
        assertEquals(mapOf("statusCode" to 1001), (dialogListener.arg(1) as LuaTable).map)

        // with two update dialogs open, the second one's result still reaches its listener
        val listeners = listOf(Recorder(), Recorder())
        // Requests three and four open two dialogs, which the results at 1700 and 1701 then answer
        // in turn.
        listeners.forEach { call("installSecurityProviderAsync", table("statusCallback" to callback, "showUpdateDialog" to true, "updateDialogListener" to it)) }
        result(3)
        shadowOf(main).callOnActivityResult(1700, Activity.RESULT_OK, null)
        shadowOf(main).callOnActivityResult(1701, Activity.RESULT_OK, null)
        // Only listeners[1], whose dialog came second, is checked, and only against the 1701
        // result.
        assertEquals(mapOf("statusCode" to 1001), (listeners[1].arg() as LuaTable).map)
    }

    @Test
    fun availabilityChecksAndProviders() {
        assertEquals(true, call("isBaseLibraryAvailable")[0])
        assertEquals(9, call("isGooglePlayServicesAvailable")[0])
        // Under a fixed status of 9, the form that takes a version also answers 9.
        assertEquals(9, call("isGooglePlayServicesAvailable", 12451000.0)[0])
        assertEquals(true, call("isUserResolvableError", 9.0)[0])
        assertEquals("SERVICE_MISSING", call("getStatusString", 1.0)[0])
        assertTrue((call("getSecurityProvidersList")[0] as LuaTable).list.isNotEmpty())
        // A missing status is 100 and a string status is 101; showErrorNotification needs its
        // status too.
        assertEquals(100, luaErrorCode { call("isUserResolvableError") })
        assertEquals(101, luaErrorCode { call("isUserResolvableError", "x") })
        assertEquals(101, luaErrorCode { call("getStatusString", true) })
        assertEquals(100, luaErrorCode { call("showErrorNotification") })
    }

    @Test
    fun resolutionDialogReportsCancelAndResult() {
        // The arguments are status, request code and callback; cancelling the dialog reports 2002,
        // with the request code returned as an Int.
        call("showResolutionDialog", 9.0, 77.0, callback)
        ShadowDialog.getLatestDialog().cancel()
        assertEquals(mapOf("requestCode" to 77, "statusCode" to 2002), result())
        call("showResolutionDialog", 2.0, 78.0, callback)
        // For status 2 the report comes from the activity result on request code 78, as 2001 with
        // its resultCode.
        shadowOf(main).callOnActivityResult(78, Activity.RESULT_OK, null)
        assertEquals(mapOf("requestCode" to 78, "statusCode" to 2001, "resultCode" to Activity.RESULT_OK), result(1))
        // Status 0 reports 2003 without any dialog being cancelled or activity result being sent.
        call("showResolutionDialog", 0.0, 79.0, callback)
        assertEquals(2003, result(2)["statusCode"])
        // A non-function callback is 101; leaving out the request code and callback is 100.
        assertEquals(101, luaErrorCode { call("showResolutionDialog", 9.0, 77.0, "callback") })
        assertEquals(100, luaErrorCode { call("showResolutionDialog", 9.0) })
    }

    @Test
    fun makeGooglePlayServicesAvailableReportsTheTask() {
        // The script call reports 2005 as soon as the request is made.
        call("makeGooglePlayServicesAvailable", callback)
        assertEquals(2005, result()["statusCode"])
        // the task's success, as Play services reports it once it has made itself available
        val manager = GooglePlayServiceManager()
        manager.makeServicesAvailable(callback)
        assertEquals(2005, result(1)["statusCode"])
        // The success listener reads the manager's callback when it fires, so the same Recorder
        // gets 2004 as its third report.
        PlayServicesSuccessListener(manager).onSuccess(null)
        assertEquals(2004, result(2)["statusCode"])
        // A number where the callback belongs is 101.
        assertEquals(101, luaErrorCode { call("makeGooglePlayServicesAvailable", 1.0) })
    }

    @Test
    fun errorNotifications() {
        // Robolectric's notification manager shadow lets the posted notifications be read back.
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        call("showErrorNotification", 2.0)
        assertEquals("Update Google Play services", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // The arguments are status, channel id, notification id, another number and two strings;
        // true comes back once notification 42 is posted.
        assertEquals(true, call("showCustomErrorNotification", 2.0, "updates", 42.0, 3.0, "Update", "Please update")[0])
        assertNotNull(notifications.getNotification(42))
        // The channel named in the call now exists on the device.
        assertEquals("updates", context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("updates").id)
        // status 9 has no resolution to notify with
        assertEquals(false, call("showCustomErrorNotification", 9.0, "updates", 43.0, 3.0, "Update", "Please update")[0])
        // A number as the last string argument is 101; passing only the status is 100.
        assertEquals(101, luaErrorCode { call("showCustomErrorNotification", 2.0, "updates", 42.0, 3.0, "Update", 1.0) })
        assertEquals(100, luaErrorCode { call("showCustomErrorNotification", 2.0) })
    }

    @Test
    fun errorResolutionIntentReportsItsResult() {
        // Status 2 launches an intent sender request for code 88, which the next lines answer with
        // RESULT_CANCELED.
        call("raiseGooglePlayErrorResolutionIntent", 2.0, 88.0, callback)
        assertNotNull(shadowOf(main).lastIntentSenderRequest)
        shadowOf(main).callOnActivityResult(88, Activity.RESULT_CANCELED, null)
        // A cancelled result is still reported, as 2006 with the resultCode.
        assertEquals(mapOf("requestCode" to 88, "statusCode" to 2006, "resultCode" to Activity.RESULT_CANCELED), result())
        call("raiseGooglePlayErrorResolutionIntent", 9.0, 89.0, callback)
        // Status 9 reports 2007 at once, with no activity result.
        assertEquals(2007, result(1)["statusCode"])
        // A Boolean request code is 101.
        assertEquals(101, luaErrorCode { call("raiseGooglePlayErrorResolutionIntent", 2.0, true, callback) })
    }

    @Test
    fun requestHintAndThePickersResult() {
        // Hint types are doubles, as scripts pass numbers; with Play services at status 9 the
        // request ends at once with 1008.
        call("requestHint", table("hintTypes" to LuaTable().apply { add(7014.0); add(7015.0) }, "callback" to callback))
        assertEquals(mapOf("statusCode" to 1008, "GMSErrorCode" to 9), result())
        // A string instead of the parameter table is 100 here, while an empty hintTypes list is
        // 101.
        assertEquals(100, luaErrorCode { call("requestHint", "email") })
        assertEquals(101, luaErrorCode { call("requestHint", table("hintTypes" to LuaTable(), "callback" to callback)) })

        // the picker's answer, as Play services returns it to the activity
        val manager = HintRequestManager()
        // This request's own report is the second, so the picker answers below start at index 2.
        manager.requestHint(arrayOf(table("hintTypes" to LuaTable().apply { add(7014.0) }, "callback" to callback)))
        // The credential is built through its one eight-parameter constructor, made accessible,
        // with an id, a display name and given and family names.
        val picked = Credential::class.java.declaredConstructors.single { it.parameterCount == 8 }.apply { isAccessible = true }
            .newInstance("ann@example.com", "Ann Lee", null, null, null, null, "Ann", "Lee") as Credential
        // The picked credential comes back under selectedHint with status 7011, and only its id
        // and family name are checked.
        HintResultListener(manager).onActivityResult(1001, Activity.RESULT_OK, Intent().putExtra(Credential.EXTRA_KEY, picked))
        val answer = result(2)
        assertEquals(7011, answer["statusCode"])
        val hint = answer["selectedHint"] as LuaTable
        assertEquals(listOf("ann@example.com", "Lee"), listOf(hint.getTable("id"), hint.getTable("userLastName")))
        HintResultListener(manager).onActivityResult(1001, Activity.RESULT_CANCELED, null)
        // A cancelled picker reports 7012 with selectedHint present and null, which LuaTable
        // keeps.
        assertEquals(mapOf("statusCode" to 7012, "selectedHint" to null), result(3))
        // a picker code with no status of its own reaches the script as it is
        HintResultListener(manager).onActivityResult(1001, CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT, null)
        assertEquals(mapOf("statusCode" to 1001, "selectedHint" to null), result(4))
    }

    @Test
    fun appUpdateCallsReportPlayServicesAndNetworkState() {
        // With Play services at status 9, each update call reports 1008 and the error code and
        // never reaches the Play Store.
        for (method in listOf("checkForAppUpdate", "requestForAppUpdate", "completeAppUpdate")) {
            call(method, table("statusCallback" to callback))
        }
        repeat(3) { assertEquals(mapOf("statusCode" to 1008, "GMSErrorCode" to 9), result(it)) }
        // With no active network, checkForAppUpdate reports 5019 without GMSErrorCode, so the
        // network is checked ahead of the Play services status.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        call("checkForAppUpdate", table("statusCallback" to callback))
        assertEquals(mapOf("statusCode" to 5019), result(3))
        for (method in listOf("checkForAppUpdate", "requestForAppUpdate", "completeAppUpdate", "registerAppUpdateListener")) {
            // These methods use code 0 both for a wrong-type callback and for no arguments, unlike
            // the 100 and 101 elsewhere.
            assertEquals(0, luaErrorCode { call(method, table("statusCallback" to 1.0)) })
            assertEquals(0, luaErrorCode { call(method) })
        }
    }

    @Test
    fun appUpdateListenersReportThePlayStoresAnswers() {
        // FakeAppUpdateManager produces AppUpdateInfo for states set on it; setUpdateAvailable
        // takes the available version code.
        val store = FakeAppUpdateManager(context)
        store.setUpdateAvailable(2)
        val available = store.appUpdateInfo.result
        CheckUpdateSuccessListener(callback).onSuccess(available)
        assertEquals(5027, result()["statusCode"])
        store.setUpdateNotAvailable()
        val notAvailable = store.appUpdateInfo.result
        // UpdateInfoListener keeps the callback that StartUpdateSuccessListener reports to below.
        val request = UpdateInfoListener(KonyAppUpdateManager(), AppUpdateType.FLEXIBLE, callback)
        request.onSuccess(notAvailable)
        assertEquals(5028, result(1)["statusCode"])
        StartUpdateSuccessListener(request).onSuccess(Activity.RESULT_OK)
        assertEquals(5021, result(2)["statusCode"])
        StartUpdateSuccessListener(request).onSuccess(Activity.RESULT_CANCELED)
        assertEquals(5020, result(3)["statusCode"])

        // the Play Store's install-status broadcast, as it reaches the app's AppUpdateManager
        fun installStatus(status: Int) = context.sendBroadcast(Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
            .putExtra("package.name", context.packageName).putExtra("install.status", status).putExtra("bytes.downloaded", 10L).putExtra("total.bytes.to.download", 100L))
        // Registering makes the install-status broadcast reach callback, as its fifth report.
        call("registerAppUpdateListener", table("statusCallback" to callback))
        // installStatus sends 10 of 100 bytes downloaded; the report keeps both as Longs under
        // downloadingInfo.
        installStatus(InstallStatus.DOWNLOADING)
        val state = result(4)
        assertEquals(5016, state["statusCode"])
        assertEquals(mapOf("bytesDownloaded" to 10L, "totalBytes" to 100L), (state["downloadingInfo"] as LuaTable).map)
        // After unregistering, the DOWNLOADED broadcast is delivered by idling the main looper and
        // must add no report.
        call("unRegisterAppUpdateListener")
        installStatus(InstallStatus.DOWNLOADED)
        shadowOf(Looper.getMainLooper()).idle()
        call("isBaseLibraryAvailable") // runs on the VM thread after any callback posted before it
        // Four reports from the direct listener calls plus the DOWNLOADING one make five; a sixth
        // would mean the unregistered listener still ran.
        assertEquals(5, callback.calls.size)
    }
}
