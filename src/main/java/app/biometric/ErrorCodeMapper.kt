/*
 * Translates androidx biometric status and error codes into the 5000-range codes that script
 * callbacks receive. For example, ERROR_LOCKOUT becomes 5009, and any code not listed is returned
 * unchanged.
 */
package app.biometric

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

internal object ErrorCodeMapper : (Int) -> (Int) {
    override fun invoke(errorCode: Int): Int {
        return when (errorCode) {
            BiometricManager.BIOMETRIC_SUCCESS -> 5000
            BiometricPrompt.ERROR_USER_CANCELED -> 5002
            BiometricPrompt.ERROR_CANCELED -> 5004
            BiometricPrompt.ERROR_LOCKOUT -> 5009
            BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> 5011
            BiometricPrompt.ERROR_HW_NOT_PRESENT -> 5008
            BiometricPrompt.ERROR_HW_UNAVAILABLE -> 5006
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> 5003
            BiometricPrompt.ERROR_NO_BIOMETRICS -> 5005
            // Shares 5005 with ERROR_NO_BIOMETRICS, so callers cannot tell these two causes apart.
            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> 5005
            BiometricPrompt.ERROR_TIMEOUT -> 5010
            else -> errorCode
        }
    }
}
