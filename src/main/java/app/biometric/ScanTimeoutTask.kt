/*
 * Being one shared object, the same instance can be posted with a delay and later removed again.
 */
package app.biometric

/**
 * Runs when a scan times out: reports error 1 to the scan's error callback, then ends the scan.
 */
object ScanTimeoutTask : Runnable {
    override fun run() {
        NfcScanner.notifyError(1, NfcScanner.errorMessages[1])
        NfcScanner.stopScan()
    }
}
