// Remplaçant de ML Kit (Google, non servi ici) : seuls les membres appelés par Pont.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {

    private GmsBarcodeScanning() { }

    /**
     * Both arguments are ignored, while ML Kit applies the options.
     */
    public static GmsBarcodeScanner getClient(Context c, GmsBarcodeScannerOptions o) {
        return new GmsBarcodeScanner();
    }
}
