/*
 * The handle is a public mutable field that starts at 0 until assigned.
 */
package com.solvavo.js.api;

/**
 * A Java object that scripts hold, with its handle in the engine.
 */
public class KonyJSObject {
    public long handle;
}
