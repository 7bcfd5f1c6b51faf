/*
 * When run, calls notifyV8GC on the VM and nothing else.
 */
package com.solvavo.vmintf;

final class V8NotifyGcTask implements Runnable {
    private KonyJavaScriptVM vm;

    V8NotifyGcTask(KonyJavaScriptVM vm) {
        this.vm = vm;
    }

    @Override
    public final void run() {
        this.vm.notifyV8GC();
    }
}
