/*
 * Turns compile callbacks with status code 1 into error 605 on the VM's error reporter.
 */
package com.solvavo.vmintf;

import com.solvavo.vm.KonyJSException;

final class CompileErrorHandler implements KonyJavaScriptVM.CompileCallback {
    private KonyJavaScriptVM vm;

    CompileErrorHandler(KonyJavaScriptVM vm) {
        this.vm = vm;
    }

    @Override
    public final void onFileCompiled(String statusMsg, int statusCode, KonyJSException expObj) {
        // Any other status code is ignored, and the exception object is never forwarded.
        if (statusCode == 1) {
            this.vm.errorReporter.reportError(605, "Compilation Error.\nError Message::\n" + statusMsg, null);
        }
    }
}
