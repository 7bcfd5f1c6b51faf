/*
 * Checks end to end under Robolectric that a script call made through the engine stub reaches the
 * NFC library behind KonyMain. The library's callback must get an error table, because the test
 * device has no NFC, and must run on the VM messenger's handler thread.
 */
package com.solvavo.android

import com.solvavo.vm.LuaTable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KonyMainTest {
    @Test
    fun scriptCallReachesAttachedLibraryAndItsCallbackGetsTheResult() {
        val main = ScriptHost.start()
        assertEquals(main, KonyMain.getActContext())
        val callback = ScriptHost.Recorder()
        // this device has no NFC hardware
        val returned = ScriptHost.engine.call("voltmx.nfc.scanTag", LuaTable(), callback, callback)
        assertEquals(1, returned.size)
        assertEquals(10, (callback.arg() as LuaTable).getTable("errorCode"))
        assertEquals(KonyMain.getVmMessenger().handlerThread, callback.threads[0])
    }
}
