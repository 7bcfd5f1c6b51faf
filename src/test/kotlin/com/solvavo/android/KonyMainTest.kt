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
        assertEquals("SERVICE_MISSING", ScriptHost.engine.call("voltmx.gms.getStatusString", 1.0)[0])
        val callback = ScriptHost.Recorder()
        ScriptHost.engine.call("voltmx.gms.installSecurityProvider", LuaTable().apply { setTable("statusCallback", callback) })
        assertEquals(1004, (callback.arg() as LuaTable).getTable("statusCode"))
        assertEquals(KonyMain.getVmMessenger().handlerThread, callback.threads[0])
    }
}
