/*
 * A listener with a single method that receives an integer status code.
 */
package com.solvavo.api.wearable.listener;

public interface WearableListener {
    void onStatusChanged(int statusCode);
}
