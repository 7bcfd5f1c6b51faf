/*
 * Drives the voltmx.localAuthentication script API through ScriptHost's engine under Robolectric
 * and checks the status codes it reports on both the BiometricPrompt path and the
 * FingerprintManager path. LocalAuthenticationLib.setUseBiometricApi switches between the two
 * paths. Sensor answers are produced by calling the AuthCallback objects of BiometricBridge and
 * FingerprintManager directly, once the prompt fragment is attached, and Recorder objects capture
 * what the script callbacks receive. The path switch is static, so every test ends by restoring
 * the BiometricPrompt path. Keyguard, biometric manager and package manager state is set through
 * Robolectric shadows before the calls that read it.
 */
package app.biometric

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.provider.Settings
import androidx.biometric.BiometricPrompt
import com.solvavo.android.KonyMain
import com.solvavo.android.ScriptHost
import com.solvavo.android.ScriptHost.Recorder
import com.solvavo.js.api.LocalAuthenticationLib
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class LocalAuthenticationTest {
    /**
     * A getter, so each use asks RuntimeEnvironment for the current application rather than
     * keeping one captured when the test instance was built.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Started once per test instance; its support fragment manager is where the prompt fragment is
     * looked up, and it is the activity that receives the enrolment result.
     */
    private val main = ScriptHost.start()

    /**
     * The path switch lives in LocalAuthenticationLib rather than in this test instance, so
     * without this reset a test that chose the FingerprintManager path would leave that path on
     * for the next test.
     */
    @After
    fun bridgeByDefault() = LocalAuthenticationLib.setUseBiometricApi(true)

    /**
     * Prefixes the method with voltmx.localAuthentication and calls it through the script engine;
     * the result is indexed, so [0] is the first value returned.
     */
    private fun call(method: String, vararg args: Any?) =
        ScriptHost.engine.call("voltmx.localAuthentication.$method", *args)

    /**
     * Turns key/value pairs into the prompt table that authenticate takes; for example,
     * prompt("promptMessage" to "Hi") gives a table whose promptMessage key holds Hi.
     */
    private fun prompt(vararg entries: Pair<String, Any?>) =
        LuaTable().apply { entries.forEach { setTable(it.first, it.second) } }

    /** The sensor's answer, as androidx hands it to the app's callback. */
    private fun biometricResult() = BiometricPrompt.AuthenticationResult::class.java
        .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
        .apply { isAccessible = true }
        .newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)

    /**
     * KeyguardManager's shadow decides whether the device counts as secure, which is what moves
     * mode 1 from 5005 to 5000 below.
     */
    private fun setDeviceSecure(secure: Boolean) = shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)

    @Test
    fun statusForAuthenticationModeOnBothPaths() {
        // Mode 0 reports 5000 with no setup at all, while mode 1 reports 5005 until the keyguard
        // is marked secure.
        assertEquals(5000, call("getStatusForAuthenticationMode", 0.0)[0])
        assertEquals(5005, call("getStatusForAuthenticationMode", 1.0)[0])
        setDeviceSecure(true)
        assertEquals(5000, call("getStatusForAuthenticationMode", 1.0)[0])
        // An authenticators list holding 4 and 6 passes the check and still reports 5000.
        assertEquals(5000, call("getStatusForAuthenticationMode", 0.0, LuaTable().apply {
            setTable("authenticators", LuaTable().apply { add(4.0); add(6.0) })
        })[0])
        // an unknown authenticator fails the check, which reports 5015
        assertEquals(5015, call("getStatusForAuthenticationMode", 0.0, LuaTable().apply {
            setTable("authenticators", LuaTable().apply { add(9.0) })
        })[0])
        // On the FingerprintManager path, with the device still secure and no authenticators table
        // passed, both modes report 5000.
        LocalAuthenticationLib.setUseBiometricApi(false)
        assertEquals(5000, call("getStatusForAuthenticationMode", 0.0)[0])
        assertEquals(5000, call("getStatusForAuthenticationMode", 1.0)[0])
    }

    @Test
    fun badArgumentsRaiseLuaError() {
        // A string mode raises instead of being converted to a number.
        assertThrows(LuaError::class.java) { call("getStatusForAuthenticationMode", "0") }
        // Mode 2.0 is outside the accepted modes and raises.
        assertThrows(LuaError::class.java) { call("getStatusForAuthenticationMode", 2.0) }
        // An empty authenticators list raises, whereas a list holding an unknown value returns
        // 5015.
        assertThrows(LuaError::class.java) {
            call("getStatusForAuthenticationMode", 0.0, LuaTable().apply { setTable("authenticators", LuaTable()) })
        }
        // Authenticate in mode 1 raises on this device, which was never marked secure, even though
        // the prompt has a message.
        assertThrows(LuaError::class.java) { call("authenticate", 1.0, Recorder(), prompt("promptMessage" to "Hi")) }
        // A prompt without promptMessage raises, even when it has a subTitle.
        assertThrows(LuaError::class.java) { call("authenticate", 0.0, Recorder(), prompt("subTitle" to "no title")) }
        // checkFeatureAvailability needs a table of feature names, not a single string.
        assertThrows(LuaError::class.java) { call("checkFeatureAvailability", "face") }
        // An enrolment details table with neither authenticators nor callback raises.
        assertThrows(LuaError::class.java) { call("requestBiometricsEnroll", LuaTable()) }
        assertThrows(LuaError::class.java) { call("noSuchMethod") }
        LocalAuthenticationLib.setUseBiometricApi(false)
        // On the FingerprintManager path, authenticate without a prompt table raises.
        assertThrows(LuaError::class.java) { call("authenticate", 0.0, Recorder()) }
    }

    @Test
    fun authenticateShowsPromptAndReportsTheSensorsAnswers() {
        val callback = Recorder()
        // Opens the prompt. The fragment is added asynchronously, so the callbacks below are fired
        // only after waitUntil has found it under the tag androidx.biometric uses.
        call("authenticate", 0.0, callback, prompt("promptMessage" to "Log in", "negativeButtonText" to "Cancel"))
        ScriptHost.waitUntil { main.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null }
        // The three sensor answers reach the same script callback as one call each, in the order
        // they were fired.
        BiometricBridge.AuthCallback.onAuthenticationSucceeded(biometricResult())
        BiometricBridge.AuthCallback.onAuthenticationFailed()
        BiometricBridge.AuthCallback.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled")
        // The third call's argument is read first, so all three answers are recorded before calls
        // is indexed.
        callback.arg(2)
        // Success passes 5000 and its message, plus a third argument table whose
        // authenticationType is 5013 for a biometric result.
        assertEquals(listOf(5000, "Authentication Success"), callback.calls[0].take(2))
        assertEquals(5013, (callback.calls[0][2] as LuaTable).getTable("authenticationType"))
        // A failed attempt passes 5001, and the cancel error passes 5002 with the error text from
        // the callback.
        assertEquals(5001, callback.calls[1][0])
        assertEquals(listOf(5002, "Cancelled"), callback.calls[2].take(2))
    }

    @Test
    fun overlappingAndRejectedPromptsAndCancel() {
        val first = Recorder()
        val second = Recorder()
        call("authenticate", 0.0, first, prompt("promptMessage" to "One"))
        call("authenticate", 0.0, second, prompt("promptMessage" to "Two"))
        // The first prompt is still open, so the second request is answered at once with 5004
        // instead of opening a prompt.
        assertEquals(5004, second.arg())
        // the open prompt's answer reaches the caller that opened it
        BiometricBridge.AuthCallback.onAuthenticationSucceeded(biometricResult())
        // first receives 5000 while second keeps its single 5004 call, so the answer goes to the
        // caller that opened the prompt.
        assertEquals(5000, first.arg())
        assertEquals(1, second.calls.size)
        // the androidx builder rejects an empty title
        val rejected = Recorder()
        // An empty promptMessage passes argument checking but fails when the prompt is built, and
        // is reported to the callback as 5015 instead of being raised.
        call("authenticate", 0.0, rejected, prompt("promptMessage" to ""))
        assertEquals(5015, rejected.arg())
        // after a cancel, a new request is not an overlap
        call("authenticate", 0.0, first, prompt("promptMessage" to "Three"))
        // cancelAuthentication closes the prompt that first opened with Three, so the request from
        // third is not treated as an overlap and receives the next sensor answer.
        call("cancelAuthentication")
        val third = Recorder()
        call("authenticate", 0.0, third, prompt("promptMessage" to "Four"))
        BiometricBridge.AuthCallback.onAuthenticationFailed()
        // The failure after the cancel reaches third as 5001.
        assertEquals(5001, third.arg())
    }

    @Test
    fun fingerprintManagerAuthenticatesAndCancels() {
        // The same overlap and cancel flow runs on the FingerprintManager path.
        LocalAuthenticationLib.setUseBiometricApi(false)
        val first = Recorder()
        val second = Recorder()
        call("authenticate", 0.0, first, prompt("promptMessage" to "Log in", "confirmationRequired" to true))
        call("authenticate", 0.0, second, prompt("promptMessage" to "Again"))
        // The overlapping request gets 5004 with an empty message.
        assertEquals(listOf(5004, ""), second.call(0))
        // The FingerprintManager path also waits for the androidx.biometric fragment tag before
        // its callbacks are fired.
        ScriptHost.waitUntil { main.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null }
        // A lockout error reaches first as 5009 with the error text, and the rejected second
        // caller receives nothing more.
        FingerprintManager.AuthCallback.onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "Locked")
        assertEquals(listOf(5009, "Locked"), first.call(0))
        assertEquals(1, second.calls.size)
        // After the cancel, third opens a new prompt, and the success answer reaches it.
        call("cancelAuthentication")
        val third = Recorder()
        call("authenticate", 0.0, third, prompt("promptMessage" to "Three"))
        FingerprintManager.AuthCallback.onAuthenticationSucceeded(biometricResult())
        assertEquals(listOf(5000, "Authentication Success"), third.call(0))
    }

    @Test
    fun checkFeatureAvailabilityOnBothPaths() {
        // Marks the device as having a fingerprint sensor before any availability check.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        // Asks about four names; voice does not appear in the answer map on either path.
        val features = LuaTable().apply { add("fingerprint"); add("face"); add("iris"); add("voice") }
        // Both paths must give the same map: fingerprint 1.0, and face and iris 2.0.
        for (bridge in listOf(true, false)) {
            LocalAuthenticationLib.setUseBiometricApi(bridge)
            val table = call("checkFeatureAvailability", features)[0] as LuaTable
            assertEquals(mapOf("fingerprint" to 1.0, "face" to 2.0, "iris" to 2.0), table.map)
        }
    }

    @Test
    fun requestBiometricsEnrollAnswersOrStartsTheEnrolmentScreen() {
        val callback = Recorder()
        // The callback travels inside the details table, and each answer is a table that is read
        // for its statusCode.
        val details = LuaTable().apply {
            setTable("authenticators", LuaTable().apply { add(5.0) })
            setTable("callback", callback)
        }
        call("requestBiometricsEnroll", details)
        // With the shadow's default state, the request is answered with 5018.
        assertEquals(5018, (callback.arg() as LuaTable).getTable("statusCode"))

        // The BiometricManager shadow drives the later answers: canAuthenticate false gives 5019,
        // and the NONE_ENROLLED type makes the request start enrolment instead of answering.
        val sensor = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        sensor.setCanAuthenticate(false)
        call("requestBiometricsEnroll", details)
        assertEquals(5019, (callback.arg(1) as LuaTable).getTable("statusCode"))
        sensor.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        call("requestBiometricsEnroll", details)
        // Enrolment starts Settings.ACTION_BIOMETRIC_ENROLL for a result with request code 7111,
        // and the answer comes only when that result returns.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, started.intent.action)
        assertEquals(7111, started.requestCode)
        // Result code 1, which is Activity.RESULT_FIRST_USER, is reported as 5020, and
        // RESULT_CANCELED is reported as 5021; each arrives as a new callback call.
        shadowOf(main).receiveResult(started.intent, 1, null)
        assertEquals(5020, (callback.arg(2) as LuaTable).getTable("statusCode"))
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(5021, (callback.arg(3) as LuaTable).getTable("statusCode"))

        // the FingerprintManager path has no enrolment: no screen, no answer
        LocalAuthenticationLib.setUseBiometricApi(false)
        // On the FingerprintManager path no activity is started, and the callback count stays at
        // the four earlier answers.
        call("requestBiometricsEnroll", details)
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertEquals(4, callback.calls.size)
        // Puts the shadow's authenticator type back to 0 once the checks are done.
        sensor.setAuthenticatorType(0)
    }

    @Test
    fun withoutAnActivityEnrolAndAuthenticateAnswer5022() {
        // Takes a KonyMain through its whole lifecycle to destroy, after which getActContext
        // returns null, so the bridge has no activity to use.
        Robolectric.buildActivity(KonyMain::class.java).setup().pause().stop().destroy()
        assertNull(KonyMain.getActContext())
        val callback = Recorder()
        // With no activity, even an enrolment request with an empty authenticators list is
        // answered with statusCode 5022 instead of raising.
        call("requestBiometricsEnroll", LuaTable().apply {
            setTable("authenticators", LuaTable())
            setTable("callback", callback)
        })
        assertEquals(5022, (callback.arg() as LuaTable).getTable("statusCode"))
        // Authenticate also answers 5022, and here the answer is a table with a statusCode rather
        // than a leading number.
        call("authenticate", 0.0, callback, prompt("promptMessage" to "Hi"))
        assertEquals(5022, (callback.arg(1) as LuaTable).getTable("statusCode"))
    }
}
