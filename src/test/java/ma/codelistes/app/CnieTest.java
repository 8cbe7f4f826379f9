package ma.codelistes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Settings;

import factices.Carte;
import factices.IsoDepFactice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = IsoDepFactice.class)
public class CnieTest extends Base {

    NfcAdapter nfc;

    @Before
    public void nfc() throws Exception {
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = NfcAdapter.getDefaultAdapter(a);
        shadowOf(nfc).setEnabled(true);
        Bitmap b = Bitmap.createBitmap(24, 32, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, photo);
        carte(photo.toByteArray(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
    }

    private static void carte(byte[] photo, int type) throws Exception {
        MRZInfo mrz = new MRZInfo("ID", "MAR", "AB1234567", "BE123456", "900115", Gender.FEMALE, "301231",
            "MAR", "", "EL ALAMI", "FATIMA<ZAHRA");
        DG11File dg11 = new DG11File("EL ALAMI<<FATIMA ZAHRA", List.of(), "BE123456", "19900115",
            List.of("CASABLANCA"), List.of("12 RUE DES FLEURS", "RABAT"), "0612345678", "COMMERCANTE",
            null, null, null, List.of(), null);
        IsoDepFactice.carte = new Carte(mrz, dg11, photo, type, "lieuNaissanceAr", "الدار البيضاء", "nomPere", "AHMED");
    }

    /** Lecture demandée par la page, puis la carte posée sur le téléphone. */
    private JSONObject lire(String can, String numero, String naissance) throws Exception {
        pont.lireCnie(can, numero, naissance, "301231");
        idle();
        if (shadowOf(nfc).isInReaderMode())
            shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(new byte[4],
                new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L));
        String j = js();
        assertTrue(j.startsWith("resultatCnie("));
        return new JSONObject(j.substring(13, j.length() - 1));
    }

    @Test
    public void lectureBac() throws Exception {
        JSONObject r = lire("", "ab1234567<", "90-01-15");
        assertEquals("BAC", r.getString("acces"));
        assertEquals("EL ALAMI|FATIMA ZAHRA|AB1234567|BE123456|1990-01-15|2030-12-31|F|MAR",
            String.join("|", r.getString("nom"), r.getString("prenom"), r.getString("numero_carte"),
                r.getString("cin"), r.getString("naissance"), r.getString("expiration"),
                r.getString("sexe"), r.getString("nationalite")));
        assertEquals("EL ALAMI FATIMA ZAHRA", r.getString("nom_complet"));
        assertEquals("CASABLANCA", r.getString("lieu_naissance"));
        assertEquals("12 RUE DES FLEURS RABAT", r.getString("adresse"));
        assertEquals("{\"lieuNaissanceAr\":\"الدار البيضاء\",\"nomPere\":\"AHMED\"}", r.getJSONObject("national").toString());
        assertTrue(r.getString("photo").startsWith("data:image/jpeg;base64,/9j/"));
        assertFalse(shadowOf(nfc).isInReaderMode());
    }

    @Test
    public void photoJpeg2000() throws Exception {
        ByteArrayOutputStream jp2 = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB), "jpeg2000", jp2);
        carte(jp2.toByteArray(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000);
        assertTrue(lire("", "AB1234567", "900115").getString("photo").startsWith("data:image/jpeg;base64,/9j/"));
    }

    @Test
    public void codeRefuseLaCarteResteAttendue() throws Exception {
        JSONObject r = lire("", "AB1234567", "900116");
        assertTrue(r.getString("erreur").startsWith("Code refusé"));
        assertTrue(r.getBoolean("encore"));
        assertTrue(shadowOf(nfc).isInReaderMode());
        r = lire("123456", "", "");
        assertTrue(r.getString("erreur").startsWith("Lecture impossible : La carte refuse le CAN."));
    }

    @Test
    public void saisieEtEtatDuNfc() throws Exception {
        JSONObject r = lire("12345", "", "");
        assertTrue(r.getString("erreur").startsWith("Saisissez le CAN"));
        assertFalse(r.getBoolean("encore"));
        assertEquals("", pont.nfc());
        lire("", "AB1234567", "900116");
        pont.arreterCnie();
        idle();
        assertFalse(shadowOf(nfc).isInReaderMode());
        shadowOf(nfc).setEnabled(false);
        assertEquals("inactif", pont.nfc());
        assertTrue(lire("123456", "", "").getString("erreur").startsWith("Activez le NFC"));
        pont.reglagesNfc();
        idle();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
