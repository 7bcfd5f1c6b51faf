/*
 * Every method is an empty default, so a subclass overrides only what it needs. KonyMain delivers
 * create, resume, pause, new intents and every activity result, but no destroy.
 */
package com.solvavo.ffi;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives KonyMain's lifecycle once registered through KonyMain.addActivityLifeCycleListener.
 */
public abstract class KonyActivityLifeCycleListener {
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
