// Remplaçant du décodeur JPEG 2000 (bibliothèque Android non servie ici) : le décodage
// est confié à jai-imageio-jpeg2000.
package com.gemalto.jp2;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

public class JP2Decoder {

    private final byte[] octets;

    public JP2Decoder(byte[] octets) { this.octets = octets; }

    /** L'image décodée, ou null si elle est illisible. */
    public Bitmap decode() {
        try {
            BufferedImage i = ImageIO.read(new ByteArrayInputStream(octets));
            int w = i.getWidth(), h = i.getHeight();
            return Bitmap.createBitmap(i.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
