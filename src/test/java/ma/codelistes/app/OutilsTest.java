package ma.codelistes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class OutilsTest extends Base {

    @After
    public void sansImage() { System.clearProperty("scanner.image"); }

    /** L'image que « voit » la caméra : un QR code, ou une image blanche sans code. */
    private void camera(String texte) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(texte.isEmpty() ? "x" : texte, BarcodeFormat.QR_CODE, 120, 120);
        BufferedImage i = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 120; y++) i.setRGB(x, y, m.get(x, y) && !texte.isEmpty() ? 0 : 0xFFFFFF);
        File f = File.createTempFile("scan", ".png");
        f.deleteOnExit();
        ImageIO.write(i, "png", f);
        System.setProperty("scanner.image", f.getPath());
    }

    @Test
    public void scanner() throws Exception {
        pont.scanner("s1");
        assertEquals("resultatScan(\"s1\",null,\"annule\")", js());
        camera("6111234567890");
        pont.scanner("s2");
        assertEquals("resultatScan(\"s2\",\"6111234567890\",null)", js());
        camera("");
        pont.scanner("s3");
        assertTrue(js().startsWith("resultatScan(\"s3\",null,\"Scanner indisponible : "));
    }

    @Test
    public void position() {
        pont.position("p1");
        assertEquals("resultatPosition(\"p1\",null,null,\"Autorisez la localisation puis réessayez.\")", js());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pont.position("p2");
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(33.5731);
        l.setLongitude(-7.5898);
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(l);
        assertEquals("resultatPosition(\"p2\",33.5731,-7.5898,null)", js());
    }

    @Test
    public void vibrationBornee() {
        pont.vibrer(5000);
        assertEquals(1000, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void liensDansLeNavigateur() {
        pont.ouvrirLien("javascript:alert(1)");
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        pont.ouvrirLien("https://codelistes.ma/aide");
        idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://codelistes.ma/aide", i.getDataString());
    }
}
