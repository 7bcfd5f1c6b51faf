/*
 * Runnable that calls a script Function with arguments taken from a LuaTable, on whichever thread
 * runs it.
 */
package com.solvavo.vmintf;

import android.util.Log;

import com.solvavo.android.KonyApplication;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

final class FunctionCallTask implements Runnable {
    private Object argument;
    private Function function;

    FunctionCallTask(Object argument, Function function) {
        this.argument = argument;
        this.function = function;
    }

    @Override
    public final void run() {
        try {
            // Only a LuaTable argument is unpacked into positional arguments; anything else passes
            // null. Exceptions are logged at level 2 with their stack trace and are not rethrown.
            this.function.execute(this.argument != null && (this.argument instanceof LuaTable) ? ((LuaTable) this.argument).list.toArray() : null);
        } catch (Exception ex) {
            KonyApplication.getInstance().log(2, "KonyVMFunctionExecutor", Log.getStackTraceString(ex));
        }
    }
}
