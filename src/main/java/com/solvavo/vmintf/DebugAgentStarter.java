/*
 * Installs a debug agent on the VM when run, either reusing the existing one or creating a new one
 * on the given port.
 */
package com.solvavo.vmintf;

import com.solvavo.android.KonyMain;
import com.solvavo.js.debug.JSDebugAgent;

final class DebugAgentStarter implements Runnable {
    private KonyJavaScriptVM vm;
    private int debugPort;

    DebugAgentStarter(KonyJavaScriptVM vm, int debugPort) {
        this.vm = vm;
        this.debugPort = debugPort;
    }

    @Override
    public final void run() {
        // When reuse is enabled, the stored agent is passed with port 0 and no new agent is
        // created.
        if (KonyMain.reuseDebugAgent) {
            this.vm.setDebugAgent(0, this.vm.debugAgent);
            return;
        }
        this.vm.debugAgent = new JSDebugAgent(this.debugPort);
        this.vm.setDebugAgent(this.debugPort, this.vm.debugAgent);
    }
}
