/*
 * A Runnable subtype that adds no methods of its own.
 */
package com.solvavo.api.worker;

public interface WorkerRunnable extends Runnable {
}
