/*
 * Exposes the voltmx.gms script namespace. execute matches the method name against a fixed set and
 * forwards checked arguments to SecurityProviderInstaller, HintRequestManager,
 * GooglePlayServiceManager or KonyAppUpdateManager. Each helper is created fresh for every call,
 * so this dispatcher holds no state between calls. Argument errors raise LuaError, mostly 100 for
 * missing arguments and 101 for a wrong type. Only methods that produce a value fill retvals; the
 * others, and any unknown name, return null after the entry and exit log lines.
 */
package app.biometric

import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.libintf.JSLibrary
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable
import java.security.Security

class GmsLibrary : JSLibrary() {
    override fun execute(methodName: String, params: Array<Any?>): Array<Any?>? {
        var retvals: Array<Any?>? = null

        // Interning lets the getSecurityProvidersList branch compare by reference with ===, which
        // works because string literals are interned too; the other branches compare contents.
        val internedName = methodName.intern()
        KonyApplication.getInstance().log(1, "JSGMSLib", " Enter kony.gms.$internedName")
        if (internedName == "installSecurityProvider") {
            // params itself is non-null here, so only its length needs checking.
            if (params.size < 1) {
                throw LuaError(100, "Error", "Invalid number of parameters for kony.gms." + internedName);
            }

            val localParam: Any? = params.get(0)
            if (localParam is LuaTable) {
                // Runs in this call and returns nothing to the script; the Async branch below
                // takes the same kind of table.
                SecurityProviderInstaller().installSecurityProvider(localParam)
            } else {
                throw LuaError(
                    101, "Error", "Invalid API KEY parameter for kony.gms." + internedName
                )
            }
        } else if (internedName == "installSecurityProviderAsync") {
            if (params.size < 1) {
                throw LuaError(100, "Error", "Invalid number of parameters for kony.gms." + internedName);
            }

            val localParam: Any? = params.get(0)
            if (localParam is LuaTable) {
                SecurityProviderInstaller().installSecurityProviderAsync(localParam)
            } else {
                throw LuaError(
                    101, "Error", "Invalid API KEY parameter for kony.gms." + internedName
                )
            }
        } else if (internedName === "getSecurityProvidersList") {

            // Providers come back in the JVM's preference order, and their names are added to the
            // table in that order.
            val providers = Security.getProviders()

            val providerNames = LuaTable()

            for (provider in providers) {
                providerNames.add(provider.name)
            }
            KonyApplication.getInstance().log(0, "JSGMSLib", "providers List ::" + providerNames.list)
            // The table is the only return value, and it is empty when no providers are
            // registered.
            retvals = arrayOf<Any?>(providerNames)
        } else if ((methodName == "requestHint")) {
            // The whole params array is passed on, so any arguments after the table reach
            // requestHint unchanged.
            if (params.size == 0 || params[0] !is LuaTable) {
                throw LuaError(100, "Error", "Invalid arguments for kony.gms." + internedName);
            }
            HintRequestManager().requestHint(params)
        } else if (methodName == "isBaseLibraryAvailable") {
            val result = GooglePlayServiceManager().isAvailable()
            retvals = arrayOf(result)
        } else if (methodName == "isGooglePlayServicesAvailable") {
            // The version is optional; with no arguments, null is passed on to checkAvailability.
            val ver = if (params.isNotEmpty()) CommonUtil.convert(
                params[0], 1
            ) else null
            retvals = arrayOf(GooglePlayServiceManager().checkAvailability(ver))
        } else if (methodName == "isUserResolvableError") {
            if (params.isEmpty()) throw LuaError(
                100, "Error", "Missing mandatory parameter for kony.gms.$internedName"
            )
            // Any value that convert does not return as a Double is rejected with 101. The number
            // is truncated by toInt(), so 2.9 becomes 2.
            val code = CommonUtil.convert(params[0], 1)
            if (code !is Double) throw LuaError(
                101,
                "Error",
                "Invalid type of parameter for kony.gms.$internedName"
            )
            retvals = arrayOf(GooglePlayServiceManager().isUserResolvable(code.toInt()))
        } else if (methodName == "showResolutionDialog") {
            if (params.size < 3) throw LuaError(
                100,
                "Error",
                "Invalid number of parameters for kony.gms.$internedName"
            )
            val code = CommonUtil.convert(params[0], 1)
            val calleeID = CommonUtil.convert(params[1], 1)
            val callback = params[2]
            // All three values must pass before anything is shown. The callback is the raw
            // argument and is not converted.
            if (code !is Double || calleeID !is Double || !(callback is Function)) throw LuaError(
                101,
                "Error",
                "Invalid type of parameters for kony.gms.$internedName"
            )
            GooglePlayServiceManager().showResolutionDialog(code.toInt(), calleeID.toInt(), callback)
        } else if (methodName == "makeGooglePlayServicesAvailable") {
            if (params.isEmpty()) throw LuaError(
                100,
                "Error",
                "Invalid number of parameters for kony.gms.$internedName"
            )
            val callback = params[0]
            if (!(callback is Function)) throw LuaError(
                101,
                "Error",
                "Invalid type of parameters for kony.gms.$internedName"
            )
            // Only the callback reaches the main-thread runnable, and nothing is returned to the
            // script.
            KonyMain.runOnMainThread(CallbackRunnable(callback))
        } else if (methodName == "showErrorNotification") {
            if (params.isEmpty()) throw LuaError(
                100, "Error", "Missing mandatory parameter statusCode for kony.gms.$internedName"
            )
            val statusCode = CommonUtil.convert(params[0], 1)
            if (statusCode !is Double) throw LuaError(
                101,
                "Error",
                "Invalid type of parameters for kony.gms.$internedName"
            )
            retvals = arrayOf(GooglePlayServiceManager().showErrorNotification(statusCode.toInt()))
        } else if (methodName == "getStatusString") {
            if (params.isEmpty()) throw LuaError(
                100, "Error", "Missing mandatory parameter statusCode for kony.gms.$internedName"
            )
            val statusCode = CommonUtil.convert(params[0], 1)
            if (statusCode !is Double) throw LuaError(
                101,
                "Error",
                "Invalid type of parameters for kony.gms.$internedName"
            )
            retvals = arrayOf(GooglePlayServiceManager().getStatusString(statusCode.toInt()))
        } else if (methodName == "showCustomErrorNotification") {
            // Six arguments in fixed order: status code, title, icon, slot, then the released and
            // touch strings.
            if (params.size < 6) throw LuaError(
                100,
                "Error",
                "Invalid number of parameters for kony.gms.$internedName"
            )
            val statusCode = CommonUtil.convert(params[0], 1)
            // The title is converted with 2 instead of 1 and must come back as a String. released
            // and touch are not converted and must already be Strings.
            val title = CommonUtil.convert(params[1], 2)
            val icon = CommonUtil.convert(params[2], 1)
            val slot = CommonUtil.convert(params[3], 1)
            val released = params[4]
            val touch = params[5]
            if (statusCode !is Double || title !is String || icon !is Double || slot !is Double || !(released is String) || !(touch is String)) throw LuaError(
                101,
                "Error",
                "Invalid type of parameters for kony.gms.$internedName"
            )
            retvals = arrayOf(
                GooglePlayServiceManager().showCustomErrorNotification(
                    statusCode.toInt(), title, icon.toInt(), slot.toInt(), released, touch
                )
            )
        } else if (methodName == "raiseGooglePlayErrorResolutionIntent") {
            if (params.size < 3) throw LuaError(
                100,
                "Error",
                "Invalid number of parameters for kony.gms.$internedName"
            )
            val code = CommonUtil.convert(params[0], 1)
            val callID = CommonUtil.convert(params[1], 1)
            val callback = params[2]
            // Same checks as showResolutionDialog. A failure of any one of them raises 101 before
            // anything is forwarded.
            if (code !is Double || callID !is Double || !(callback is Function)) throw LuaError(
                101,
                "Error",
                "Invalid type of parameters for kony.gms.$internedName"
            )
            // Returns nothing to the script directly; retvals stays null for this branch.
            GooglePlayServiceManager().raiseErrorResolutionIntent(code.toInt(), callID.toInt(), callback)
        } else if (methodName == "checkForAppUpdate") {
            // The app-update branches hand params over without checking them here.
            KonyAppUpdateManager().checkForAppUpdate(params)
        } else if (methodName == "requestForAppUpdate") {
            KonyAppUpdateManager().requestForAppUpdate(params)
        } else if (methodName == "completeAppUpdate") {
            KonyAppUpdateManager().completeAppUpdate(params)
        } else if (methodName == "registerAppUpdateListener") {
            KonyAppUpdateManager().registerAppUpdateListener(params)
        } else if (methodName == "unRegisterAppUpdateListener") {
            // Takes no arguments; params is ignored.
            KonyAppUpdateManager().unregisterAppUpdateListener()
        }

        KonyApplication.getInstance().log(1, "JSGMSLib", " EXIT kony.gms.$internedName")
        return retvals
    }

    /**
     * Script code reaches execute under this namespace, although the log lines name kony.gms.
     */
    override fun getNameSpace(): String {
        return "voltmx.gms"
    }
}
