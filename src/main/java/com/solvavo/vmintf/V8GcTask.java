/*
 * When run, triggers the VM's V8 collection and then requests a Java collection.
 */
package com.solvavo.vmintf;

final class V8GcTask implements Runnable {
    private KonyJavaScriptVM vm;

    V8GcTask(KonyJavaScriptVM vm) {
        this.vm = vm;
    }

    @Override
    public final void run() {
        this.vm.v8GC();
        System.gc();
    }
}
