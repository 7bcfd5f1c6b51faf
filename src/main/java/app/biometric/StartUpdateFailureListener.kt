/*
 * Reports a failed startUpdateFlow task through reportUpdateError, taking the manager and the
 * callback from the UpdateInfoListener that started the flow.
 */
package app.biometric

import com.google.android.play.core.tasks.OnFailureListener
import com.solvavo.vm.Function

internal class StartUpdateFailureListener (private val updateInfoListener: UpdateInfoListener) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        KonyAppUpdateManager.reportUpdateError(
            updateInfoListener.updateManager, exception, updateInfoListener.callback as Function)
    }
}
