/*
 * Forwards ProviderInstaller's two outcomes to SecurityProviderInstaller's static handlers,
 * passing the task's owner so each result reaches the installer that began that task. A failure
 * also carries the error code and the intent, which may be null.
 */
package app.biometric

import android.content.Intent
import com.google.android.gms.security.ProviderInstaller

/**
 * Hands the async install's outcome to the installer that started it.
 */
internal class ProviderInstallCallback(private val task: ProviderInstallTask) : ProviderInstaller.ProviderInstallListener {

    override fun onProviderInstalled() {
        SecurityProviderInstaller.onProviderInstalled(task.owner)
    }

    override fun onProviderInstallFailed(errorCode: Int, intent: Intent?) {
        SecurityProviderInstaller.onProviderInstallFailed(task.owner, errorCode, intent)
    }
}
