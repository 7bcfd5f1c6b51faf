/*
 * Maps the update flow's Int result through KonyAppUpdateManager's install codes. It reports the
 * code to the callback kept by the UpdateInfoListener that began the flow; GmsLibraryTest sees
 * RESULT_OK as 5021 and RESULT_CANCELED as 5020.
 */
package app.biometric

import com.google.android.play.core.tasks.OnSuccessListener
import com.solvavo.api.util.CommonUtil
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable

/**
 * Reports the update flow's result code as its install result code to the request's callback.
 */
internal class StartUpdateSuccessListener(private val updateInfoListener: UpdateInfoListener) : OnSuccessListener<Int> {

    override fun onSuccess(resultCode: Int) {
        val resultTable = LuaTable()
        resultTable.setTable("statusCode", KonyAppUpdateManager.getInstallResultCodes()[resultCode])
        CommonUtil.executeCallback(resultTable, updateInfoListener.callback as Function)
    }
}
