/*
 * When run, starts authentication on the shared FingerprintManager.biometricPrompt with the given
 * prompt info.
 */
package app.biometric

import androidx.biometric.BiometricPrompt

/**
 * Shows FingerprintManager's prompt; posted to the main thread.
 */
internal class PromptRunnable(private val promptInfo: BiometricPrompt.PromptInfo) : Runnable {
    override fun run() {
        FingerprintManager.biometricPrompt.authenticate(promptInfo)
    }
}
