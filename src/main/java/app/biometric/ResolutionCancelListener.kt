/*
 * Handles the user cancelling the dialog from showResolutionDialog. It reports status 2002 and the
 * request code to the manager's stored callback.
 */
package app.biometric

import android.content.DialogInterface

import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.LuaTable

class ResolutionCancelListener(private val gServiceManager: GooglePlayServiceManager, private val requestCode: Int) : DialogInterface.OnCancelListener {

    // Callback when the resolution dialog is cancelled
    override fun onCancel (dialog: DialogInterface) {
        val result = LuaTable()
        result.map["requestCode"] = requestCode
        result.map["statusCode"] = 2002
        CommonUtil.executeCallback(result, gServiceManager.getResultCallback())
        // Registering null for this request code replaces the listener that showResolutionDialog
        // registered before showing the dialog.
        KonyMain.getActContext().registerActivityResultListener(requestCode, null)
    }
}
