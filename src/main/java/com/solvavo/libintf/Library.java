/*
 * An empty marker interface that JSLibrary implements.
 */
package com.solvavo.libintf;

public interface Library {
}
