/*
 * Static helpers that pass results to script callbacks and read script values without coercion.
 */
package com.solvavo.api.util;

import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.VmFunctionExecutor;

public final class CommonUtil {
    private CommonUtil() {
    }

    /**
     * Runs callback on the VM thread with table as its one argument; a null callback does nothing.
     */
    public static void executeCallback(Object table, Function callback) {
        if (callback == null) {
            return;
        }
        // The table is wrapped as the single positional argument, so the script function receives
        // it first.
        LuaTable args = new LuaTable();
        args.add(table);
        VmFunctionExecutor.executeFunction(callback, args);
    }

    /**
     * A script value as a Boolean, or null when it is none.
     */
    public static Boolean toBoolean(Object value) {
        // No coercion: the string "true" and the number 1 both give null.
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * A script value as a Double (type 1) or a String (type 2), or null when it is not one.
     */
    public static Object convert(Object value, int type) {
        // Any Number widens, so an Integer 3 becomes 3.0; a Number asked for as type 2, or any
        // other type, gives null.
        if (type == 1 && value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (type == 2 && value instanceof String) {
            return value;
        }
        return null;
    }
}
