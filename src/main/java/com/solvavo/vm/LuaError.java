/*
 * Unchecked; GmsLibraryTest reads code, which is 100 for a missing argument and 101 for a wrong
 * type.
 */
package com.solvavo.vm;

/**
 * An error raised to the script, with its error code; name is the error's kind, such as "Error".
 */
public class LuaError extends RuntimeException {
    public final int code;

    public LuaError(int code, String name, String msg) {
        super(msg);
        this.code = code;
    }

    public LuaError(String msg, int code) {
        this(code, "Error", msg);
    }
}
