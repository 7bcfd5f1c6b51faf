/*
 * Asks Google's credential hint picker for an email address or phone number on behalf of a script
 * call, and reports each outcome through a script callback. requestHint validates the argument
 * table and checks that the play-services-auth classes and Play services are present. It then
 * builds a HintRequest, registers a HintResultListener under a fresh request code and launches the
 * picker with that same code. The companion holds state shared by every instance: the request-code
 * counter, the result-code table and the availability helpers. Each early exit reports one
 * statusCode to the callback and returns, so a failed call sends only one outcome.
 */
package app.biometric

import android.app.Activity
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsApi
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable

class HintRequestManager {

    companion object HintRequestCompanion {
        /**
         * Counter shared by all managers and incremented under the companion lock in requestHint.
         * setRequestCode overwrites it, so after setRequestCode(n) the next request uses
         * KonyMain.baseRequestCode + n + 1.
         */
        private var requestCode: Int = 0
        /**
         * Maps the picker's result codes to script status codes, read through getHintCodes.
         */
        private val hintCodes = mapOf(
            Activity.RESULT_CANCELED to 7012,
            Activity.RESULT_OK to 7011,
            CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE to 7013
        )

        fun setRequestCode(code: Int) {
            requestCode = code
        }

        /**
         * Gives code that holds a manager access to that instance's private callback, which
         * requestHint sets on each call.
         */
        fun getCallback(manager: HintRequestManager): Any? {
            return manager.callback
        }

        fun getRequestCode(): Int{
            return requestCode
        }

        fun getHintCodes(): Map<Int, Int> {
            return hintCodes
        }

        /**
         * Returns the Play services availability result. It stays 1007 when a NoClassDefFoundError
         * is caught and becomes -1 on any other exception, which requestHint then reports as
         * statusCode 1008 with GMSErrorCode -1.
         */
        private fun getPlayServicesStatus(): Int {
            var playServicesStatus = 1007
            try {
                playServicesStatus =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(KonyMain.getAppContext())
            } catch (e: NoClassDefFoundError) {
                // Play services library is absent: keep the default status
            } catch (e: Exception) {
                KonyApplication.getInstance().log(0, "HintManager", e.message)
                playServicesStatus = -1
            }
            return playServicesStatus
        }

        /**
         * Probes for the HintRequest class by name, so a missing play-services-auth dependency is
         * detected before any code that uses that class runs.
         */
        private fun isHintApiAvailable(): Boolean {
            try {
                Class.forName("com.google.android.gms.auth.api.credentials.HintRequest")
                return true
            } catch (e: ClassNotFoundException) {
                KonyApplication.getInstance().log(0, "HintManager", "play-services-auth library is missing")
                return false
            }
        }
    }

    /**
     * Assigned on every requestHint call before validation, so a rejected call still replaces the
     * callback from an earlier call. Because it is a mutable property it cannot be smart-cast,
     * which is why later lines cast it explicitly to Function.
     */
    private var callback: Any? = null

    fun requestHint(args: Array<Any?>) {
        val hintTypes = (args[0] as LuaTable).getTable("hintTypes")
        callback = (args[0] as LuaTable).getTable("callback")

        // Throws LuaError 101 when hintTypes is missing, is not a table or is an empty table, or
        // when callback is not a Function. The local hintTypes is smart-cast to LuaTable from here
        // on.
        if (!(hintTypes is LuaTable) || hintTypes.size() == 0 || !(callback is Function)) {
            throw LuaError(101, "Error", "Invalid mandatory arguments for kony.gms.requestHint()")
        }

        // Runs first, so a missing auth library reports 7010 without querying Play services.
        if (!isHintApiAvailable()) {
            val resultTable = LuaTable()
            resultTable.setTable("statusCode", 7010)
            CommonUtil.executeCallback(resultTable, callback as Function)
            return
        }

        val playServiceStatus = getPlayServicesStatus()
        // 1007 is forwarded as the statusCode itself. Any other non-success result below is
        // instead wrapped as 1008, with the raw value in GMSErrorCode.
        if (playServiceStatus == 1007) {
            val resultTable = LuaTable()
            resultTable.setTable("statusCode", playServiceStatus)
            CommonUtil.executeCallback(resultTable, callback as Function)
            return
        }

        if (playServiceStatus != ConnectionResult.SUCCESS) {
            val resultTable = LuaTable()
            resultTable.setTable("statusCode", 1008)
            resultTable.setTable("GMSErrorCode", playServiceStatus)
            CommonUtil.executeCallback(resultTable, callback as Function)
            return
        }

        val builder = HintRequest.Builder()
        // Each entry must convert to a number whose toInt truncation is 7014 or 7015. For example,
        // {7014, 7015} enables both identifiers, while 7016 or an entry that converts to null
        // throws LuaError 102 before the picker opens. A duplicate entry only sets the same flag
        // again.
        hintTypes.list.forEach {
            val hintType = CommonUtil.convert(it, 1) as Double? ?: throw LuaError(102, "Error",
                "Invalid value : $it  passed in mandatory field : hintTypes for kony.gms.requestHint()")
            when (hintType.toInt()) {
                7014 -> builder.setEmailAddressIdentifierSupported(true)
                7015 -> builder.setPhoneNumberIdentifierSupported(true)
                else -> {
                    throw LuaError(102, "Error",
                        "Invalid value : $it  passed in mandatory field : hintTypes for kony.gms.requestHint()")
                }
            }
        }

        // A null result from toBoolean falls back to true below, so the cancel button is shown
        // unless the script's value converts to false.
        val showCancel = CommonUtil.toBoolean((args[0] as LuaTable).getTable("showCancelButton"))

        builder.setHintPickerConfig(CredentialPickerConfig.Builder()
                .setShowCancelButton(showCancel ?: true)
                .build())
        // Each request gets its own code, offset by the platform's base request code
        val activityRequestCode = synchronized(HintRequestCompanion) {
            // For example, with the counter at 0 the first request uses
            // KonyMain.baseRequestCode + 1.
            requestCode++
            KonyMain.baseRequestCode + requestCode
        }
        // The listener is registered, and the picker is launched, under the same
        // activityRequestCode. Registration is skipped when getActContext() is null.
        val resultListener = HintResultListener(this)

        if (KonyMain.getActContext() != null) {
            KonyMain.getActContext().registerActivityResultListener(activityRequestCode, resultListener)
        }

        // The picker is started on getActivityContext(), so without one the call reports 7012, the
        // same code that hintCodes assigns to RESULT_CANCELED.
        if (KonyMain.getActivityContext() == null) {
            val resultTable = LuaTable()
            resultTable.setTable("statusCode", 7012)
            CommonUtil.executeCallback(resultTable, callback as Function)
            return

        }

        // Starts the picker's IntentSender for a result, with no fill-in intent and all flag
        // arguments zero.
        val intent = Credentials.getClient(KonyMain.getActivityContext()).getHintPickerIntent(builder.build())
        KonyMain.getActivityContext().startIntentSenderForResult(intent.intentSender, activityRequestCode, null, 0, 0, 0)
    }
}
