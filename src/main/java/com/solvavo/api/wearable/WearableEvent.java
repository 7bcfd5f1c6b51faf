package com.solvavo.api.wearable;

import com.solvavo.api.wearable.listener.WearableListener;

/**
 * A script's wearable event handler, registered with WearableListenerRegistry.
 */
public interface WearableEvent extends WearableListener {
}
