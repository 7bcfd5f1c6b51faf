/*
 * Installs the Play services security provider, either blocking or asynchronously. It reports the
 * outcome to the script's statusCallback as a table with statusCode, GMSErrorCode and, for most
 * codes, showUpdateDialog. When the error is user-resolvable and showUpdateDialog is set, Google's
 * error dialog is shown under a request code taken from a shared counter. The dialog's result
 * comes back through onActivityResult or onRetryResult into finishRequest, which reports to
 * updateDialogListener. The installed flag and the counter are static, so all instances share
 * them.
 */
package app.biometric

import android.app.Dialog
import android.content.Intent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.ActivityResultListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable

class SecurityProviderInstaller : ActivityResultListener {

    /**
     * Keeps its earlier value when a call passes no usable showUpdateDialog, because it is
     * overwritten only by a non-null conversion.
     */
    private var showUpdateDialog: Boolean = false
    private var statusCallback: Function? = null
    private var updateDialogCallback: Function?= null
    /**
     * Code the current dialog's listener is registered under; finishRequest compares it with the
     * counter.
     */
    private var dialogRequestCode = 0

    companion object {

        /**
         * Set on either install success path and never cleared.
         */
        private var installed = false

        @JvmStatic
        fun isInstalled() = installed

        @JvmStatic
        private fun isServiceUpdating(): Boolean {
            return ConnectionResult.SERVICE_UPDATING ==
                    GoogleApiAvailability.getInstance()
                            .isGooglePlayServicesAvailable(KonyApplication.getAppContext())

        }

        /**
         * Number of dialog codes handed out; each code is 1699 plus this count, so the first
         * dialog uses 1700 and a second open one 1701.
         */
        private var pendingRequestCode = 0

        @JvmStatic
        fun onRetryResult(installer: SecurityProviderInstaller, errorCode: Int, resultCode: Int) {
            // The resultCode argument is unused; the dialog listener always gets status 1002 with
            // the given error code.
            installer.finishRequest(errorCode, 1002)
        }

        @JvmStatic
        fun onProviderInstalled(installer: SecurityProviderInstaller) {
            installed = true
            KonyApplication.getInstance().log(
                1,
                "ProviderInstaller",
                " onProviderInstalled success callback "
            )

            installer.invokeCallback(installer.statusCallback, 0, 1006)
        }

        @JvmStatic
        fun onProviderInstallFailed(installer: SecurityProviderInstaller, errorCode: Int, intent: Intent?) {
            KonyApplication.getInstance().log(
                1,
                "ProviderInstaller",
                " onProviderInstallFailed eroor code :: $errorCode"
            )
            // The updating check comes before the resolvability check, so while Play services
            // update the script gets SERVICE_UPDATING and no dialog.
            if (isServiceUpdating()) {

                installer.invokeCallback(
                    installer.statusCallback,
                    ConnectionResult.SERVICE_UPDATING,
                    1005
                )
                return
            }

            if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
                // The status callback hears 1003 before the dialog appears; the dialog's outcome
                // goes later to the update listener.
                installer.invokeCallback(
                    installer.statusCallback,
                    errorCode,
                    1003
                )


                if (installer.showUpdateDialog)
                    installer.showErrorDialog(errorCode)
            } else {
                installer.invokeCallback(
                    installer.statusCallback,
                    errorCode,
                    1004
                )
            }
        }

    }


    fun installSecurityProviderAsync(params: LuaTable) {
        val callback = params.getTable("statusCallback")
        if (callback !is Function) {
            throw LuaError(
                101, "Error",
                "Invalid API KEY parameter 'statuscallback' for kony.gms.installSecurityProviderAsync"
            )
        } else {
            statusCallback = callback
        }

        // default value is false
        val showDialog = CommonUtil.toBoolean(params.getTable("showUpdateDialog"))
        if (showDialog != null) {
            showUpdateDialog = showDialog
        }

        val updateDialogCallbackObj = params.getTable("updateDialogListener")

        if (updateDialogCallbackObj is Function) {
            updateDialogCallback = updateDialogCallbackObj
        } else {
            KonyApplication.getInstance().log(3,"ProviderInstaller"," dialogRequestCallback not provided ")
        }


        // The main thread runs the task; its own failures report 1007 through invokeCallback with
        // this callback.
        KonyMain.runOnMainThread(ProviderInstallTask(this, callback))


    }

    fun installSecurityProvider(params: LuaTable) {
        // Error code 1 and status 1007 are what gets reported if no catch branch replaces them.
        var errorCode = 1
        var status = 1007
        val callback = params.getTable("statusCallback")

        if (callback !is Function) {
            throw LuaError(
                101, "Error",
                "Invalid API KEY parameter 'statuscallback' for kony.gms.installSecurityProvider"
            )
        }
        val showDialog = CommonUtil.toBoolean(params.getTable("showUpdateDialog"))

        if (showDialog != null) {
            showUpdateDialog = showDialog
        }

        // Handle dialog request callback
        val updateDialogCallbackObj = params.getTable("updateDialogListener")

        if (updateDialogCallbackObj is Function) {
            updateDialogCallback = updateDialogCallbackObj
        } else {
            KonyApplication.getInstance().log(3,"ProviderInstaller"," dialogRequestCallback not provided ")
        }

        try {
            // Blocks the calling thread until Play services finishes or throws.
            ProviderInstaller.installIfNeeded(KonyApplication.getAppContext())
            installed = true

            errorCode = 0
            status = 1006
        } catch (e: GooglePlayServicesNotAvailableException) {
            errorCode = e.errorCode
            status = 1004

        } catch (e: GooglePlayServicesRepairableException) {
            errorCode = e.getConnectionStatusCode()

            // The dialog is skipped while Play services is updating, matching the async path.
            if (isServiceUpdating()) {
                status = 1005
                errorCode = ConnectionResult.SERVICE_UPDATING
            } else {
                if (showUpdateDialog)
                    showErrorDialog(errorCode)
                status = 1003
            }


        } catch (e: NoClassDefFoundError) {
            KonyApplication.getInstance().log(2,"ProviderInstaller"," GMS library is not available :${e.message}")
            status = 1007
        } catch (e: Exception) {
            // the initial failure status is reported
        }

        invokeCallback(callback, errorCode, status)
    }

    private fun showErrorDialog(errorCode: Int) {
        val context = KonyMain.getActContext()

        // without an activity context the update dialog cannot be shown
        if (context != null) {
            val dialog :Dialog?
            val obj = GoogleApiAvailability.getInstance()

            // Increment and code are computed under one lock so two dialogs cannot get the same
            // code.
            dialogRequestCode = synchronized(SecurityProviderInstaller) {
                pendingRequestCode++
                1699 + pendingRequestCode
            }
            // Registering before the dialog shows ensures its result reaches onActivityResult.
            context.registerActivityResultListener(dialogRequestCode, this)

            // If no dialog is returned the method ends here, with the listener registered and the
            // counter still raised.
            dialog = obj.getErrorDialog(context, errorCode, dialogRequestCode, ProviderCancelListener(this, errorCode)) ?:
                    return

            dialog.show()

        } else {
            KonyApplication.getInstance().log(0,"ProviderInstaller","context not available , unable to show security provider update request ")
            // Status 1009 is sent without showUpdateDialog, see invokeCallback.
            invokeCallback(updateDialogCallback, errorCode, 1009)
        }
    }


    private fun finishRequest(errorCode: Int, resultCode: Int) {
        val context = KonyMain.getActContext()

        if (context != null) {
            context.registerActivityResultListener(
                    dialogRequestCode, null)
        }

        // The counter steps back only for the newest dialog, so an open dialog's code is not
        // handed out again.
        synchronized(SecurityProviderInstaller) {
            // With 1700 and 1701 open, finishing 1701 drops the count to 1 so 1701 is reused next;
            // finishing 1700 first leaves it at 2.
            if (dialogRequestCode == 1699 + pendingRequestCode)
                pendingRequestCode--
        }
        if (updateDialogCallback != null) {
            // 1001 comes from onActivityResult and sends only statusCode, without the error code.
            if (resultCode == 1001) {
                val value = LuaTable()

                value.setTable("statusCode", resultCode)
                CommonUtil.executeCallback(
                    value,
                    updateDialogCallback as Function
                )
            } else {
                invokeCallback(updateDialogCallback, errorCode,resultCode)
            }
        }
    }


    fun invokeCallback(callback: Any?,errorCode: Int, status: Int) {
        if (callback != null) {
            val value = LuaTable()

            value.setTable("statusCode", status)
            value.setTable("GMSErrorCode", errorCode)
            // Statuses 1002 and 1009 go to the update dialog listener and leave out
            // showUpdateDialog.
            if (status != 1002 && status != 1009)
            {
                value.setTable("showUpdateDialog", showUpdateDialog)
            }
            CommonUtil.executeCallback(
                value,
                callback as Function
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // the update dialog finished, report it to the update dialog listener
        finishRequest(resultCode, 1001)
    }

}
