/*
 * Without options, the scanner looks for every format.
 */
package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's BarcodeScanning: makes the ZXing-backed BarcodeScanner.
 */
public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner(Barcode.FORMAT_ALL_FORMATS);
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options.formats);
    }
}
