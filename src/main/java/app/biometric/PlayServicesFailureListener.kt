/*
 * Reports a failed makeGooglePlayServicesAvailable task to the script. It builds a table with
 * status 2005 and the exception message.
 */
package app.biometric

import com.google.android.gms.tasks.OnFailureListener
import com.solvavo.android.KonyApplication
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.LuaTable

class PlayServicesFailureListener (private val gServiceManager: GooglePlayServiceManager) : OnFailureListener {

    // Callback when playServices.makeGooglePlayServicesAvailable() task fails.
    override fun onFailure(e: Exception) {
        val result = LuaTable()
        result.map["statusCode"] = 2005
        result.map["statusMessage"] = e.message
        // The callback is read when the failure arrives, so whichever call last set resultCallback
        // on the manager receives this result.
        CommonUtil.executeCallback(result, gServiceManager.getResultCallback())
        KonyApplication.getInstance().log(0,"KonyGPlayServiceManager", "kony.gms.makeGooglePlayServicesAvailable api call failure")
    }
}
