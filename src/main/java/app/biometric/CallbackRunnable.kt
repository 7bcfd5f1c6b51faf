/*
 * When the posted runnable executes, it runs a new GooglePlayServiceManager's
 * makeServicesAvailable with the script callback.
 */
package app.biometric

import com.solvavo.vm.Function

/**
 * Posted by makeGooglePlayServicesAvailable to run the request on the main thread.
 */
class CallbackRunnable(private val callback: Function) : Runnable {
    override fun run() {
        GooglePlayServiceManager().makeServicesAvailable(callback)
    }
}
