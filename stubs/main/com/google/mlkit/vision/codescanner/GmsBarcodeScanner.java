// Remplaçant de ML Kit (Google, non servi ici). La caméra est remplacée par l'image
// nommée par la propriété système « scanner.image », décodée par ZXing ; sans image,
// le scan est annulé comme quand l'utilisateur ferme le scanner.
package com.google.mlkit.vision.codescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class GmsBarcodeScanner {

    public Task<Barcode> startScan() {
        String image = System.getProperty("scanner.image", "");
        if (image.isEmpty()) return new Task<>(null, null, true);
        try {
            Bitmap b = BitmapFactory.decodeFile(image);
            int w = b.getWidth(), h = b.getHeight();
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            String texte = new MultiFormatReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
            return new Task<>(new Barcode(texte), null, false);
        } catch (Exception e) {
            return new Task<>(null, new Exception("aucun code lisible dans " + image), false);
        }
    }
}
