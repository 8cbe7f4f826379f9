// Remplaçant de ML Kit (Google, non servi ici) : le code lu.
package com.google.mlkit.vision.barcode.common;

public class Barcode {

    private final String brut;

    public Barcode(String brut) { this.brut = brut; }

    public String getRawValue() { return brut; }
}
