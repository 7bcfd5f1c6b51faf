package app.biometric

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable

/**
 * Wraps GoogleApiAvailability for script callers. Every public method checks `available` first,
 * because `playServicesApi` stays uninitialized when the GMS classes are absent. Results are
 * reported as LuaTables whose "statusCode" is 1007 (library not linked), 2000 (no activity), or
 * 2001–2007.
 */
class GooglePlayServiceManager {
    private lateinit var playServicesApi: GoogleApiAvailability
    /**
     * One callback is shared by every asynchronous call. A later call replaces it, so results
     * still pending from an earlier call go to the newest callback.
     */
    private lateinit var resultCallback: Function
    private var available = false

    // Constructor that check to see if GoogleApiAvailability instance of GMS client is ready in application
    init {
        // If the GMS client library is not on the classpath, getInstance() throws
        // NoClassDefFoundError rather than returning null. `available` then stays false for the
        // lifetime of this object.
        try {
            playServicesApi = GoogleApiAvailability.getInstance()
            available = true
        } catch (e: NoClassDefFoundError) {
            available = false
        }
    }

    // To check if GMS client instance is available in application or not
    fun isAvailable() : Boolean {
         return this.available
    }

    /**
     * To check if Google Play services is available on this device.
     * @param version to check if the provided version is available or not (Optional)
     * @return Int representing the status code
     */
    fun checkAvailability(version: Any?): Int {
        return if (available) {
            // Only a Double is honoured as a version, and it is truncated, e.g. 12451000.0 becomes
            // 12451000. Null or any other type falls back to the check without a version.
            if(version is Double)
                playServicesApi.isGooglePlayServicesAvailable(KonyMain.getAppContext(), version.toInt())
            else
                playServicesApi.isGooglePlayServicesAvailable(KonyMain.getAppContext())
        } else {
            KonyApplication.getInstance().log(2, "KonyGPlayServiceManager" , "GMS base client library is not linked with application")
            // API failed as GMS base client library is not linked with application
            1007
        }
    }

    /**
     * To check if the connection result is resolvable or not.
     * @param statusCode The error code from previous result
     * @return true if connection is resolvable using a dialog, else false
     */
    fun isUserResolvable(statusCode: Int):Boolean {
        return if(available == false) {
            KonyApplication.getInstance().log(2, "KonyGPlayServiceManager" , "GMS base client library is not linked with application")
            false
        } else {
            KonyApplication.getInstance().log(0,"KonyGPlayServiceManager", "kony.gms.isUserResolvableError() api called with statusCode $statusCode")
            playServicesApi.isUserResolvableError(statusCode)
        }
    }

    /**
     * Creates a dialog for the user to try to resolve the problem.
     * If the error code is resolvable using the user's
     * help, then this will create a dialog to try to resolve the problem.
     * @param statusCode The error code for which the failure occurred
     * @param requestCode The requestCode used to start a result with StartActivityForResult
     * @param callback Callback when the status code result received
     */
    fun showResolutionDialog(statusCode: Int, requestCode: Int, callback : Function) {
        if(available == false) {
            val result = LuaTable()
            result.map["requestCode"] = requestCode
            result.map["statusCode"] = 1007
            CommonUtil.executeCallback(result, callback)
            KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "GMS base client library is not linked with application")
        } else {
            // Must be stored before isActivityUnavailable(), which reports 2000 through
            // resultCallback.
            resultCallback = callback
            KonyApplication.getInstance().log(0,"KonyGPlayServiceManager", "kony.gms.showResolutionDialog() api called with statusCode $statusCode")
            if(isActivityUnavailable()) {
                KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "kony.gms.showResolutionDialog api call not allowed in the background")
                return
            }
            // getErrorDialog returns null when statusCode has no dialog resolution. That case is
            // reported below as 2003. The cancel listener reports 2002 and clears the result
            // listener registered for requestCode.
            val dialog = playServicesApi.getErrorDialog(KonyMain.getActContext(), statusCode, requestCode, ResolutionCancelListener(this,requestCode))
            if (dialog != null) {
                // The result listener is registered before the dialog is shown, so the activity
                // result started by the dialog under requestCode has a receiver.
                val listener = ShowResolutionResultListener(this)
                KonyMain.getActContext().registerActivityResultListener(requestCode, listener)
                dialog.show()
            } else {
                val result = LuaTable()
                result.map["requestCode"] = requestCode
                result.map["statusCode"] = 2003
                result.map["statusMessage"] = "Invalid status code"
                CommonUtil.executeCallback(result, callback)
                KonyApplication.getInstance().log(0,"KonyGPlayServiceManager", "kony.gms.showResolutionDialog() api failed with invalid status code $statusCode")
                //Invalid status code
            }
        }
    }

    // To return the callback for listener class
    fun getResultCallback(): Function  {
        // Only valid after showResolutionDialog, makeServicesAvailable or
        // raiseErrorResolutionIntent has stored a callback. Until then the lateinit field throws
        // UninitializedPropertyAccessException.
        return this.resultCallback
    }

    /**
     * Makes Google Play services available before GoogleApi client can be used.
     */
    fun makeServicesAvailable(callback : Function) {
        if(available == false) {
            val result = LuaTable()
            result.map["statusCode"] = 1007
            CommonUtil.executeCallback(result, callback)
            KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "GMS base client library is not linked with application")
        } else {
            // Must be stored before isActivityUnavailable() and before the task listeners, which
            // both report through resultCallback.
            resultCallback = callback
            if(isActivityUnavailable()) {
                KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "kony.gms.makeGooglePlayServicesAvailable api call not allowed in the background")
                return
            }
            val task = playServicesApi.makeGooglePlayServicesAvailable(KonyMain.getActContext())
            // Success and failure are reported asynchronously by the task listeners. This method
            // itself returns nothing.
            task!!.addOnSuccessListener(PlayServicesSuccessListener(this))
            task.addOnFailureListener(PlayServicesFailureListener(this))
        }
    }

    /**
     * This method shows an error notification inside a notification drawer to allow users to resolve the problem.
     * @param statusCode the error status code which should result in an error.
     * @return true if notification gets added to device successfully, else false
     */
    fun showErrorNotification(statusCode: Int): Boolean {
        return if(available == false) {
            KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "GMS base client library is not linked with application")
            //API failed as GMS base client library is not linked with application
            false
        } else {
            KonyApplication.getInstance().log(0,"KonyGPlayServiceManager", "kony.gms.showErrorNotification() api called with statusCode $statusCode")
            playServicesApi.showErrorNotification(KonyMain.getAppContext(), statusCode)
            true
        }
    }

    /**
     * Converts an error status code into a string.
     * @param statusCode the error status code which should result in an error.
     * @return an error message
     */
    fun getStatusString(statusCode: Int): String {
        // When the library is missing, the returned string is the error text itself, not a status
        // description.
        return if(available == false) {
            KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "GMS base client library is not linked with application")
            //API failed as GMS base client library is not linked with application
            "GMS base client library is not linked with application"
        } else {
            KonyApplication.getInstance().log(0,"KonyGPlayServiceManager", "kony.gms.getStatusString() api called with statusCode $statusCode")
            return playServicesApi.getErrorString(statusCode)
        }
    }

    /**
     * This method shows a custom error notification with custom parameters.
     * It wraps the google apiavailability error resolution pending intent.
     * @param statusCode the error status code which should result in an error.
     * @param notificationChannel the id of the notification channel
     * @param notificationId the notification id
     * @param priority the importance of the notification channel
     * @param title the title to be displayed as part of the notification
     * @param errorMsg the error message to be displayed as part of the notification
     * @return true if notification gets added to device successfully, else false
     */
    fun showCustomErrorNotification(statusCode: Int, notificationChannel: String, notificationId: Int, priority: Int, title: String, errorMsg: String): Boolean {
        if(available == false) {
            KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "GMS base client library is not linked with application")
            return false
            //API failed as GMS base client library is not linked with application
        }else {
            val context = KonyMain.getAppContext()
            KonyApplication.getInstance().log(0,"KonyGPlayServiceManager", "kony.gms.showCustomErrorNotification() api called with statusCode $statusCode")
            try {
                // The PendingIntent is null when the status code has no resolution. In that case
                // no channel or notification is created.
                val resolutionPendingIntent = playServicesApi.getErrorResolutionPendingIntent(context, ConnectionResult(statusCode))
                if(resolutionPendingIntent == null) {
                    KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "kony.gms.showCustomErrorNotification api call failed due to null PendingIntent")
                    return false
                } else {
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The channel is created on every call with the caller's id and importance.
                    // Its user-visible name is fixed.
                    val channel = NotificationChannel(
                            notificationChannel,
                            "PlayServicesError",
                            priority
                            )
                    //add the notification channel to notification manager and build the notification
                    notificationManager.createNotificationChannel(channel)
                    // The small icon is resolved by drawable name from KonyMain.getAppIconName().
                    // getIdentifier returns 0 when no drawable has that name.
                    val notificationBuilder =
                            NotificationCompat.Builder(context, notificationChannel)
                                    .setContentTitle(title)
                                    .setSmallIcon(context.resources.getIdentifier(KonyMain.getAppIconName(), "drawable", context.packageName))
                                    .setContentText(errorMsg)
                                    .setContentIntent(resolutionPendingIntent)
                    //display the notification
                    notificationManager.notify(notificationId, notificationBuilder.build())
                    return true

                }
            } catch (exception: Exception) {
                KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "kony.gms.showCustomErrorNotification api call failed with an exception " + exception.message)
                return false
            }
        }
    }

    /**
     * This method launches an activity that should be displayed to resolve the error.
     * The activity result is reported to the callback.
     * @param statusCode the error status code which should result in an error.
     * @param requestCode The requestCode used to start a result with StartActivityForResult.
     * @param callback Callback when the status code result received
     */
    fun raiseErrorResolutionIntent(statusCode: Int, requestCode: Int, callback: Function) {
        if(available == false) {
            val result = LuaTable()
            result.map["requestCode"] = requestCode
            result.map["statusCode"] = 1007
            CommonUtil.executeCallback(result, callback)
            KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "GMS base client library is not linked with application")
            //API failed as GMS base client library is not linked with application
        } else {
            resultCallback = callback
            KonyApplication.getInstance().log(0,"KonyGPlayServiceManager", "kony.gms.raiseGooglePlayErrorResolutionIntent() api called with statusCode $statusCode")
            if(isActivityUnavailable()) {
                KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "kony.gms.raiseGooglePlayErrorResolutionIntent api call not allowed in the background")
                return
            }
            try {
                // requestCode is passed into the PendingIntent and again into
                // startIntentSenderForResult, so the activity result comes back under that code.
                val resolutionPendingIntent = playServicesApi.getErrorResolutionPendingIntent(KonyMain.getActContext(),statusCode,requestCode)
                if(resolutionPendingIntent==null) {
                    val result = LuaTable()
                    result.map["requestCode"] = requestCode
                    result.map["statusCode"] = 2007
                    result.map["statusMessage"] = "PendingIntent is null"
                    CommonUtil.executeCallback(result, callback)
                    KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "kony.gms.raiseGooglePlayErrorResolutionIntent() api call failed due to null PendingIntent")
                } else {
                    // The listener is registered after starting the intent but within the same
                    // call, so it is in place before the activity result is delivered.
                    KonyMain.getActContext().startIntentSenderForResult(resolutionPendingIntent.intentSender,
                            requestCode, null, 0, 0, 0)
                    val listener = ResolutionResultListener(this)
                    KonyMain.getActContext().registerActivityResultListener(requestCode, listener)

                }
            } catch (exception: Exception) {
                val result = LuaTable()
                result.map["requestCode"] = requestCode
                result.map["statusCode"] = 2007
                result.map["statusMessage"] = exception.message
                CommonUtil.executeCallback(result, callback)
                KonyApplication.getInstance().log(2,"KonyGPlayServiceManager", "kony.gms.raiseGooglePlayErrorResolutionIntent() api call failed with an exception " + exception.message)
            }
        }

    }

    // Helper method to check if activity is available or not
    private fun isActivityUnavailable(): Boolean {
        // This reports 2000 through resultCallback, without a requestCode. Callers must therefore
        // assign resultCallback before calling this.
        if(KonyMain.getActContext() == null) {
            val result = LuaTable()
            result.map["statusCode"] = 2000
            CommonUtil.executeCallback(result, resultCallback)
            return true
        }
        return false
    }

}
