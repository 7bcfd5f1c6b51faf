/*
 * Runnable that calls a script Function with arguments taken from a LuaTable, on whichever thread
 * runs it.
 */
package com.solvavo.vmintf;

import android.util.Log;

import com.solvavo.android.KonyApplication;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

final class FunctionCallAsyncTask implements Runnable {
    private Object argument;
    private Function function;

    FunctionCallAsyncTask(Object argument, Function function) {
        this.argument = argument;
        this.function = function;
    }

    @Override
    public final void run() {
        try {
            // Only a LuaTable argument is unpacked, with its list elements becoming the positional
            // arguments; a null or any other value runs the function with null arguments.
            this.function.execute(this.argument != null && (this.argument instanceof LuaTable) ? ((LuaTable) this.argument).list.toArray() : null);
        } catch (Exception ex) {
            KonyApplication.getInstance().log(2, "KonyVMFunctionExecutor", Log.getStackTraceString(ex));
        }
    }
}
