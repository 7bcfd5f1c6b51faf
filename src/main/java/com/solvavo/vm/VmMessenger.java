/*
 * Wraps a replaceable Android Handler and forwards posts and messages to it. Every send or post
 * method returns false when no handler is set, instead of throwing.
 */
package com.solvavo.vm;

import android.os.Handler;
import android.os.Message;

import com.solvavo.api.worker.WorkerRunnable;

public final class VmMessenger {
    Handler handler;

    public VmMessenger(Handler h) {
        this.handler = h;
    }

    public final void setHandler(Handler h) {
        this.handler = h;
    }

    public final boolean hasHandler() {
        return this.handler != null;
    }

    public final Handler getHandler() {
        return this.handler;
    }

    public final Thread getHandlerThread() {
        // Reading the field once into a local means that a concurrent setHandler(null) cannot null
        // it between the check and the use.
        Handler handler = this.handler;
        if (handler == null) {
            return null;
        }
        return handler.getLooper().getThread();
    }

    public final boolean post(Runnable r) {
        Handler handler = this.handler;
        // Returns false either when no handler is set or when Handler.post refuses the task, as it
        // does once its looper is quitting.
        return handler != null && handler.post(r);
    }

    public final boolean sendAtFront(Message msg) {
        Handler handler = this.handler;
        return handler != null && handler.sendMessageAtFrontOfQueue(msg);
    }

    public final boolean send(Message msg) {
        Handler handler = this.handler;
        return handler != null && handler.sendMessage(msg);
    }

    public final boolean postAtFront(WorkerRunnable task) {
        Handler handler = this.handler;
        return handler != null && handler.postAtFrontOfQueue(task);
    }
}
