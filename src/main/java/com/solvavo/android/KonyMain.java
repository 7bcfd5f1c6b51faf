/*
 * Each KonyMain instance makes itself current on create and resume. It creates the process-wide
 * script VM only when the application has none, attaching the local-authentication, NFC and Play
 * services libraries and queuing the scripts named in the launch intent. Lifecycle listeners are
 * static and shared by every instance, while request-code listeners belong to one instance. The
 * static handler and VmMessenger outlive activities: runOnMainThread posts to the main looper, and
 * the messenger is given to the VM, which ties it to the VM thread.
 */
package com.solvavo.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import app.biometric.GmsLibrary;
import app.biometric.NfcScanner;

import com.solvavo.ffi.ActivityResultListener;
import com.solvavo.ffi.KonyActivityLifeCycleListener;
import com.solvavo.js.api.LocalAuthenticationLib;
import com.solvavo.js.api.NfcLib;
import com.solvavo.js.api.NfcTagLib;
import com.solvavo.vm.VmMessenger;
import com.solvavo.vmintf.KonyJavaScriptVM;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's activity and start. Its onCreate starts the script VM and attaches the libraries; its
 * lifecycle reaches every registered KonyActivityLifeCycleListener, and each activity result also
 * the listener registered for its request code.
 */
public class KonyMain extends FragmentActivity {
    /**
     * The base that libraries add their own request codes to.
     */
    public static int baseRequestCode = 1000;
    public static boolean reuseDebugAgent = false;

    private static KonyMain current;
    /**
     * Created with no handler; KonyJavaScriptVM's constructor later gives it the VM thread's
     * handler through setHandler.
     */
    private static final VmMessenger vmMessenger = new VmMessenger(null);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener added during a dispatch does not disturb the loop already
     * running. The list is static and shared by every KonyMain.
     */
    private static final List<KonyActivityLifeCycleListener> lifeCycleListeners = new CopyOnWriteArrayList<>();
    /**
     * Per instance, so a KonyMain that Android recreates starts with no request-code listeners.
     */
    private final SparseArray<ActivityResultListener> resultListeners = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        KonyApplication application = KonyApplication.getInstance();
        // Skipping this when vm exists keeps a recreated activity from building a second VM,
        // attaching the libraries again or recompiling the scripts.
        if (application.vm == null) {
            // Without a debugPort extra the port is 0, and the VM starts without the debugger
            // agent.
            KonyJavaScriptVM vm = application.vm = new KonyJavaScriptVM(vmMessenger, getIntent().getIntExtra("debugPort", 0));
            vm.attachLibrary(new LocalAuthenticationLib());
            vm.attachLibrary(new NfcLib());
            vm.attachClass("voltmx.nfc.JSNFCTag", new NfcTagLib());
            vm.attachLibrary(new GmsLibrary());
            // The first script is the app's startup script; the others are further files.
            String[] scripts = getIntent().getStringArrayExtra("scripts");
            // A missing scripts extra gives null, which the loop condition treats as no files.
            for (int i = 0; scripts != null && i < scripts.length; i++) {
                vm.compileFile(scripts[i], i == 0);
            }
        }
        // Repeated onCreate calls leave the NFC scanner registered once, since adding skips
        // listeners already in the list.
        addActivityLifeCycleListener(NfcScanner.INSTANCE);
        // Listeners hear onCreate only after the VM and its libraries exist.
        for (KonyActivityLifeCycleListener listener : lifeCycleListeners) {
            listener.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming makes this instance current again, even if another instance took over
        // meanwhile.
        current = this;
        for (KonyActivityLifeCycleListener listener : lifeCycleListeners) {
            listener.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (KonyActivityLifeCycleListener listener : lifeCycleListeners) {
            listener.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An older instance destroyed after a newer one was created leaves current pointing at the
        // newer one.
        if (current == this) {
            current = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (KonyActivityLifeCycleListener listener : lifeCycleListeners) {
            listener.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every lifecycle listener sees every result, whatever the request code; only after them
        // does the listener registered for that code run.
        for (KonyActivityLifeCycleListener listener : lifeCycleListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        ActivityResultListener listener = resultListeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null listener removes the one registered for requestCode.
     */
    public void registerActivityResultListener(int requestCode, ActivityResultListener listener) {
        if (listener == null) {
            resultListeners.remove(requestCode);
        } else {
            resultListeners.put(requestCode, listener);
        }
    }

    public static void addActivityLifeCycleListener(KonyActivityLifeCycleListener listener) {
        // contains compares with equals, so a second registration of the same listener is ignored.
        if (!lifeCycleListeners.contains(listener)) {
            lifeCycleListeners.add(listener);
        }
    }

    public static Context getAppContext() {
        return KonyApplication.getAppContext();
    }

    /**
     * The current KonyMain, or null when there is none.
     */
    public static KonyMain getActContext() {
        return current;
    }

    public static KonyMain getActivityContext() {
        return getActContext();
    }

    public static void runOnMainThread(Runnable runnable) {
        // Callable from any thread; runnables run on the main looper in the order posted.
        mainHandler.post(runnable);
    }

    /**
     * Runs runnable on the main thread after delayMillis; a null delay removes it instead.
     */
    public static void runOnMainThread(Runnable runnable, Long delayMillis) {
        // The delay is a boxed Long so that null can mean removal; removeCallbacks drops every
        // pending post of that same runnable.
        if (delayMillis == null) {
            mainHandler.removeCallbacks(runnable);
        } else {
            mainHandler.postDelayed(runnable, delayMillis);
        }
    }

    public static VmMessenger getVmMessenger() {
        return vmMessenger;
    }

    /**
     * Whether a network is connected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network info the answer is false; GmsLibraryTest clears the network this
        // way to get status 5019.
        return info != null && info.isConnected();
    }

    /**
     * The name of the app icon's drawable.
     */
    public static String getAppIconName() {
        Context context = getAppContext();
        // Looks up the entry name of the application's icon id; an id of 0 makes Resources throw
        // NotFoundException.
        return context.getResources().getResourceEntryName(context.getApplicationInfo().icon);
    }
}
