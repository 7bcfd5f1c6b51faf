/*
 * When the update dialog is cancelled, passes the saved error code with RESULT_CANCELED to the
 * static onRetryResult for its installer; GmsLibraryTest sees this as 1002.
 */
package app.biometric

import android.app.Activity
import android.content.DialogInterface

/**
 * Hands a cancelled update dialog to the installer that showed it.
 */
class ProviderCancelListener(private val installer: SecurityProviderInstaller, private val errorCode: Int) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface) {
        SecurityProviderInstaller.onRetryResult(installer, errorCode, Activity.RESULT_CANCELED)
    }
}
