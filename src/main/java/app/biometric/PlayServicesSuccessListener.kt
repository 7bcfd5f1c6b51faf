/*
 * Runs when Play services' availability task succeeds. It reads the callback from the manager at
 * that moment, not when the listener was made, so the manager's latest request gets the 2004
 * report. It then logs the success at level 0, debug.
 */
package app.biometric

import com.google.android.gms.tasks.OnSuccessListener
import com.solvavo.android.KonyApplication
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.LuaTable

/**
 * Reports a successful makeGooglePlayServicesAvailable task as 2004 to the manager's current
 * callback.
 */
class PlayServicesSuccessListener(private val gServiceManager: GooglePlayServiceManager) : OnSuccessListener<Void?> {

    override fun onSuccess(result: Void?) {
        val table = LuaTable()
        table.map["statusCode"] = 2004
        CommonUtil.executeCallback(table, gServiceManager.getResultCallback())
        KonyApplication.getInstance().log(0, "KonyGPlayServiceManager", "kony.gms.makeGooglePlayServicesAvailable api call success")
    }
}
