/*
 * Launches KonyMain through Robolectric, so the script VM and its libraries start as they do in
 * the app. It then makes calls into the voltmx.gms, voltmx.localAuthentication and voltmx.nfc
 * namespaces through the engine and prints each answer. It ends by waiting on how many times the
 * shared printer callback has run.
 */
package example

import com.solvavo.android.KonyMain
import com.solvavo.android.ScriptHost
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable
import com.solvavo.vmintf.KonyJavaScriptVM
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does (KonyMain under Robolectric) and plays a short script through the
 * engine stand-in, printing what its calls return and what its callbacks receive.
 */
@RunWith(RobolectricTestRunner::class)
class ScriptExample {
    @Test
    fun run() {
        val main = Robolectric.buildActivity(KonyMain::class.java).setup().get()
        println("started ${main.javaClass.name}")
        val engine = KonyJavaScriptVM.getInstance().engine
        var received = 0
        // Passed to installSecurityProvider, checkForAppUpdate and, twice, to scanTag; every run
        // increments received.
        val printer = Function { args ->
            println("  callback received ${args?.toList()}")
            received++
            null
        }
        // Prints the call first, and prints an answer only when the engine returns a non-null
        // array.
        fun script(call: String, vararg args: Any?) {
            println("script: $call(${args.joinToString()})")
            engine.call(call, *args)?.let { println("  returned ${it.toList()}") }
        }
        script("voltmx.gms.isGooglePlayServicesAvailable")
        script("voltmx.gms.getStatusString", 9.0)
        script("voltmx.localAuthentication.getStatusForAuthenticationMode", 1.0)
        script("voltmx.localAuthentication.checkFeatureAvailability", LuaTable().apply { add("fingerprint"); add("face") })
        script("voltmx.gms.installSecurityProvider", LuaTable().apply { setTable("statusCallback", printer) })
        script("voltmx.gms.checkForAppUpdate", LuaTable().apply { setTable("statusCallback", printer) })
        script("voltmx.nfc.scanTag", LuaTable(), printer, printer)
        // The expected count is three printer runs across the calls above.
        ScriptHost.waitUntil { received == 3 }
    }
}
