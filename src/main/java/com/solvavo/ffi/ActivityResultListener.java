/*
 * KonyMain keeps one listener per request code, so a later registration replaces the earlier one.
 */
package com.solvavo.ffi;

import android.content.Intent;

/**
 * Receives the activity result of the request code it is registered for.
 */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
