/*
 * When run, triggers the VM's V8 collection and then requests a Java garbage collection.
 */
package com.solvavo.vmintf;

final class V8GcSecondaryTask implements Runnable {
    private KonyJavaScriptVM vm;

    V8GcSecondaryTask(KonyJavaScriptVM vm) {
        this.vm = vm;
    }

    @Override
    public final void run() {
        this.vm.v8GC();
        System.gc();
    }
}
