/*
 * Turns a successful app-update check into a one-entry script table and hands it to the script
 * callback. Play's availability value is mapped through KonyAppUpdateManager's code table.
 */
package app.biometric

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.tasks.OnSuccessListener
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable

/**
 * Reports checkForAppUpdate's result with the code of the update's availability.
 */
internal class CheckUpdateSuccessListener(private val callback: Function) : OnSuccessListener<AppUpdateInfo> {

    override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
        val resultTable = LuaTable()
        // With an update available, as GmsLibraryTest sets up, statusCode comes out as 5027.
        resultTable.setTable("statusCode",
            KonyAppUpdateManager.getUpdateAvailabilityCodes()[appUpdateInfo.updateAvailability()])
        CommonUtil.executeCallback(resultTable, callback)
    }
}
