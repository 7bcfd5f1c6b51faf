/*
 * Implements the script calls for Google Play in-app updates: checking for, requesting and
 * completing an update, and registering an install-state listener. Each public method validates
 * its argument table and throws LuaError on bad input. It then runs gating checks that report a
 * single status code and stop, and finally starts an asynchronous Play Core task whose success and
 * failure listeners report to the script's statusCallback. The companion keeps one
 * AppUpdateManager and the code lookup tables shared by every instance, plus reportUpdateError,
 * which each failure listener calls. The public methods are synchronized on the instance, so calls
 * on one instance do not interleave while they start tasks.
 */
package app.biometric

import android.app.Activity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.KonyActivityLifeCycleListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable

class KonyAppUpdateManager : KonyActivityLifeCycleListener() {
    companion object KonyAppUpdateCompanion {
        /**
         * Lookup from an InstallStatus to a script status code, read through
         * getInstallStatusCodes. Entry order has no effect on lookups.
         */
        private val installStatusCodes = mapOf(
            InstallStatus.DOWNLOADED to 5011,
            InstallStatus.PENDING to 5017,
            InstallStatus.DOWNLOADING to 5016,
            InstallStatus.INSTALLING to 5015,
            InstallStatus.FAILED to 5013,
            InstallStatus.CANCELED to 5012,
            InstallStatus.INSTALLED to 5014,
            InstallStatus.UNKNOWN to 5018
        )

        /**
         * UpdateInfoListener looks up only the UPDATE_NOT_AVAILABLE and UNKNOWN keys here, and
         * writes 5029 as a literal instead.
         */
        private val updateAvailabilityCodes = mapOf(
            UpdateAvailability.UNKNOWN to 5030,
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS to 5029,
            UpdateAvailability.UPDATE_NOT_AVAILABLE to 5028,
            UpdateAvailability.UPDATE_AVAILABLE to 5027
        )

        /**
         * Maps the update flow's result codes to script status codes, read through
         * getInstallResultCodes.
         */
        private val installResultCodes = mapOf(
            Activity.RESULT_CANCELED to 5020,
            Activity.RESULT_OK to 5021,
            ActivityResult.RESULT_IN_APP_UPDATE_FAILED to 5022
        )

        /**
         * Created once, from the application context, when the companion is first used, so
         * KonyMain.getAppContext() must already be usable by then. Every instance and listener
         * works with this same manager.
         */
        private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(KonyMain.getAppContext())

        fun getUpdateAvailabilityCodes(): Map<Int, Int> {
            return updateAvailabilityCodes
        }

        fun getInstallResultCodes(): Map<Int, Int> {
            return installResultCodes
        }

        fun getInstallStatusCodes(): Map<Int, Int> {
            return installStatusCodes
        }

        fun getAppUpdateManager(): AppUpdateManager {
            return appUpdateManager
        }

        fun reportUpdateError(
            updateManager: KonyAppUpdateManager,
            exception: Exception,
            callback: Function
        ) {
            // Play Core failures carry their own code, and any other exception type reports -2.
            // For example, a plain RuntimeException yields statusCode 5031, updateErrorCode -2 and
            // its message, which may be null.
            val errorCode: Int = if (exception is InstallException) exception.errorCode else -2
            val errorMessage = exception.message
            KonyApplication.getInstance().log(1, "KonyAppUpdateManager", "Error : $errorCode - $errorMessage")
            val resultTable = LuaTable()
            resultTable.setTable("statusCode", 5031)
            resultTable.setTable("updateErrorCode", errorCode)
            resultTable.setTable("updateErrorMessage", errorMessage)
            CommonUtil.executeCallback(resultTable, callback)
        }

        /**
         * Returns true after reporting 5019 when KonyMain.isNetworkConnected() is false, and
         * callers then stop. Otherwise it returns false without touching the callback.
         */
        private fun handleNoNetwork(callback: Function): Boolean {
            return if (!KonyMain.isNetworkConnected()) {
                val resultTable = LuaTable()
                resultTable.setTable("statusCode", 5019)
                CommonUtil.executeCallback(resultTable, callback)
                KonyApplication.getInstance().log(1, "KonyAppUpdateManager", "NO_ACTIVE_NETWORK")
                true
            } else {
                false
            }
        }

        /**
         * Probes for the Play Core AppUpdateManager class by name. handlePlayServicesError uses
         * the result to report 5032.
         */
        private fun isPlayCoreAvailable(): Boolean {
            try {
                Class.forName("com.google.android.play.core.appupdate.AppUpdateManager")
                return true
            } catch (e: ClassNotFoundException) {
                KonyApplication.getInstance().log(0, "KonyAppUpdateManager", "GooglePlay Core Library is missing")
                return false
            }
        }

        /**
         * Returns 1007 when a NoClassDefFoundError is caught, -1 on any other exception, and
         * otherwise the availability result from GoogleApiAvailability.
         */
        private fun getPlayServicesStatus(): Int {
            var playServicesStatus = 1007
            try {
                playServicesStatus =
                    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(KonyMain.getAppContext())
            } catch (e: NoClassDefFoundError) {
                // Play services library is absent: keep the default status
            } catch (e: Exception) {
                KonyApplication.getInstance().log(0, "KonyAppUpdateManager", e.message)
                playServicesStatus = -1
            }
            return playServicesStatus
        }
    }

    /*
    * Public function : Used to check for App Update.
    */
    @Synchronized
    fun checkForAppUpdate(args: Array<Any?>) {
        // A missing or non-table first argument and a non-Function statusCallback throw different
        // LuaError messages, both with code 0.
        if (args.isNotEmpty() && args[0] is LuaTable) {
            val paramsTable = args[0] as LuaTable
            val callback = paramsTable.getTable("statusCallback")
            if (callback is Function) {
                // The || short-circuits: with no network only 5019 is reported and Play services
                // are not queried, so at most one callback fires here.
                if (handleNoNetwork(callback) || handlePlayServicesError(callback)) {
                    return
                }

                // Success goes to CheckUpdateSuccessListener; failure goes to
                // UpdateFailureListener, which reports 5031 through reportUpdateError.
                val appUpdateInfoTask = appUpdateManager.appUpdateInfo
                appUpdateInfoTask.addOnSuccessListener(CheckUpdateSuccessListener(callback))
                .addOnFailureListener(UpdateFailureListener(this, callback))
            } else {
                throw LuaError(0, KonyAppUpdateManager::class.java.simpleName,
                    "Invalid mandatory arguments for kony.application.checkForAppUpdate()")
            }
        } else {
            throw LuaError(0, KonyAppUpdateManager::class.java.simpleName,
                "Invalid arguments for kony.application.checkForAppUpdate()")
        }
    }

    /*
    * Public function : Used to request for App Update.
    */
    @Synchronized
    fun requestForAppUpdate(args: Array<Any?>) {
        // Same argument rules as checkForAppUpdate, written as an early guard.
        if (args.isEmpty() || args[0] !is LuaTable) {
            throw LuaError(0, KonyAppUpdateManager::class.java.simpleName,
                "Invalid arguments for kony.application.requestForAppUpdate()")
        }

        val paramsTable = args[0] as LuaTable
        val callback = paramsTable.getTable("statusCallback")
        if (callback is Function) {
            if (handleNoNetwork(callback) || handlePlayServicesError(callback)) {
                return
            }

            // UpdateInfoListener later starts the flow on KonyMain.getActContext() cast to
            // Activity. Without a foreground activity the call therefore reports 5023 and fetches
            // nothing.
            if (KonyMain.getActContext() == null) {
                val responseTable = LuaTable()
                responseTable.setTable("statusCode", 5023)
                CommonUtil.executeCallback(responseTable, callback)
                KonyApplication.getInstance().log(0, KonyAppUpdateManager::class.java.simpleName,
                    "requestForAppUpdate() not allowed in background")
                return
            }

            var isImmediateUpdate = false
            // Only a converted updateType of 5026 selects IMMEDIATE. A null result or any other
            // number, such as 5025, leaves FLEXIBLE.
            val updateTypeParam = CommonUtil.convert(paramsTable.getTable("updateType"), 1) as Double?
            if (updateTypeParam != null && updateTypeParam.toInt() == 5026) {
                isImmediateUpdate = true
            }
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            // UpdateInfoListener decides, once the info arrives, whether to start the flow. A
            // failed fetch goes to RequestUpdateFailureListener and is reported as 5031.
            appUpdateInfoTask.addOnSuccessListener(UpdateInfoListener(this,
                if (isImmediateUpdate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE,
                callback))
            .addOnFailureListener(RequestUpdateFailureListener(this, callback))
        } else {
            throw LuaError(0, KonyAppUpdateManager::class.java.simpleName,
                "Invalid mandatory arguments for kony.application.requestForAppUpdate()")
        }
    }

    /*
    * Public function : Used to complete for App Update.
    */
    @Synchronized
    fun completeAppUpdate(args: Array<Any?>) {
        if (args.isNotEmpty() && args[0] is LuaTable) {
            val paramsTable = args[0] as LuaTable
            val callback = paramsTable.getTable("statusCallback")
            if (callback is Function) {
                // Only the Play services checks run here, not the network check. A failed
                // completeUpdate task is reported as 5031; no success listener is attached, so
                // success sends no callback from this method.
                if (handlePlayServicesError(callback)) {
                    return
                }

                appUpdateManager.completeUpdate().addOnFailureListener(
                    CompleteUpdateFailureListener(this, callback))
            } else {
                throw LuaError(0, KonyAppUpdateManager::class.java.simpleName,
                    "Invalid mandatory arguments for kony.application.completeAppUpdate()")
            }
        } else {
            throw LuaError(0, KonyAppUpdateManager::class.java.simpleName,
                "Invalid arguments for kony.application.completeAppUpdate()")
        }
    }

    /*
    * Public function : Used to register the install state listener.
    */
    @Synchronized
    fun registerAppUpdateListener(args: Array<Any?>) {
        // Same argument validation and LuaError messages pattern as the other entry points.
        if (args.isNotEmpty() && args[0] is LuaTable) {
            val paramsTable = args[0] as LuaTable
            val callback = paramsTable.getTable("statusCallback")
            if (callback is Function) {
                // Every registration goes through the same AppUpdateStateListener.
                AppUpdateStateListener.setUpdateCallback(callback)
                appUpdateManager.registerListener(AppUpdateStateListener)
            } else {
                throw LuaError(0, KonyAppUpdateManager::class.java.simpleName,
                    "Invalid mandatory arguments for kony.application.registerAppUpdateListener()")
            }
        } else {
            throw LuaError(0, KonyAppUpdateManager::class.java.simpleName,
                "Invalid arguments for kony.application.registerAppUpdateListener()")
        }
    }

    /*
    * Public function : Used to unregister the install state listener.
    */
    @Synchronized
    fun unregisterAppUpdateListener() {
        // Takes no arguments and removes the same AppUpdateStateListener object that
        // registerAppUpdateListener adds.
        appUpdateManager.unregisterListener(AppUpdateStateListener)
    }

    /*
    * Private function : Used to handle PlayService errors.
    */
    private fun handlePlayServicesError (callback: Function): Boolean {
        val playServiceStatus = getPlayServicesStatus()
        if (playServiceStatus == 1007) {
            val resultTable = LuaTable()
            resultTable.setTable("statusCode", playServiceStatus)
            CommonUtil.executeCallback(resultTable, callback)
            return true
        }

        if (playServiceStatus != ConnectionResult.SUCCESS) {
            val resultTable = LuaTable()
            resultTable.setTable("statusCode", 1008)
            resultTable.setTable("GMSErrorCode", playServiceStatus)
            CommonUtil.executeCallback(resultTable, callback)
            return true
        }

        // Reached only when Play services reported SUCCESS, so a device with working Play services
        // but no Play Core library gets 5032.
        if (!isPlayCoreAvailable()) {
            val resultTable = LuaTable()
            resultTable.setTable("statusCode", 5032)
            CommonUtil.executeCallback(resultTable, callback)
            return true
        }

        return false
    }
}
