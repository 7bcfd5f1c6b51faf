/*
 * Stores the array without copying it, so later changes to it show through byteArray.
 */
package com.solvavo.api.io;

/**
 * The script type voltmx.types.RawBytes: a byte array that scripts pass around.
 */
public class RawBytes {
    public final byte[] byteArray;

    public RawBytes(byte[] byteArray) {
        this.byteArray = byteArray;
    }
}
