package com.solvavo.js.api;

/**
 * A Java object that scripts hold; aOY is its handle in the engine.
 */
public class KonyJSObject {
    public long aOY;
}
