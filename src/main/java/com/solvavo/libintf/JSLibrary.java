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
     * Makes an instance of the library's script class; globals is the new object's handle.
     */
    public Object createInstance(Object[] params, long globals) {
        return null;
    }
}
