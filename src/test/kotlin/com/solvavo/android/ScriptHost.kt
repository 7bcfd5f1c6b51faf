/*
 * Gives tests one way to start KonyMain, reach the engine stub and wait for work that other
 * threads hand back. Recorder plays a script function: the engine or a library calls execute,
 * often on the VM thread, and the test reads the recorded arguments through call or arg. Both of
 * those poll with waitUntil while draining the main looper.
 */
package com.solvavo.android

import android.os.Looper
import com.solvavo.vm.Function
import com.solvavo.vmintf.KonyJavaScriptVM
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Test helper: starts KonyMain as Android does and plays the script's side. */
object ScriptHost {
    fun start(): KonyMain = Robolectric.buildActivity(KonyMain::class.java).setup().get()

    val engine get() = KonyJavaScriptVM.getInstance().engine

    /** A script function that records each call's arguments. */
    class Recorder : Function {
        /**
         * Copy-on-write lists, because execute runs on the VM thread while the test thread reads
         * them.
         */
        val calls = CopyOnWriteArrayList<List<Any?>>()
        val threads = CopyOnWriteArrayList<Thread>()
        override fun execute(args: Array<Any?>?): Array<Any?>? {
            threads.add(Thread.currentThread())
            calls.add(args?.toList() ?: emptyList())
            return null
        }

        /** The arguments of call n, waiting for it while the main looper runs. */
        fun call(n: Int = 0): List<Any?> {
            waitUntil { calls.size > n }
            return calls[n]
        }

        /** The first argument of call n. */
        fun arg(n: Int = 0): Any? = call(n).getOrNull(0)
    }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            // Draining the main looper lets work that ends on the main thread finish while the
            // test thread, itself the main thread, waits; a false condition fails only after about
            // five seconds of such passes.
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(5)
        }
    }
}
