/*
 * Runs script Functions either on the main thread or on the thread of the VM messenger's handler.
 */
package com.solvavo.vmintf;

import android.util.Log;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

public final class VmFunctionExecutor {
    public static void runOnMainThread(Function function, Object params) {
        KonyMain.runOnMainThread(new FunctionCallTask(params, function));
    }

    public static void executeFunction(Function function, Object params) {
        // On the handler's own thread the function runs synchronously. If the messenger has no
        // handler, getHandlerThread returns null, the comparison fails, post returns false and the
        // function is not run.
        if (Thread.currentThread() == KonyMain.getVmMessenger().getHandlerThread()) {
            try {
                function.execute(params != null && (params instanceof LuaTable) ? ((LuaTable) params).list.toArray() : null);
            } catch (Exception ex) {
                KonyApplication.getInstance().log(2, "KonyVMFunctionExecutor", Log.getStackTraceString(ex));
            }
            return;
        }
        KonyMain.getVmMessenger().post(new FunctionCallAsyncTask(params, function));
    }
}
