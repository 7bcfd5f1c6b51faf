/*
 * A checked exception holding only a message; compile callbacks and error reporters receive it.
 */
package com.solvavo.vm;

/**
 * An exception raised by the script engine.
 */
public class KonyJSException extends Exception {
    public KonyJSException(String msg) {
        super(msg);
    }
}
