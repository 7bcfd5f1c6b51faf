/*
 * Keeps the Application in a static field from onCreate onward, so getInstance and getAppContext
 * work only after Android has created the application. KonyMain stores the script VM in vm, and
 * memory callbacks reach the VM only after that.
 */
package com.solvavo.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.solvavo.vmintf.KonyJavaScriptVM;

/**
 * The application: it gives the app context and the log, and hands Android's memory warnings to
 * the script VM.
 */
public class KonyApplication extends Application {
    /**
     * Indexed by log's level, so a level outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] PRIORITIES = {Log.DEBUG, Log.INFO, Log.ERROR, Log.WARN};
    private static KonyApplication instance;
    /**
     * The script VM, which lives as long as the process; KonyMain starts it.
     */
    KonyJavaScriptVM vm;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static KonyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Levels: 0 debug, 1 info, 2 error, 3 warning.
     */
    public void log(int level, String tag, String msg) {
        // String.valueOf turns a null message into the text null.
        Log.println(PRIORITIES[level], tag, String.valueOf(msg));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (vm != null) {
            vm.onLowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Every trim level is forwarded the same way; the level itself is not passed on.
        if (vm != null) {
            vm.onTrimMemory();
        }
    }
}
