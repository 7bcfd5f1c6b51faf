package com.solvavo.android

import com.solvavo.vm.LuaTable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KonyMainTest {
    @Test
    fun scriptCallReachesAttachedLibraryAndCallbackGetsResult() {
        val main = ScriptHost.start()
        assertEquals(main, KonyMain.getActContext())
        val result = ScriptHost.engine.call("voltmx.gms.getStatusString", 1.0)
        assertEquals("SERVICE_MISSING", result[0])
        val callback = ScriptHost.Recorder()
        ScriptHost.engine.call("voltmx.gms.isGooglePlayServicesAvailable")
        ScriptHost.engine.call("voltmx.gms.installSecurityProvider", LuaTable().apply { setTable("statusCallback", callback) })
        val table = callback.arg() as LuaTable
        assertEquals(1003, table.getTable("statusCode"))
    }
}
