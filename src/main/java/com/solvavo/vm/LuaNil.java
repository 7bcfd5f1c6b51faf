/*
 * A single instance behind a private constructor, so an absent key is tested by comparing with
 * nil.
 */
package com.solvavo.vm;

import java.io.Serializable;

/**
 * The script's nil, as LuaTable.getTable answers for an absent key.
 */
public final class LuaNil implements Serializable {
    public static final LuaNil nil = new LuaNil();

    private LuaNil() {
    }
}
