/*
 * call splits the name at its last dot, so voltmx.nfc.scanTag asks for library voltmx.nfc and
 * method scanTag. onVmThread runs the work inline on the VM handler thread; from any other thread
 * it posts the work there, blocks until it ends and rethrows the cause unwrapped.
 */
package com.solvavo.vmintf;

import com.solvavo.android.KonyMain;
import com.solvavo.js.debug.JSDebugAgent;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.KonyJSException;
import com.solvavo.vm.LuaError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the script engine (V8, native, not rebuilt here). It runs a script's call
 * voltmx.namespace.method(args), or a method of a script object, by calling the attached library's
 * execute on the VM thread; it reads the script files it is asked to compile, without running them;
 * and it keeps its engine-only state (GC runs, the debugger agent; port -1 until one is set) in
 * plain fields.
 */
public final class JSEngine {
    private final KonyJavaScriptVM vm;
    public int gcRuns;
    public int gcNotifications;
    public int debugPort = -1;
    public JSDebugAgent debugAgent;

    JSEngine(KonyJavaScriptVM vm) {
        this.vm = vm;
    }

    /**
     * Runs the script call name(args), name being namespace.method.
     */
    public Object[] call(String name, Object... args) throws Exception {
        int dot = name.lastIndexOf('.');
        String method = name.substring(dot + 1);
        JSLibrary library = vm.getLibrary(name.substring(0, dot), method);
        if (library == null) {
            throw new LuaError(0, KonyJavaScriptVM.TAG, name + " is not a function");
        }
        return onVmThread(() -> library.execute(method, args));
    }

    /**
     * Runs the script call jsObject.method(args): the library gets the object before the arguments.
     */
    public Object[] invoke(Object jsObject, String method, Object... args) throws Exception {
        JSLibrary library = vm.getClassLibrary(jsObject);
        Object[] params = new Object[args.length + 1];
        params[0] = jsObject;
        System.arraycopy(args, 0, params, 1, args.length);
        return onVmThread(() -> library.execute(method, params));
    }

    private Object[] onVmThread(Callable<Object[]> work) throws Exception {
        if (Thread.currentThread() == KonyMain.getVmMessenger().getHandlerThread()) {
            return work.call();
        }
        FutureTask<Object[]> task = new FutureTask<>(work);
        KonyMain.getVmMessenger().post(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }

    /**
     * Reports 0 for a file it can read and 1, with an exception, for one it cannot.
     */
    void compileFile(String path, KonyJavaScriptVM.CompileCallback callback) {
        try {
            byte[] source = Files.readAllBytes(Paths.get(path));
            callback.onFileCompiled(path + ": " + source.length + " bytes", 0, null);
        } catch (IOException | InvalidPathException e) {
            String msg = "Cannot read " + path;
            callback.onFileCompiled(msg, 1, new KonyJSException(msg));
        }
    }

    void setDebugAgent(int port, JSDebugAgent agent) {
        debugPort = port;
        debugAgent = agent;
    }

    void gc() {
        gcRuns++;
    }

    void notifyGC() {
        gcNotifications++;
    }
}
