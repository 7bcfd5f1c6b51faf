/*
 * Delivers the activity result that follows the dialog from showResolutionDialog. It reports
 * status 2001, the request code and the result code to the manager's stored callback.
 */
package app.biometric

import android.content.Intent

import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.ActivityResultListener
import com.solvavo.vm.LuaTable

class ShowResolutionResultListener (private val gServiceManager: GooglePlayServiceManager) : ActivityResultListener {

    // Callback when the resolution dialog returns an activity result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = LuaTable()
        result.map["requestCode"] = requestCode
        // Status 2001 marks this dialog path, while 2006 marks the raiseErrorResolutionIntent
        // path.
        result.map["statusCode"] = 2001
        result.map["resultCode"] = resultCode
        CommonUtil.executeCallback(result, gServiceManager.getResultCallback())
        KonyMain.getActContext().registerActivityResultListener(requestCode, null)
    }
}
