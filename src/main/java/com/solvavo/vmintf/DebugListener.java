/*
 * Callbacks for disconnecting a debugger, switching debug mode and handling a closed debug
 * session.
 */
package com.solvavo.vmintf;

public interface DebugListener {
    void disconnectDebugger();

    void setDebugMode(int i);

    void onDebugClosed();
}
