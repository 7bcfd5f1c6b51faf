/*
 * Runs one androidx BiometricPrompt for script code and reports each outcome to a script callback
 * through the VM messenger. authenticate checks its arguments, builds the prompt options, stores
 * the callback in pendingCallback and posts the prompt to the main thread. AuthCallback then turns
 * success, error and failed-attempt events into deliverResult calls. authInProgress is the shared
 * flag that turns away overlapping requests: it is set once a prompt is posted and cleared when
 * the prompt ends with success or error, or by cancelAuthentication. The prompt is built on the
 * current activity and rebuilt in onCreate, so it follows activity recreation.
 */
package app.biometric

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Message
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.KonyActivityLifeCycleListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaNil
import com.solvavo.vm.LuaTable
import java.util.concurrent.Executor

object FingerprintManager : KonyActivityLifeCycleListener() {

    /**
     * Replaced in init and in every onCreate, so a reference kept from before onCreate points at
     * the prompt of the previous activity.
     */
    internal var biometricPrompt: BiometricPrompt
    /**
     * Holds the callback of the latest accepted authenticate call. Every AuthCallback event goes
     * to this one, and it is not cleared after a result is delivered.
     */
    private var pendingCallback: Function? = null
    private var executor: Executor

    /**
     * Read and written only inside synchronized methods, which keeps the busy check in
     * authenticate consistent with the clearing in deliverResult and cancelAuthentication.
     */
    private var authInProgress: Boolean = false

    private val biometricManager: BiometricManager =
        BiometricManager.from(KonyMain.getAppContext())
    private val keyguardManager: KeyguardManager =
        KonyMain.getAppContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    private val errorMapper: (Int) -> (Int) = ErrorCodeMapper

    object AuthCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            KonyApplication.getInstance().log(
                0,
                "KonyFingerPrintManager",
                " onAuthenticationSucceeded() "
            )
            // Success is reported as 5000, the same code ErrorCodeMapper gives BIOMETRIC_SUCCESS,
            // and it ends the prompt.
            deliverResult(5000, "Authentication Success", pendingCallback)
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            KonyApplication.getInstance().log(
                0,
                "KonyFingerPrintManager",
                " onAuthenticationError() $errorCode -- $errString"
            )
            // The error code is mapped (ERROR_USER_CANCELED becomes 5002, for example) and the
            // platform message is passed on as text. An error ends the prompt, so authInProgress
            // is cleared.
            deliverResult(errorMapper(errorCode), errString.toString(), pendingCallback)
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            // A rejected attempt leaves the prompt open for another try, so authInProgress stays
            // set while the script still receives 5001.
            deliverResult(5001, "Authentication Failed", pendingCallback, promptEnded = false)
        }
    }

    /**
     * BiometricPrompt needs a FragmentActivity, which the current KonyMain is; without one, the
     * object fails when it is first used.
     */
    init {
        // A main-thread executor, so AuthCallback methods run on the main thread.
        executor = ContextCompat.getMainExecutor(KonyMain.getActContext())
        biometricPrompt =
            BiometricPrompt(KonyMain.getActContext(), executor, AuthCallback)
        // Registering lets onCreate rebuild the prompt when the activity is created again.
        KonyMain.addActivityLifeCycleListener(this)
    }

    /**
     * A new activity instance gets its own BiometricPrompt; the previous one stays bound to the
     * old activity.
     */
    override fun onCreate(bundle: Bundle?) {
        executor = ContextCompat.getMainExecutor(KonyMain.getActContext())
        biometricPrompt =
            BiometricPrompt(KonyMain.getActContext(), executor, AuthCallback)
    }

    private fun isDeviceSecure(): Boolean {
        return keyguardManager.isDeviceSecure()
    }

    fun getErrorMapper(): (Int) -> (Int) {
        return errorMapper
    }

    fun getStatusForAuthenticationMode(params: Array<Any?>?): Array<Any?>? {
        if (params == null || params.isEmpty()) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for getStatusForAuthenticationMode()")
        }

        // Mode 0 asks BiometricManager about biometrics, and mode 1 only checks for a secure lock
        // screen.
        val authMode: Int = (params[0] as Double).toInt()
        val statusCode: Int

        when (authMode) {
            0 -> statusCode = biometricManager.canAuthenticate()
            1 -> statusCode = if (isDeviceSecure()) 5000 else 5005
            else -> throw LuaError(0, "KonyFingerPrintManager", "Invalid param for getStatusForAuthenticationMode()")
        }

        // Both branches go through the mapper. canAuthenticate's BIOMETRIC_SUCCESS becomes 5000,
        // while mode 1's 5000 or 5005 match no listed constant and pass through unchanged.
        return arrayOf(errorMapper(statusCode))
    }

    @Synchronized
    fun authenticate(params: Array<Any?>?) {

        var deviceCredentialAllowed: Boolean = false

        if (params == null || params.size < 3) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for authenticate()")
        }

        // Expected order: mode number, result callback, options table.
        if (params[0] !is Double || params[1] !is Function || params[2] !is LuaTable) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for authenticate()")
        }

        val promptInfo: BiometricPrompt.PromptInfo.Builder

        val authMode: Int = (params[0] as Double).toInt()
        val options: LuaTable = params[2] as LuaTable

        // Only mode 0 is accepted here, even though getStatusForAuthenticationMode also handles
        // mode 1.
        if (authMode != 0) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid authenticationMode")
        }

        // A second request while a prompt is showing gets 5004 at once on its own callback, and
        // no prompt.
        if (authInProgress) {
            // The busy check runs before the options are read, so even a request with bad options
            // gets 5004 instead of a LuaError. promptEnded = false keeps the flag set for the
            // prompt already showing.
            deliverResult(
                5004,
                "",
                (params[1] as Function),
                promptEnded = false
            )
            return
        }

        promptInfo = BiometricPrompt.PromptInfo.Builder()

        var promptMessage: Any? = options.getTable("promptMessage")
        val subTitle: Any?
        val description: Any?
        var deviceCredential: Any?
        val negativeButtonText: Any?
        var confirmationRequired: Any?
        var isConfirmationRequired: Boolean = false
        // promptMessage is mandatory. A missing or non-string value, LuaNil included, raises
        // LuaError before any state changes.
        if (promptMessage is String) {
            promptInfo.setTitle(promptMessage)
        } else {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid prompt Message")
        }

        subTitle = options.getTable("subTitle")
        // Optional texts are applied only when they hold a String; values of any other type are
        // ignored without error.
        if (subTitle != null && subTitle != LuaNil.nil && subTitle is String) {
            promptInfo.setSubtitle(subTitle)
        }

        description = options.getTable("description")
        if (description != null && description != LuaNil.nil && description is String) {
            promptInfo.setDescription(description)
        }

        // Device credentials are only offered when the device has a secure lock screen
        deviceCredential = options.getTable("deviceCredentialAllowed")
        if (deviceCredential != null && deviceCredential != LuaNil.nil) {
            deviceCredential = CommonUtil.toBoolean(deviceCredential)
            // If the flag is true but the lock screen is not secure, the request continues as
            // biometric-only with a negative button.
            if (deviceCredential is Boolean && deviceCredential && isDeviceSecure()) {
                promptInfo.setDeviceCredentialAllowed(deviceCredential)
                deviceCredentialAllowed = true
            }
        }

        // PromptInfo.Builder.build() rejects a biometric-only prompt without negative button text,
        // so a fallback label is supplied whenever device credentials are not allowed.
        if (!deviceCredentialAllowed) {
            negativeButtonText = options.getTable("negativeButtonText")
            if (negativeButtonText == null
                || negativeButtonText == LuaNil.nil || negativeButtonText !is String
            ) {
                promptInfo.setNegativeButtonText("Negative Button")
            } else {
                promptInfo.setNegativeButtonText(negativeButtonText)
            }
        }

        confirmationRequired = options.getTable("confirmationRequired")
        if (confirmationRequired != null && confirmationRequired != LuaNil.nil) {
            confirmationRequired = CommonUtil.toBoolean(confirmationRequired)
            // A value that does not convert to Boolean leaves the builder's default in place.
            if (confirmationRequired != null && confirmationRequired is Boolean) {
                isConfirmationRequired = confirmationRequired
                promptInfo.setConfirmationRequired(isConfirmationRequired)
            }
        }

        // Stored only after all validation, so a rejected call never replaces the callback of a
        // prompt already showing.
        pendingCallback = (params[1] as Function)

        // showPrompt only posts the work to the main thread, so the flag is set here before the
        // prompt actually appears.
        showPrompt(promptInfo.build())
        authInProgress = true
    }

    @Synchronized
    fun cancelAuthentication(){
        // The flag is cleared right away, without waiting for any error callback the cancellation
        // may produce.
        biometricPrompt.cancelAuthentication()
        authInProgress = false
    }

    @Synchronized
    private fun showPrompt(promptInfo: BiometricPrompt.PromptInfo) {
        KonyMain.runOnMainThread(PromptRunnable(promptInfo))
    }

    @Synchronized
    private fun deliverResult(errorCode: Int, message: String, callback: Function?, promptEnded: Boolean = true) {
        // Success and errors end the prompt. Failed attempts and the busy reply pass false so the
        // flag survives.
        if (promptEnded) authInProgress = false
        callback?.also {
            // The code goes under key0 and the text under key1, while what = 1 and obj carry the
            // callback to run.
            val bundle = Bundle(2)
            bundle.putSerializable("key0", errorCode)
            bundle.putSerializable("key1", message)

            val msg = Message.obtain()
            msg.what = 1
            msg.obj = it
            msg.data = bundle
            // The callback is not invoked here; it travels inside the message sent to
            // getVmMessenger().
            KonyMain.getVmMessenger().send(msg)
        }
    }

    /**
     * Builds a table from each recognised feature name to 1.0 when the system feature is present
     * and 2.0 when it is absent. Iris and face report 3.0 at API level 28 and below. For example,
     * {"face", "nfc"} on API 29 with face hardware gives {face = 1.0}, because unknown names are
     * skipped.
     */
    fun checkFeatureAvailability(params: Array<Any?>?): LuaTable {

        if (params == null || (params.get(0) !is LuaTable)) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for checkFeatureAvailability()")
        }

        val features: LuaTable = params.get(0) as LuaTable
        val result = LuaTable()

        for (feature in features.list) {

            when (feature) {
                "iris" -> {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        result.setTable(
                            feature,
                            if (KonyMain.getAppContext().packageManager.hasSystemFeature("android.hardware.biometrics.iris")) 1.0 else 2.0
                        )
                    } else {
                        result.setTable(
                            feature,
                            3.0
                        )
                    }
                }

                "face" -> {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        result.setTable(
                            feature,
                            if (KonyMain.getAppContext().packageManager.hasSystemFeature("android.hardware.biometrics.face")) 1.0 else 2.0
                        )
                    } else {
                        result.setTable(
                            feature,
                            3.0
                        )
                    }
                }

                "fingerprint" -> {
                    // Fingerprint has no API-level check, so it never yields 3.0.
                    result.setTable(
                        feature,
                        (if (KonyMain.getAppContext().packageManager.hasSystemFeature("android.hardware.fingerprint")) 1.0 else 2.0)
                    )
                }

                else -> continue
            }
        }

        return result
    }
}
