/*
 * Lets a caller be notified once a scan has reported a result or an error.
 */
package com.belririo.mlkitbarcode;

interface BarcodeAnalyzerCallback {
    void scanCompleted();
}
