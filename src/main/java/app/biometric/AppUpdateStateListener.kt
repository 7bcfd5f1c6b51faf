/*
 * Relays in-app update install progress to a script callback. Each state update writes a status
 * code into a shared table, adding byte counts while downloading, then passes that table to the
 * callback set by setUpdateCallback.
 */
package app.biometric

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.solvavo.android.KonyApplication
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable

object AppUpdateStateListener : InstallStateUpdatedListener {
    private var updateInfo: LuaTable = LuaTable()
    /**
     * setUpdateCallback must run before the first state update, because reading this property
     * while unset throws UninitializedPropertyAccessException.
     */
    private lateinit var updateCallback: Function
    private val downloadInfo : LuaTable = LuaTable()
    override fun onStateUpdate(state: InstallState) {
        KonyApplication.getInstance().log(1,"KonyAppUpdateManager", " RequestForAppUpdateListener : InstallStatus : ${state.installStatus()}")
        if(state.installStatus() == InstallStatus.DOWNLOADING){
            downloadInfo.setTable("bytesDownloaded", state.bytesDownloaded())
            downloadInfo.setTable("totalBytes", state.totalBytesToDownload())
            // The same table objects are reused on every update, so downloadingInfo keeps its last
            // byte counts in later updates that are not downloading.
            updateInfo.setTable("downloadingInfo", downloadInfo)
        }
        // An install status with no entry in the map gives a null statusCode.
        updateInfo.setTable("statusCode", KonyAppUpdateManager.getInstallStatusCodes()[state.installStatus()])
        CommonUtil.executeCallback(updateInfo, updateCallback)
    }
    @JvmStatic
    fun setUpdateCallback(callback : Function){
        this.updateCallback = callback
    }

}
