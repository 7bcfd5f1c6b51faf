/*
 * Handles the update info fetched by requestForAppUpdate. When an update is available or a
 * developer-triggered one is in progress, and the requested type is allowed, it starts the Play
 * update flow on the current activity, with StartUpdateSuccessListener and
 * StartUpdateFailureListener chained to the task. Otherwise it reports one status code to the
 * callback. The updateManager and callback fields are internal so that StartUpdateFailureListener
 * can read them.
 */
package app.biometric

import android.app.Activity

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable

internal class UpdateInfoListener (
    internal val updateManager: KonyAppUpdateManager,
    private val updateType: Int,
    internal val callback: Any?) : OnSuccessListener<AppUpdateInfo> {
    override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
        val updateAvailability = appUpdateInfo.updateAvailability()
        KonyApplication.getInstance().log(1, "KonyAppUpdateManager", "updateAvailability : $updateAvailability")

        // Both an available update and a developer-triggered update in progress may start the
        // flow, provided the updateType chosen by requestForAppUpdate, IMMEDIATE or FLEXIBLE, is
        // allowed for this update.
        if (updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ||
            updateAvailability == UpdateAvailability.UPDATE_AVAILABLE) {
            if (appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                // Runs on KonyMain.getActContext() cast to Activity; requestForAppUpdate checked
                // that it was non-null before fetching this info.
                KonyAppUpdateManager.getAppUpdateManager().startUpdateFlow(
                    appUpdateInfo,
                    KonyMain.getActContext() as Activity,
                    AppUpdateOptions.defaultOptions (updateType))
                    .addOnSuccessListener(StartUpdateSuccessListener(this))
                    .addOnFailureListener(StartUpdateFailureListener(this))
            } else {
                // When the type is not allowed, an in-progress update reports 5029 and an
                // available one reports 5024. For example, requesting FLEXIBLE when only IMMEDIATE
                // is allowed gives 5024.
                if (updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    KonyApplication.getInstance().log(1, "KonyAppUpdateManager", "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS")
                    val resultTable = LuaTable()
                    resultTable.setTable("statusCode", 5029)
                    CommonUtil.executeCallback(resultTable, callback as Function)
                } else {
                    KonyApplication.getInstance().log(1, "KonyAppUpdateManager", "$updateType : UPDATE_TYPE_NOT_ALLOWED")
                    val resultTable = LuaTable()
                    resultTable.setTable("statusCode", 5024)
                    CommonUtil.executeCallback(resultTable, callback as Function)
                }
            }
        } else if (updateAvailability == UpdateAvailability.UPDATE_NOT_AVAILABLE ||
            updateAvailability == UpdateAvailability.UNKNOWN) {
            val resultTable = LuaTable()
            // The map gives 5028 for UPDATE_NOT_AVAILABLE and 5030 for UNKNOWN.
            resultTable.setTable("statusCode", KonyAppUpdateManager.getUpdateAvailabilityCodes()[updateAvailability])
            CommonUtil.executeCallback(resultTable, callback as Function)
        } else {
            // Any availability value not handled above also reports 5030, the UNKNOWN code, and is
            // logged at level 2.
            val resultTable = LuaTable()
            resultTable.setTable("statusCode", 5030)
            CommonUtil.executeCallback(resultTable, callback as Function)
            KonyApplication.getInstance().log(2, "KonyAppUpdateManager", "Error : New UpdateAvailability code encountered")
        }
    }
}
