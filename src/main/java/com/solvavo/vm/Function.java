/*
 * When run from a VM message, an exception from execute is logged, not rethrown.
 */
package com.solvavo.vm;

/**
 * A script function handed to the Java side; execute runs it with positional arguments.
 */
public interface Function {
    Object[] execute(Object[] args) throws Exception;
}
