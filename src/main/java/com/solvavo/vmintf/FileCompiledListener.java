/*
 * Logs every compile result at level 0 with its message, code and exception. Only when an
 * exception object is present is the result forwarded to the VM's error reporter, with the status
 * code used as the error code.
 */
package com.solvavo.vmintf;

import com.solvavo.android.KonyApplication;
import com.solvavo.vm.KonyJSException;

final class FileCompiledListener implements KonyJavaScriptVM.CompileCallback {
    private KonyJavaScriptVM vm;

    FileCompiledListener(KonyJavaScriptVM vm) {
        this.vm = vm;
    }

    @Override
    public final void onFileCompiled(String statusMsg, int statusCode, KonyJSException expObj) {
        KonyApplication.getInstance().log(0, KonyJavaScriptVM.TAG, "onFileCompiled : statusMsg=[" + statusMsg + "] statusCode=[" + statusCode + "] expObj=[" + expObj + ']');
        if (expObj != null) {
            this.vm.errorReporter.reportError(statusCode, statusMsg, expObj);
        }
    }
}
