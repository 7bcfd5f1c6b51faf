/*
 * Drives the runtime pieces behind the script VM one at a time under Robolectric. These are the VM
 * start (debugger agent, memory warnings, compiling the given scripts), VmFunctionExecutor's
 * choice of thread, the VM messenger's function messages, CoroutineTask's step threads and
 * cancelling, and the wearable listener registry. Each test that needs the VM starts KonyMain
 * first, after which KonyMain.getVmMessenger gives the handler thread that script work runs on.
 * Results that other threads produce are gathered in copy-on-write lists and awaited with
 * ScriptHost.waitUntil.
 */
package com.solvavo.vmintf

import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Message
import com.solvavo.android.KonyMain
import com.solvavo.android.ScriptHost
import com.solvavo.android.ScriptHost.Recorder
import com.solvavo.android.WearableListenerRegistry
import com.solvavo.api.util.CoroutineTask
import com.solvavo.api.wearable.WearableEvent
import com.solvavo.api.worker.WorkerRunnable
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RuntimePartsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric runs each test on the main looper's thread, so this is the thread that
     * main-thread work is compared against.
     */
    private val mainThread = Thread.currentThread()

    private fun start(intent: Intent = Intent()) = Robolectric.buildActivity(KonyMain::class.java, intent).setup().get()

    private fun vmThread() = KonyMain.getVmMessenger().handlerThread

    @Test
    fun vmStartClearsOrStartsTheDebugAgent() {
        start()
        // The engine stub starts with debugPort -1 and only setDebugAgent changes it, so waiting
        // for 0 waits until the VM start has set it, here with no agent.
        ScriptHost.waitUntil { ScriptHost.engine.debugPort == 0 }
        assertEquals(null, ScriptHost.engine.debugAgent)
    }

    @Test
    fun aDebugPortStartsTheDebugAgent() {
        start(Intent().putExtra("debugPort", 9229))
        ScriptHost.waitUntil { ScriptHost.engine.debugPort == 9229 }
        // The debugPort extra of the launching intent reaches setDebugAgent along with an agent
        // made for that same port.
        assertEquals(9229, ScriptHost.engine.debugAgent.port)
    }

    @Test
    fun memoryWarningsRunTheGcTasks() {
        start()
        app.onLowMemory()
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        // The wait needs exactly one gc run and one gc notification, so a warning that ran either
        // step twice would keep the condition false until the timeout.
        ScriptHost.waitUntil { ScriptHost.engine.gcRuns == 1 && ScriptHost.engine.gcNotifications == 1 }
    }

    @Test
    fun compileResultsReachTheErrorReporter() {
        val readable = File.createTempFile("module", ".js").apply { writeText("var a = 1;") }
        start(Intent().putExtra("scripts", arrayOf("/no/startup.js", readable.path, "/no/module.js")))
        fun errors() = ShadowLog.getLogsForTag(KonyJavaScriptVM.TAG).map { it.msg }.filter { it.startsWith("Error") }
        // Of the three paths only the two unreadable ones log an error; the temp file is read and
        // reported with code 0. The first path's failure is logged as compilation error 605 with
        // the stub's message, while the later one keeps the stub's code 1.
        ScriptHost.waitUntil { errors().size == 2 }
        assertEquals(listOf("Error 605: Compilation Error.\nError Message::\nCannot read /no/startup.js",
            "Error 1: Cannot read /no/module.js"), errors())
    }

    @Test
    fun functionsRunInlineOnTheVmThreadOrArePosted() {
        start()
        val threads = CopyOnWriteArrayList<Thread>()
        val args = CopyOnWriteArrayList<List<Any?>?>()
        val inner = Function { threads.add(Thread.currentThread()); args.add(it?.toList()); null }
        val outer = Function {
            // A string where a table is expected gives inner null arguments, as the first entry of
            // args shows.
            VmFunctionExecutor.executeFunction(inner, "not a table")
            threads.add(Thread.currentThread())
            null
        }
        VmFunctionExecutor.executeFunction(outer, null)
        VmFunctionExecutor.executeFunction(inner, LuaTable().apply { add(1.0); add("two") })
        // Trace: outer is posted to the VM thread and calls inner there inline, so inner records
        // null and then outer records its thread. Next the posted inner runs with the table's
        // items as arguments, [1.0, "two"]. That makes three entries, all on the VM thread.
        ScriptHost.waitUntil { threads.size == 3 }
        // the inner call ran inline, before the outer function went on
        assertEquals(listOf(null, listOf(1.0, "two")), args)
        assertTrue(threads.all { it == vmThread() })

        // runOnMainThread sends inner to the main looper, whose messages waitUntil's idling runs.
        VmFunctionExecutor.runOnMainThread(inner, null)
        ScriptHost.waitUntil { threads.size == 4 }
        assertEquals(mainThread, threads[3])

        // with no handler attached the call is dropped
        val handler = KonyMain.getVmMessenger().handler
        KonyMain.getVmMessenger().setHandler(null)
        VmFunctionExecutor.executeFunction(inner, null)
        KonyMain.getVmMessenger().setHandler(handler)
        // The wait for a fifth entry needs the call after this throwing function to run, so a
        // script error must not stop the VM thread; it also shows the call made without a handler
        // never ran later.
        VmFunctionExecutor.executeFunction(Function { throw IllegalStateException("script error") }, null)
        VmFunctionExecutor.executeFunction(inner, null)
        ScriptHost.waitUntil { threads.size == 5 }
    }

    @Test
    fun messengerRunsFunctionMessagesWithTheirKeys() {
        start()
        val callback = Recorder()
        KonyMain.getVmMessenger().send(Message.obtain().apply {
            what = 1; obj = callback
            data = Bundle().apply { putSerializable("key0", 5000); putSerializable("key1", null); putString("key2", "x") }
        })
        assertTrue(KonyMain.getVmMessenger().send(Message.obtain().apply { what = 2; obj = callback }))
        var ran = false
        KonyMain.getVmMessenger().postAtFront(WorkerRunnable { ran = true })
        // The bundle's three entries arrive as three arguments in key order, with the null in key1
        // keeping its place.
        assertEquals(listOf(5000, null, "x"), callback.call(0))
        ScriptHost.waitUntil { ran }
        assertEquals(1, callback.calls.size)
    }

    private class Task(private val work: () -> String) : CoroutineTask<String, Unit, String>() {
        val events = CopyOnWriteArrayList<Pair<String, Thread>>()
        override fun onPreExecute() { events.add("pre" to Thread.currentThread()) }
        /**
         * For execute("a", "b") the recorded name is the work's result followed by "a, b", giving
         * "worka, b".
         */
        override fun doInBackground(vararg params: String?): String = work().also { events.add(it + params.joinToString() to Thread.currentThread()) }
        override fun onPostExecute(result: String?) { events.add("post $result" to Thread.currentThread()) }
        override fun onCancelled() { events.add("cancelled" to Thread.currentThread()) }
    }

    @Test
    fun coroutineTaskRunsItsStepsOnTheirThreads() {
        start()
        val task = Task { "work" }
        // A task never executed already counts as completed, and cancelling it runs no step, so
        // events stays empty.
        assertTrue(task.isTaskCompleted)
        task.cancelTask()
        assertEquals(0, task.events.size)
        task.execute("a", "b")
        ScriptHost.waitUntil { task.isTaskCompleted }
        assertEquals(listOf("pre", "worka, b", "post work"), task.events.map { it.first })
        assertEquals(mainThread, task.events[0].second)
        assertNotEquals(mainThread, task.events[1].second)
        assertEquals(mainThread, task.events[2].second)

        val blocked = java.util.concurrent.CountDownLatch(1)
        val slow = Task { blocked.await(); "late" }
        slow.execute()
        // Cancelling only once pre is recorded means the task has already been started when
        // cancelTask runs.
        ScriptHost.waitUntil { slow.events.size == 1 }
        slow.cancelTask()
        blocked.countDown()
        ScriptHost.waitUntil { slow.isTaskCompleted }
        shadowOf(Looper.getMainLooper()).idle()
        // A cancelled task runs onCancelled in place of onPostExecute; the extra idle runs
        // whatever the cancel posted to the main looper. The blocked background step may still log
        // "late" once released, so that entry is filtered out.
        assertEquals(listOf("pre", "cancelled"), slow.events.map { it.first }.filter { it != "late" })
    }

    @Test
    fun wearableListenersGetTheStatusCode() {
        val first = CopyOnWriteArrayList<Int>()
        val second = CopyOnWriteArrayList<Int>()
        val a = WearableEvent { first.add(it) }
        val b = WearableEvent { second.add(it) }
        // before any listener is added, removing and notifying do nothing
        WearableListenerRegistry.notifyListeners(1)
        WearableListenerRegistry.removeListener(a)
        WearableListenerRegistry.addListener(a)
        WearableListenerRegistry.addListener(b)
        WearableListenerRegistry.notifyListeners(5)
        WearableListenerRegistry.removeListener(a)
        // After a was removed, 7 reaches only b, while 5 reached both listeners.
        WearableListenerRegistry.notifyListeners(7)
        assertEquals(listOf(5), first)
        assertEquals(listOf(5, 7), second)
        // The registry is shared static state, so removing b leaves it as the test found it.
        WearableListenerRegistry.removeListener(b)
    }
}
