package com.solvavo.js.debug;

/**
 * Stand-in for the script engine's debugger agent, which is native (V8) and not rebuilt here: it
 * only keeps the port that it was made for.
 */
public class JSDebugAgent {
    public final int port;

    public JSDebugAgent(int port) {
        this.port = port;
    }
}
