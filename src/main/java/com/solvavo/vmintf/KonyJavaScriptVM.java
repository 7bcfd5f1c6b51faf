/*
 * The constructor starts a HandlerThread, binds the shared VmMessenger to it and posts either the
 * debugger start or plain initialisation, so engine work runs on that one thread in post order.
 * Libraries are found by namespace and method name and script classes by name. Each made object
 * leads back through its Java class to the library that made it. createJSObject and getInstance
 * are static and use the most recently constructed VM.
 */
package com.solvavo.vmintf;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.RawBytes;
import com.solvavo.js.debug.JSDebugAgent;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.KonyJSException;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.VmMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The script VM: its thread runs what reaches its VmMessenger, among them the script functions
 * sent as messages with what 1. It keeps the attached libraries and script classes; the engine
 * itself is JSEngine.
 */
public final class KonyJavaScriptVM {
    public static final String TAG = "KonyJavaScriptVM";
    /**
     * Volatile so other threads see the VM assigned in the constructor; each new construction
     * replaces it.
     */
    private static volatile KonyJavaScriptVM instance;

    public interface CompileCallback {
        void onFileCompiled(String statusMsg, int statusCode, KonyJSException expObj);
    }

    public interface ErrorReporter {
        void reportError(int errorCode, String errorMsg, KonyJSException expObj);
    }

    /**
     * By default an error is written to the log at level 2, error.
     */
    ErrorReporter errorReporter = (errorCode, errorMsg, expObj) ->
            KonyApplication.getInstance().log(2, TAG, "Error " + errorCode + ": " + errorMsg);
    JSDebugAgent debugAgent;
    public final JSEngine engine = new JSEngine(this);
    private final HandlerThread thread = new HandlerThread("KonyJSVM");
    private final VmMessenger messenger;
    /**
     * Maps each namespace to its libraries in attach order; several libraries may share one
     * namespace.
     */
    private final Map<String, List<JSLibrary>> libraries = new ConcurrentHashMap<>();
    private final Map<String, JSLibrary> classes = new ConcurrentHashMap<>();
    /**
     * Filled by createJSObject and keyed by each made object's Java class, so all objects of one
     * class map to the last library that made one.
     */
    private final Map<Class<?>, JSLibrary> objectClasses = new ConcurrentHashMap<>();
    /**
     * Starts at 0 and is incremented before use, so the first handle is 1.
     */
    private long lastHandle;

    /**
     * Starts the VM thread behind messenger; a debug port above 0 starts the debugger agent.
     */
    public KonyJavaScriptVM(VmMessenger messenger, int debugPort) {
        this.messenger = messenger;
        // The thread must be started before getLooper, which waits until its looper exists.
        thread.start();
        messenger.setHandler(new Handler(thread.getLooper(), this::handleMessage));
        // Set before the first post, so the task queued next can already reach this VM through
        // getInstance.
        instance = this;
        // Exactly one task is queued; a port of 0 or below means plain initialisation.
        messenger.post(debugPort > 0 ? new DebugAgentStarter(this, debugPort) : new VmInitRunner(this));
    }

    public static KonyJavaScriptVM getInstance() {
        return instance;
    }

    /**
     * Runs the Function in obj with the data's key0 to keyN as its arguments.
     */
    private boolean handleMessage(Message msg) {
        // Runnables posted through the handler run as message callbacks and never reach here;
        // other what values fall through to the Handler's empty handleMessage.
        if (msg.what != 1) {
            return false;
        }
        Bundle data = msg.getData();
        List<Object> args = new ArrayList<>();
        // Keys are read from key0 upward and stop at the first gap, so with key0, key1 and key3
        // the function gets two arguments.
        for (int i = 0; data.containsKey("key" + i); i++) {
            args.add(data.get("key" + i));
        }
        // An exception from the script function is logged, and the message still counts as
        // handled.
        try {
            ((Function) msg.obj).execute(args.toArray());
        } catch (Exception ex) {
            KonyApplication.getInstance().log(2, TAG, Log.getStackTraceString(ex));
        }
        return true;
    }

    public void attachLibrary(JSLibrary library) {
        // computeIfAbsent creates each namespace's list once; attaching the same library twice
        // lists it twice.
        libraries.computeIfAbsent(library.getNameSpace(), k -> new CopyOnWriteArrayList<>()).add(library);
    }

    /**
     * Makes library the maker of the script class className.
     */
    public void attachClass(String className, JSLibrary library) {
        classes.put(className, library);
    }

    /**
     * The library of nameSpace that has method, or null.
     */
    JSLibrary getLibrary(String nameSpace, String method) {
        // The first match in attach order wins: a library attached first with null getMethods
        // answers every method of its namespace. An unknown namespace gives null.
        for (JSLibrary library : libraries.getOrDefault(nameSpace, new ArrayList<>())) {
            String[] methods = library.getMethods();
            if (methods == null || Arrays.asList(methods).contains(method)) {
                return library;
            }
        }
        return null;
    }

    JSLibrary getClassLibrary(Object jsObject) {
        return objectClasses.get(jsObject.getClass());
    }

    /**
     * Makes an object of a script class: voltmx.types.RawBytes from its bytes, or an object of an
     * attached class through its library.
     */
    public static Object createJSObject(String name, Object[] args) {
        // RawBytes is made directly and needs a byte array in args[0].
        if ("voltmx.types.RawBytes".equals(name)) {
            return new RawBytes((byte[]) args[0]);
        }
        // Uses the static instance, so a VM must have been constructed first.
        KonyJavaScriptVM vm = instance;
        JSLibrary library = vm.classes.get(name);
        if (library == null) {
            // A class name that was never attached fails with code 0.
            throw new LuaError(0, TAG, "Unknown class " + name);
        }
        long handle;
        // Locking the VM keeps concurrent creations from getting the same handle.
        synchronized (vm) {
            handle = ++vm.lastHandle;
        }
        Object object = library.createInstance(args, handle);
        vm.objectClasses.put(object.getClass(), library);
        return object;
    }

    /**
     * Has the engine compile a script file on the VM thread. A failure of the startup script is a
     * compilation error; the other files report their own.
     */
    public void compileFile(String path, boolean startupScript) {
        // Posted, so compilation runs on the VM thread after everything queued before it, such as
        // initialisation.
        messenger.post(() -> engine.compileFile(path,
                startupScript ? new CompileErrorHandler(this) : new FileCompiledListener(this)));
    }

    void setDebugAgent(int port, JSDebugAgent agent) {
        engine.setDebugAgent(port, agent);
    }

    void v8GC() {
        engine.gc();
    }

    void notifyV8GC() {
        engine.notifyGC();
    }

    public void onLowMemory() {
        // Both memory calls only queue work on the VM thread and return at once on the caller's
        // thread.
        messenger.post(new V8GcTask(this));
    }

    public void onTrimMemory() {
        messenger.post(new V8NotifyGcTask(this));
    }
}
