/*
 * Forwards a failed update-info fetch from checkForAppUpdate to reportUpdateError, reporting
 * status 5031 with the error code and message to the callback.
 */
package app.biometric

import com.google.android.play.core.tasks.OnFailureListener
import com.solvavo.vm.Function

internal class UpdateFailureListener (
    private val updateManager: KonyAppUpdateManager,
    private val callback: Any?) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        KonyAppUpdateManager.reportUpdateError(updateManager, exception, callback as Function)
    }
}
