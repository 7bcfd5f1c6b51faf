/*
 * Plain list and map with no synchronization. getTable reads only the keyed part, and size counts
 * only the array part.
 */
package com.solvavo.vm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A script table: its array part in list and its keyed part in map, where null values are kept.
 */
public class LuaTable implements Serializable {
    public final ArrayList<Object> list = new ArrayList<>();
    public final HashMap<Object, Object> map = new HashMap<>();

    public void setTable(Object key, Object value) {
        map.put(key, value);
    }

    /**
     * An absent key gives LuaNil.nil; a key set to null gives null.
     */
    public Object getTable(Object key) {
        return map.containsKey(key) ? map.get(key) : LuaNil.nil;
    }

    public void add(Object value) {
        list.add(value);
    }

    public int size() {
        return list.size();
    }

    @Override
    public String toString() {
        // A table with list [a] and key k set to 1 prints as LuaTable[a]{k=1}.
        return "LuaTable" + list + map;
    }
}
