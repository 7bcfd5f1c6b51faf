/*
 * Exposes biometric and device-credential checks, enrollment and authentication prompts to Lua
 * scripts, built on the androidx BiometricManager and BiometricPrompt. Each entry point validates
 * the Lua arguments and reduces requested authenticators to a platform bitmask. It then either
 * returns a status at once or reports later by posting a Message to the VM messenger with the Lua
 * callback as its object. Enrollment may open a system settings screen, whose result comes back
 * through onActivityResult. Authentication results arrive on AuthCallback, which routes them
 * through dispatchResult. The authInProgress flag is shared by authenticate, cancelAuthentication
 * and dispatchResult.
 */
package app.biometric

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.AuthenticationCallback
import androidx.biometric.BiometricPrompt.AuthenticationResult
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.KonyActivityLifeCycleListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaNil
import com.solvavo.vm.LuaTable

/**
 * A singleton, so all calls share one prompt, one in-progress flag and the most recently stored
 * callbacks. It subscribes to activity lifecycle events so the prompt can be rebuilt for each new
 * activity and enrollment screen results can be received.
 */
object BiometricBridge : KonyActivityLifeCycleListener() {

    /**
     * Lua passes authenticator kinds as numbers, which arrive as Double. Only 4.0, 5.0 and 6.0 are
     * accepted; buildAuthenticatorMask rejects any other value.
     */
    private val authenticatorFlags = mapOf(
        4.0 to Authenticators.BIOMETRIC_STRONG,
        5.0 to Authenticators.BIOMETRIC_WEAK,
        6.0 to Authenticators.DEVICE_CREDENTIAL
    )

    /**
     * Result types not in this table give a null lookup, so authenticationType is stored as null.
     */
    private val authTypeCodes = mapOf(
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_UNKNOWN to 5012,
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC to 5013,
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL to 5014
    )

    /**
     * Translates BiometricPrompt error codes and canAuthenticate results into the codes seen by
     * Lua. Callers use `errorCodes[x] ?: x`, so a value with no entry is passed through unchanged.
     */
    private val errorCodes = mapOf(
        BiometricPrompt.ERROR_USER_CANCELED to 5002,
        BiometricPrompt.ERROR_NEGATIVE_BUTTON to 5003,
        BiometricPrompt.ERROR_CANCELED to 5004,
        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL to 5005,
        BiometricPrompt.ERROR_HW_UNAVAILABLE to 5006,
        BiometricPrompt.ERROR_NO_BIOMETRICS to 5007,
        BiometricPrompt.ERROR_HW_NOT_PRESENT to 5008,
        BiometricPrompt.ERROR_LOCKOUT to 5009,
        BiometricPrompt.ERROR_TIMEOUT to 5010,
        BiometricPrompt.ERROR_LOCKOUT_PERMANENT to 5011,
        BiometricManager.BIOMETRIC_SUCCESS to 5000,
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED to 5015,
        BiometricManager.BIOMETRIC_STATUS_UNKNOWN to 5016
    )

    /**
     * Both services are taken from the application context when the object is first accessed, so
     * they do not depend on any activity.
     */
    private val keyguardManager =
        KonyMain.getAppContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    private val biometricManager = BiometricManager.from(KonyMain.getAppContext())

    /**
     * Null until an activity context is available. It is created in init, onCreate or lazily in
     * showPrompt.
     */
    private var prompt: BiometricPrompt? = null
    /**
     * Set only after showPrompt returns without throwing, and cleared by any dispatchResult that
     * ends the prompt or by cancelAuthentication. While it is set, further authenticate calls are
     * rejected with 5004.
     */
    private var authInProgress = false
    /**
     * Assigned in authenticate just before the prompt is shown. AuthCallback reads it, so it holds
     * the caller of the most recent prompt that was started.
     */
    private lateinit var authCallback: Function
    /**
     * Assigned by enrollBiometrics before any status is reported. onActivityResult reads it to
     * report the outcome of the settings screen.
     */
    private lateinit var enrollCallback: Function

    /**
     * Runs on first access. A BiometricPrompt needs an activity, so with no current activity the
     * prompt stays null until onCreate or showPrompt creates it.
     */
    init {
        if (KonyMain.getActContext() != null)
            prompt = BiometricPrompt(KonyMain.getActContext(), AuthCallback)
        KonyMain.addActivityLifeCycleListener(this)
    }

    /**
     * Shared by every prompt instance. Each handler builds a result table and forwards it to the
     * stored authCallback.
     */
    object AuthCallback : AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: AuthenticationResult) {
            KonyApplication.getInstance().log(0, "KonyFingerPrintManager", " onAuthenticationSucceeded() ")
            val table = LuaTable().apply {
                // Example: a biometric match reports authenticationType 5013, and a PIN or pattern
                // reports 5014.
                setTable("authenticationType", authTypeCodes[result.authenticationType])
            }
            // Uses the default promptEnded = true, which clears authInProgress.
            dispatchResult(
                5000,
                "Authentication Success",
                authCallback,
                table
            )
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            KonyApplication.getInstance().log(
                0,
                "KonyFingerPrintManager",
                " onAuthenticationError() $errorCode -- $errString"
            )
            val table = LuaTable().apply {
                setTable("authenticationType", null)
            }
            // Errors also end the prompt and clear the flag. A platform code with no table entry
            // reaches Lua as the raw integer.
            dispatchResult(errorCodes[errorCode] ?: errorCode, errString.toString(), authCallback, table)
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            val table = LuaTable().apply {
                setTable("authenticationType", null)
            }
            // A failed attempt, such as a fingerprint that does not match, leaves the prompt on
            // screen. promptEnded is false so authInProgress stays set and later callers still get
            // 5004.
            dispatchResult(5001, "Authentication Failed", authCallback, table, promptEnded = false)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // A new activity replaces the old one, so the prompt is rebuilt against the current
        // activity context.
        prompt = BiometricPrompt(KonyMain.getActContext(), AuthCallback)
    }

    private fun isDeviceSecure() = keyguardManager.isDeviceSecure

    /**
     * Expects params[0] to be a table with "authenticators" and "callback". Ends by posting
     * exactly one status or by launching a settings screen whose result onActivityResult reports.
     * Invalid arguments throw LuaError before any callback is stored.
     */
    fun enrollBiometrics(params: Array<Any?>?) {
        if (params == null || params.isEmpty() || params[0] !is LuaTable)
            throw LuaError(0, "KonyFingerPrintManager", "Invalid params for enrollBiometrics()")
        val enrollBiometricDetails = params[0] as LuaTable
        if (enrollBiometricDetails.getTable("authenticators") === LuaNil.nil
            || enrollBiometricDetails.getTable("callback") === LuaNil.nil
        )
            throw LuaError(101, "Error", "Null or invalid object passed")

        // An "authenticators" entry that is not a non-empty table falls back to device credential
        // only. Example: {4.0} gives BIOMETRIC_STRONG, and an empty table gives DEVICE_CREDENTIAL.
        val authenticators: Int = if (enrollBiometricDetails.getTable("authenticators") is LuaTable
            && (enrollBiometricDetails.getTable("authenticators") as LuaTable).size() > 0
        )
            buildAuthenticatorMask(enrollBiometricDetails.getTable("authenticators") as LuaTable)
        else Authenticators.DEVICE_CREDENTIAL
        enrollCallback = enrollBiometricDetails.getTable("callback") as Function

        // no current activity exists, but UI interactions are required for enrollment
        if (KonyMain.getActContext() == null) {
            // Enrollment screens are launched with startActivityForResult on the activity, so
            // without one only status 5022 is sent.
            notifyStatus(enrollCallback, 5022); return
        }
        // The three flags are needed only by the pre-API-30 path below, which cannot pass a
        // combined mask to the platform.
        val deviceCredential =
            ((authenticators and Authenticators.DEVICE_CREDENTIAL) == Authenticators.DEVICE_CREDENTIAL)
        val bioWeakAuthentication =
            ((authenticators and Authenticators.BIOMETRIC_WEAK) == Authenticators.BIOMETRIC_WEAK)
        val bioStrongAuthentication =
            ((authenticators and Authenticators.BIOMETRIC_STRONG) == Authenticators.BIOMETRIC_STRONG)

        // platform API 30 onwards BiometricManager provides an API to check and guide enrollment
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // An exception from the platform check is reported as 5015 and ends the call.
            val canAuth = try {
                biometricManager.canAuthenticate(authenticators)
            } catch (ex: Exception) {
                notifyStatus(enrollCallback, 5015)
                KonyApplication.getInstance().log(2, "KonyFingerPrintManager", ex.message); return
            }
            when (canAuth) {
                // Opens the system enrollment screen limited to the requested authenticators.
                // Request code 7111 is matched in onActivityResult.
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    val intent = Intent(Settings.ACTION_BIOMETRIC_ENROLL).apply {
                        putExtra(
                            Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                            authenticators
                        )
                    }
                    KonyMain.getActContext().startActivityForResult(intent, 7111)
                }
                BiometricManager.BIOMETRIC_SUCCESS -> notifyStatus(
                    enrollCallback,
                    5018
                )// biometrics are already enrolled
                // Missing or unsupported hardware is reported as 5019. Other results, such as
                // hardware unavailable, go through errorCodes.
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> notifyStatus(
                    enrollCallback,
                    5019
                )
                else -> notifyStatus(enrollCallback, errorCodes[canAuth] ?: canAuth)
            }
        } else {// deriving methods to check for platforms lower than 30
            // Before API 30 the enrollment path can only check BIOMETRIC_WEAK, so a request for
            // strong biometrics alone is answered with 5019 and nothing is launched.
            if (!deviceCredential && !bioWeakAuthentication && bioStrongAuthentication) {
                notifyStatus(enrollCallback, 5019); return
            } else startEnrollmentFlow(deviceCredential, bioWeakAuthentication)
        }
    }

    /**
     * Pre-API-30 enrollment. When weak biometrics are allowed it checks and enrolls them, with
     * device credential as the fallback. Otherwise it makes sure a screen lock exists. Every
     * branch either posts a status or launches a screen reported by onActivityResult.
     */
    private fun startEnrollmentFlow(deviceCredential: Boolean, bioWeakAuthentication: Boolean) {
        if (bioWeakAuthentication) {
            var canAuth = BiometricManager.BIOMETRIC_STATUS_UNKNOWN
            try {
                // With both kinds allowed, an existing screen lock already satisfies the request
                // (5018). If no lock is set, the call recurses as weak-only, so the user is sent
                // to fingerprint enrollment rather than lock setup.
                if (deviceCredential && bioWeakAuthentication) {// check for fallback case
                    if (isDeviceSecure()) notifyStatus(enrollCallback, 5018)
                    else startEnrollmentFlow(false, true)
                    return
                }
                // Only reached for weak-only requests, because the combined case returns above.
                canAuth = biometricManager.canAuthenticate(Authenticators.BIOMETRIC_WEAK)
            } catch (ex: Exception) {
                // If the weak check throws and credentials were also allowed, it retries as
                // credential-only. Otherwise it reports 5019 and returns.
                if (deviceCredential) {// check for fallback case
                    startEnrollmentFlow(true, false)
                } else {
                    KonyApplication.getInstance().log(2, "KonyFingerPrintManager", ex.message)
                    notifyStatus(enrollCallback, 5019); return
                }
            }
            when (canAuth) {
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    // Pre-API-30 enrollment uses the fingerprint enrollment action under request
                    // code 7112.
                    KonyMain.getActContext().startActivityForResult(
                        Intent(Settings.ACTION_FINGERPRINT_ENROLL),
                        7112
                    )
                }
                BiometricManager.BIOMETRIC_SUCCESS -> notifyStatus(
                    enrollCallback,
                    5018
                )
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> notifyStatus(
                    enrollCallback,
                    5019
                )
                else -> notifyStatus(enrollCallback, errorCodes[canAuth] ?: canAuth)
            }
        } else if (!isDeviceSecure())// no security credential set
            // Request code 7113 tells onActivityResult to judge the outcome by checking for a
            // screen lock.
            KonyMain.getActContext()
                .startActivityForResult(Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), 7113)
        else// security credential already set
            notifyStatus(enrollCallback, 5018)
    }

    // receives results of the enrollment screens started above
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored here.
        if (requestCode == 7111 || requestCode == 7112 || requestCode == 7113) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                when (resultCode) {
                    // On API 30 and later, result codes 0 and 2 report 5021 and codes 1 and 3
                    // report 5020. Any other code sends nothing, and enrollCallback gets no
                    // status.
                    0, 2 -> notifyStatus(enrollCallback, 5021)
                    1, 3 -> notifyStatus(enrollCallback, 5020)
                }
            } else {
                // Before API 30 the returned result code is not used. The outcome is found by
                // checking the device state again.
                if (requestCode == 7113) {// comes this route only if device credentials flow was started
                    if (isDeviceSecure()) notifyStatus(enrollCallback, 5020)
                    else notifyStatus(enrollCallback, 5021)
                } else {
                    // After the fingerprint screen, enrollment counts as successful (5020) only if
                    // a weak biometric check now returns BIOMETRIC_SUCCESS.
                    val canAuth: Int
                    try {
                        canAuth = biometricManager.canAuthenticate(Authenticators.BIOMETRIC_WEAK)
                    } catch (ex: Exception) {
                        notifyStatus(enrollCallback, 5019)
                        KonyApplication.getInstance().log(2, "KonyFingerPrintManager", ex.message); return
                    }
                    if (canAuth == BiometricManager.BIOMETRIC_SUCCESS)
                        notifyStatus(enrollCallback, 5020)
                    else
                        notifyStatus(enrollCallback, 5021)
                }
            }
        }
    }

    /**
     * Posts one-argument results: the bundle carries only a table under "key0" holding statusCode.
     * dispatchResult, by contrast, sends the code, message and table as three separate keys.
     */
    private fun notifyStatus(callback: Any, statusCode: Int) = KonyMain.getVmMessenger().send(Message.obtain().apply {
        what = 1
        obj = callback
        data = Bundle(2).apply {
            putSerializable("key0", LuaTable().apply { setTable("statusCode", statusCode) })
        }
    })

    /**
     * Returns a one-element array so the result reaches Lua as a single value. params[0] selects
     * the mode: 0 checks biometric capability, 1 checks for a screen lock, and any other value
     * throws LuaError.
     */
    fun getStatusForAuthenticationMode(params: Array<Any?>?): Array<Any?> {
        if (params == null || params.isEmpty() || params[0] !is Double)
            throw LuaError(0, "KonyFingerPrintManager", "Invalid params for getStatusForAuthenticationMode()")
        var canAuth: Int
        when ((params[0] as Double).toInt()) {
            0 -> {
                // In mode 0 an optional second argument can give an authenticators table. Anything
                // other than a table falls back to the BIOMETRIC_WEAK check.
                when (params.getOrNull(1)) {
                    is LuaTable -> {
                        if ((params[1] as LuaTable).getTable("authenticators") !is LuaTable
                            || ((params[1] as LuaTable).getTable("authenticators") as LuaTable).size() <= 0
                        )
                            throw LuaError(0, "KonyFingerPrintManager", "Invalid values for authenticators")
                        // If the platform check throws, 5015 is used directly rather than a raw
                        // platform code.
                        canAuth = try {
                            biometricManager.canAuthenticate(
                                buildAuthenticatorMask((params[1] as LuaTable).getTable("authenticators") as LuaTable)
                            )
                        } catch (ex: Exception) {
                            KonyApplication.getInstance().log(2, "KonyFingerPrintManager", ex.message)
                            5015
                        }
                    }
                    else -> {
                        // In the default path an exception becomes BIOMETRIC_ERROR_UNSUPPORTED,
                        // which errorCodes maps to 5015, so both exception paths end with the same
                        // code.
                        KonyApplication.getInstance().log(
                            0,
                            "KonyFingerPrintManager",
                            "getStatusForAuthenticationMode() invoked with default Weak Authenticator"
                        )
                        canAuth = try {
                            biometricManager.canAuthenticate(Authenticators.BIOMETRIC_WEAK)
                        } catch (ex: Exception) {
                            KonyApplication.getInstance().log(2, "KonyFingerPrintManager", ex.message)
                            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED
                        }
                    }
                }
            }
            // Mode 1 does not ask BiometricManager; it gives 5000 if the device is secured by a
            // PIN, pattern or password, otherwise 5005.
            1 -> canAuth = if (isDeviceSecure()) 5000 else 5005
            else -> throw LuaError(0, "KonyFingerPrintManager", "Invalid param for getStatusForAuthenticationMode()")

        }
        // Raw canAuthenticate results are translated here. Example: BIOMETRIC_SUCCESS becomes
        // 5000.
        return arrayOfNulls<Any?>(1).apply { this[0] = errorCodes[canAuth] ?: canAuth }
    }

    // method to map input mode to system defined code
    private fun buildAuthenticatorMask(authArray: LuaTable): Int {
        // ORs together the flag for each list entry. Example: {4.0, 6.0} gives BIOMETRIC_STRONG or
        // DEVICE_CREDENTIAL. An empty list gives 0, so callers check the size first.
        var authenticators = 0
        authArray.list.forEach { authenticator ->
            try {
                // A non-Double entry fails the cast, and an unmapped number fails the `!!`. Both
                // are rethrown as a LuaError naming the bad value.
                authenticators = authenticators or authenticatorFlags[authenticator as Double]!!
            } catch (ex: Exception) {
                throw LuaError(0, "KonyFingerPrintManager", "Invalid value for authenticators : $authenticator")
            }
        }
        return authenticators
    }

    /**
     * Takes (mode, callback, options table), and only mode 0 is accepted. It is synchronized with
     * cancelAuthentication, showPrompt and dispatchResult so that checking and setting
     * authInProgress happen without other calls in between.
     */
    @Synchronized
    fun authenticate(params: Array<Any?>?) {
        if (params == null || params.size < 3 || params[0] !is Double || params[1] !is Function || params[2] !is LuaTable) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for authenticate()")
        }
        if ((params[0] as Double).toInt() != 0) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid authenticationMode")
        }
        val callback = params[1] as Function
        val promptParams = params[2] as LuaTable
        // abort without a current activity, as the prompt needs one
        if (KonyMain.getActContext() == null) {
            notifyStatus(callback, 5022)
            return
        }

        // The new callback gets 5004 and no prompt; the prompt still showing keeps its caller.
        if (authInProgress) { // a previous authentication is still in progress
            // Goes only to the new callback. promptEnded is false so the running prompt keeps its
            // flag.
            dispatchResult(5004, "", callback, promptEnded = false)
            return
        }
        // flag to select negative button
        var hasSetExplicitAuthenticatorType = false

        // "promptMessage" is required and becomes the title. "subTitle" and "description" are used
        // only when they are strings.
        val promptInfo = BiometricPrompt.PromptInfo.Builder().apply {
            if (promptParams.getTable("promptMessage") is String)
                setTitle(promptParams.getTable("promptMessage") as String)
            else throw LuaError(0, "KonyFingerPrintManager", "Invalid prompt Message")
            if (promptParams.getTable("subTitle") is String)
                setSubtitle(promptParams.getTable("subTitle") as String)
            if (promptParams.getTable("description") is String)
                setDescription(promptParams.getTable("description") as String)
            // Without "authenticators", the older "deviceCredentialAllowed" option is used. It
            // only takes effect when a screen lock exists; otherwise the prompt falls back to
            // biometrics with a negative button.
            if (promptParams.getTable("authenticators") == LuaNil.nil) {
                val deviceCred = promptParams.getTable("deviceCredentialAllowed")

                val deviceCredentialAllowed = CommonUtil.toBoolean(
                    if (deviceCred == LuaNil.nil) null else deviceCred
                )
                if (deviceCredentialAllowed != null && deviceCredentialAllowed as Boolean) {
                    if (isDeviceSecure()) {
                        setDeviceCredentialAllowed(true)
                        hasSetExplicitAuthenticatorType = true
                    }
                }
            } else if (promptParams.getTable("authenticators") !is LuaTable
                || (promptParams.getTable("authenticators") as LuaTable).size() <= 0
            )
                // A present "authenticators" entry must be a non-empty table. An invalid entry
                // throws here, before authCallback is replaced.
                throw LuaError(0, "KonyFingerPrintManager", "Invalid values for authenticators")
            else {
                val authenticators =
                    buildAuthenticatorMask(promptParams.getTable("authenticators") as LuaTable)
                setAllowedAuthenticators(authenticators)
                // Counts as credential-enabled when the DEVICE_CREDENTIAL bit is in the mask.
                // Example: {4.0, 6.0} sets it, {5.0} does not.
                hasSetExplicitAuthenticatorType =
                    ((authenticators and Authenticators.DEVICE_CREDENTIAL) != 0)
            }
            // add negative button only when device credential is not set
            if (!hasSetExplicitAuthenticatorType) {
                // androidx PromptInfo.Builder requires negative button text unless device
                // credential is allowed, so a default label is supplied when none is given.
                if (promptParams.getTable("negativeButtonText") is String)
                    setNegativeButtonText(
                        promptParams.getTable("negativeButtonText") as String
                    ) else setNegativeButtonText("Negative Button")
            }
            // Some map lookups return Kotlin null rather than LuaNil, so the elvis operator treats
            // both as absent. Values that CommonUtil cannot turn into a Boolean are ignored.
            if ((promptParams.getTable("confirmationRequired") ?: LuaNil.nil) != LuaNil.nil) {
                val confirmationRequired =
                    CommonUtil.toBoolean(promptParams.getTable("confirmationRequired"))
                if (confirmationRequired is Boolean)
                    setConfirmationRequired(confirmationRequired)
            }
        }
        // Stored before the prompt is shown so that AuthCallback never fires with a stale
        // callback.
        authCallback = callback
        try {
            showPrompt(promptInfo.build())
            // Set only after showPrompt returns. A build or show failure leaves the flag clear and
            // reports 5015 to the caller.
            authInProgress = true
        } catch (ex: Exception) {
            KonyApplication.getInstance().log(2, "KonyFingerPrintManager", ex.message)
            dispatchResult(5015, ex.message, authCallback)
        }
    }

    @Synchronized
    fun cancelAuthentication() {
        // With no activity or no prompt, nothing is cancelled and authInProgress is left
        // unchanged.
        if (KonyMain.getActContext() != null && prompt != null) {
            prompt!!.cancelAuthentication()
            authInProgress = false
        }
    }

    @Synchronized
    private fun showPrompt(promptInfo: BiometricPrompt.PromptInfo) {
        // Lazily creates the prompt if no activity was available earlier. authenticate has already
        // checked that an activity context exists.
        if (prompt == null) {
            prompt = BiometricPrompt(KonyMain.getActContext(), AuthCallback)
        }
        // The prompt is started on the main thread. The flag is set when the post returns, which
        // can be before the prompt appears.
        KonyMain.runOnMainThread(Runnable {
            prompt!!.authenticate(promptInfo)
        })
    }

    /**
     * The shared delivery path for authentication results. The bundle holds status code, message
     * and optional table under key0 to key2, and the message goes to the VM messenger with
     * luaCallback as its object.
     */
    @Synchronized
    private fun dispatchResult(
        statusCode: Int,
        statusMsg: String?,
        luaCallback: Function,
        luaTable: LuaTable? = null,
        promptEnded: Boolean = true
    ) {
        // A result that ends the prompt clears the flag, so the next authenticate call does not
        // receive 5004.
        if (promptEnded) authInProgress = false
        KonyMain.getVmMessenger()
            .send(Message.obtain().apply {
                what = 1; obj = luaCallback; data = Bundle(3).apply {
                    putSerializable("key0", statusCode)
                    putSerializable("key1", statusMsg)
                    putSerializable("key2", luaTable)
                }
            })
    }

    @JvmStatic
    fun checkFeatureAvailability(hardwareArray: Array<Any?>?): LuaTable = LuaTable().apply {
        // Each requested name gets 1.0 if the hardware feature is present and 2.0 if not. Face and
        // iris on API 28 or lower always get 3.0, and unknown names get no entry. Example:
        // {"face","fingerprint"} on API 28 with a fingerprint sensor gives face=3.0,
        // fingerprint=1.0.
        if (hardwareArray == null || hardwareArray.isEmpty() || hardwareArray[0] !is LuaTable)
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for checkFeatureAvailability()")
        (hardwareArray[0] as LuaTable).list.forEach { biometricType ->
            when (biometricType) {
                "face" -> if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) setTable(biometricType as String, 3.0) else setTable(
                    biometricType as String,
                    if (KonyMain.getAppContext().packageManager.hasSystemFeature("android.hardware.biometrics.face")) 1.0 else 2.0
                )
                "iris" -> if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) setTable(biometricType as String, 3.0) else setTable(
                    biometricType as String,
                    if (KonyMain.getAppContext().packageManager.hasSystemFeature("android.hardware.biometrics.iris")) 1.0 else 2.0
                )
                "fingerprint" -> setTable(
                    biometricType as String,
                    if (KonyMain.getAppContext().packageManager.hasSystemFeature("android.hardware.fingerprint")) 1.0 else 2.0
                )
            }
        }
    }

}
