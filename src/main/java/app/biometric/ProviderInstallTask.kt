/*
 * Starts the asynchronous security provider install when run, on whatever thread executes it. If
 * the GMS classes are missing or the call throws, it reports status 1007 with error code 1 through
 * the owner instead.
 */
package app.biometric

import com.google.android.gms.security.ProviderInstaller
import com.solvavo.android.KonyApplication

// Runnable to execute security provider Async
internal class ProviderInstallTask(
    val owner: SecurityProviderInstaller,
    private val callback: Any?
) : Runnable {

    override fun run() {

        try {
            // The outcome of a started install arrives later through ProviderInstallCallback, not
            // from this method.
            ProviderInstaller.installIfNeededAsync(KonyApplication.getAppContext(), ProviderInstallCallback(this))
        } catch (e: NoClassDefFoundError) {
            KonyApplication.getInstance().log(
                2,
                "ProviderInstaller", " GMS library is not available :${e.message}"
            )
            owner.invokeCallback(callback, 1, 1007)
        } catch (e: Exception) {
            owner.invokeCallback(callback, 1, 1007)
        }

    }

}
