/*
 * Handles the activity result of a hint request and reports it to script code. It first drops the
 * listener registration for the request code and steps the shared request counter back if this was
 * the newest request. It then turns a returned Credential into a LuaTable of name, id and picture
 * fields. Finally it passes that table with a status code to the callback HintRequestManager holds
 * for this requester.
 */
package app.biometric

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.credentials.Credential
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.ActivityResultListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable

internal class HintResultListener(private val requester: HintRequestManager) : ActivityResultListener {

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        // Set only when the result is OK and an intent came back; otherwise it stays unassigned
        // and is never read.
        var cred: Credential?
        if (KonyMain.getActivityContext() != null) {
            // Registers null under this request code in place of this listener; skipped when there
            // is no activity context.
            KonyMain.getActivityContext().registerActivityResultListener(requestCode, null)
        }

        synchronized(HintRequestManager) {
            // Steps the shared request code back by one when the newest request's result arrives,
            // so a code that is still pending is not handed out again.
            if (requestCode == KonyMain.baseRequestCode + HintRequestManager.getRequestCode())
                HintRequestManager.setRequestCode(HintRequestManager.getRequestCode() - 1)
        }

        // Stays null for cancelled results or a missing intent, so the callback then gets a null
        // selectedHint.
        var credential: Any? = null
        if (resultCode == Activity.RESULT_OK && intent != null) {
            cred = intent.getParcelableExtra(Credential.EXTRA_KEY)

            val result = LuaTable()
            // Each field uses a safe call, so an intent without the credential extra yields a
            // table of null entries instead of throwing.
            result.setTable("id", cred?.id)
            result.setTable("userFullName", cred?.name)
            result.setTable("userFirstName", cred?.givenName)
            result.setTable("userLastName", cred?.familyName)
            result.setTable("profilePictureURI", cred?.profilePictureUri)
            credential = result
        }

        val value = LuaTable()
        value.setTable(
            "statusCode",
            HintRequestManager.getHintCodes().get(resultCode) ?: resultCode
        )
        value.setTable("selectedHint", credential)

        KonyApplication.getInstance().log(
            1,
            "HintManager",
            "Hint retrieval resultCode : " + HintRequestManager.getHintCodes()[resultCode]
        )

        // The cast needs a Function registered for this requester; a missing or non-function
        // callback throws here.
        CommonUtil.executeCallback(
            value,
            HintRequestManager.getCallback(requester) as Function
        )
    }
}
