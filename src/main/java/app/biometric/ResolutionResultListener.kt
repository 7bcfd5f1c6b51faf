/*
 * Delivers the result of the activity started by raiseErrorResolutionIntent. It reports status
 * 2006, the request code and the activity's result code to the manager's stored callback.
 */
package app.biometric

import android.content.Intent

import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.ActivityResultListener
import com.solvavo.vm.LuaTable

class ResolutionResultListener (private val gServiceManager: GooglePlayServiceManager) : ActivityResultListener {

    // Callback when the intent started in raiseGooglePlayErrorResolutionIntent method returns a result.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = LuaTable()
        result.map["requestCode"] = requestCode
        result.map["statusCode"] = 2006
        result.map["resultCode"] = resultCode
        CommonUtil.executeCallback(result, gServiceManager.getResultCallback())
        // Registering null for the request code replaces this listener once it has reported its
        // result.
        KonyMain.getActContext().registerActivityResultListener(requestCode, null)
    }
}
