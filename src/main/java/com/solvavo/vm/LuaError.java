package com.solvavo.vm;

/**
 * An error raised to the script, with its error code and name.
 */
public class LuaError extends RuntimeException {
    public final int code;
    public final String name;

    public LuaError(int code, String name, String msg) {
        super(msg);
        this.code = code;
        this.name = name;
    }

    public LuaError(String msg, int code) {
        this(code, "Error", msg);
    }
}
