// Remplaçant de ML Kit (Google, non servi ici) : options du scanner, sans effet sans caméra.
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {

    private GmsBarcodeScannerOptions() { }

    public static final class Builder {
        /**
         * Ignored here; ML Kit turns auto-zoom on.
         */
        public Builder enableAutoZoom() { return this; }

        public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(); }
    }
}
