/*
 * When run, calls the VM's notifyV8GC and does no other work.
 */
package com.solvavo.vmintf;

final class V8NotifyGcSecondaryTask implements Runnable {
    private KonyJavaScriptVM vm;

    V8NotifyGcSecondaryTask(KonyJavaScriptVM vm) {
        this.vm = vm;
    }

    @Override
    public final void run() {
        this.vm.notifyV8GC();
    }
}
