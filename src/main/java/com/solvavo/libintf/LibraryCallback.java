/*
 * An empty interface that declares no methods.
 */
package com.solvavo.libintf;

public interface LibraryCallback {
}
