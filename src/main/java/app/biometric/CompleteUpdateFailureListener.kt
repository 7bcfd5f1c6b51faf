/*
 * Forwards a failed completeUpdate task from completeAppUpdate to reportUpdateError, which sends
 * status 5031 with the error code and message to the callback.
 */
package app.biometric

import com.google.android.play.core.tasks.OnFailureListener
import com.solvavo.vm.Function

internal class CompleteUpdateFailureListener (
    private val updateManager: KonyAppUpdateManager,
    private val callback: Any?) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        KonyAppUpdateManager.reportUpdateError(updateManager, exception, callback as Function)
    }
}
