/*
 * When run, calls setDebugAgent on the VM with port 0 and a null agent.
 */
package com.solvavo.vmintf;

final class VmInitRunner implements Runnable {
    private KonyJavaScriptVM vm;

    VmInitRunner(KonyJavaScriptVM vm) {
        this.vm = vm;
    }

    @Override
    public final void run() {
        this.vm.setDebugAgent(0, null);
    }
}
