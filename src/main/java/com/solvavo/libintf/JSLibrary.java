/*
 * KonyJavaScriptVM.getLibrary asks getMethods which names a library answers. The default null
 * makes a library answer every method of its namespace, ahead of libraries attached after it.
 */
package com.solvavo.libintf;

/**
 * A library that scripts call by namespace: the engine calls execute with the method's name and
 * the script's arguments.
 */
public abstract class JSLibrary implements Library {
    public abstract Object[] execute(String methodName, Object[] params);

    public abstract String getNameSpace();

    public String[] getMethods() {
        return null;
    }

    /**
     * Makes an instance of the library's script class; handle is the engine's handle for the new
     * object.
     */
    public Object createInstance(Object[] params, long handle) {
        return null;
    }
}
