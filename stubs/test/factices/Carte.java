// Remplaçant de la carte d'identité (la puce, absente ici) : répond aux APDU de JMRTD.
// Sélection de l'applet, pas d'EF.CardAccess (donc pas de PACE), BAC avec la clé de la
// bande MRZ (toute autre clé refusée par 6300), puis messagerie sécurisée 3DES pour
// sélectionner et lire EF.COM, DG1, DG2, DG11 et DG13 (champs nationaux en TLV).
package factices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.sf.scuba.tlv.TLVUtil;

import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

public final class Carte {

    private static final byte[] OK = {(byte) 0x90, 0};
    private final Map<Short, byte[]> fichiers = new HashMap<>();
    private final SecretKey kEnc, kMac;
    private final SecureRandom alea = new SecureRandom();
    private byte[] rndIcc, courant;
    private SecretKey ksEnc, ksMac;
    private long ssc;

    /** Carte du titulaire : sa bande MRZ, son DG11, sa photo (JPEG ou JPEG 2000) et ses champs nationaux. */
    public Carte(MRZInfo mrz, DG11File dg11, byte[] photo, int typePhoto, String... national)
            throws IOException, GeneralSecurityException {
        byte[] graine = Util.computeKeySeed(mrz.getDocumentNumber(), mrz.getDateOfBirth(),
            mrz.getDateOfExpiry(), "SHA-1", true);
        kEnc = Util.deriveKey(graine, Util.ENC_MODE);
        kMac = Util.deriveKey(graine, Util.MAC_MODE);
        fichiers.put(PassportService.EF_COM, new COMFile("1.7", "4.0.0", new int[]{LDSFile.EF_DG1_TAG,
            LDSFile.EF_DG2_TAG, LDSFile.EF_DG11_TAG, LDSFile.EF_DG13_TAG}).getEncoded());
        fichiers.put(PassportService.EF_DG1, new DG1File(mrz).getEncoded());
        // Width 240 and height 320 are fixed whatever the real photo size, and the other face
        // fields are zero or null, where a real chip stores measured values.
        FaceImageInfo visage = new FaceImageInfo(mrz.getGender(), null, 0, 0, 0, new int[3], new int[3],
            FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, 0, 0, 0, 0, null, 240, 320,
            new java.io.ByteArrayInputStream(photo), photo.length, typePhoto);
        fichiers.put(PassportService.EF_DG2, new DG2File(List.of(new FaceInfo(List.of(visage)))).getEncoded());
        fichiers.put(PassportService.EF_DG11, dg11.getEncoded());
        ByteArrayOutputStream dg13 = new ByteArrayOutputStream();
        for (String s : national) dg13.write(TLVUtil.wrapDO(0x0C, s.getBytes(StandardCharsets.UTF_8)));
        fichiers.put(PassportService.EF_DG13, TLVUtil.wrapDO(LDSFile.EF_DG13_TAG, dg13.toByteArray()));
    }

    public byte[] repondre(byte[] c) throws GeneralSecurityException, IOException {
        if ((c[0] & 0x0C) == 0x0C) return securise(c);
        switch (c[1] & 0xFF) {
            // Outside secure messaging, only a SELECT by name (P1 = 4) succeeds; selecting any
            // file here gets 6A82.
            case 0xA4: return c[2] == 4 ? OK : sw(0x6A82); // applet ; aucun fichier hors BAC
            case 0x84: rndIcc = new byte[8]; alea.nextBytes(rndIcc); return concat(rndIcc, OK);
            case 0x82: return authentifier(Arrays.copyOfRange(c, 5, 37), Arrays.copyOfRange(c, 37, 45));
            default: return sw(0x6D00);
        }
    }

    /** EXTERNAL AUTHENTICATE : vérifie le cryptogramme du terminal, rend celui de la carte. */
    private byte[] authentifier(byte[] eIfd, byte[] mIfd) throws GeneralSecurityException {
        if (rndIcc == null || !Arrays.equals(mac(kMac, eIfd), mIfd)) return sw(0x6300);
        byte[] s = des(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIcc)) return sw(0x6300);
        byte[] kIcc = new byte[16];
        alea.nextBytes(kIcc);
        byte[] r = des(Cipher.ENCRYPT_MODE, kEnc, concat(rndIcc, Arrays.copyOf(s, 8), kIcc));
        byte[] graine = new byte[16];
        for (int i = 0; i < 16; i++) graine[i] = (byte) (s[16 + i] ^ kIcc[i]);
        ksEnc = Util.deriveKey(graine, Util.ENC_MODE);
        ksMac = Util.deriveKey(graine, Util.MAC_MODE);
        ssc = ByteBuffer.wrap(concat(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(s, 4, 8))).getLong();
        return concat(r, mac(kMac, r), OK);
    }

    /** Commande protégée : MAC vérifié, DO87 déchiffré, réponse chiffrée et signée. */
    private byte[] securise(byte[] c) throws GeneralSecurityException, IOException {
        if (ksMac == null) return sw(0x6982);
        ssc++;
        // Only a short Lc in one byte is handled, with DO8E taken as the last 10 bytes before Le;
        // a real chip parses the whole TLV body.
        int fin = 5 + (c[4] & 0xFF) - 10;
        byte[] entete = Util.pad(Arrays.copyOf(c, 4), 8);
        if (!Arrays.equals(mac(ksMac, concat(compteur(), entete, Arrays.copyOfRange(c, 5, fin))),
                Arrays.copyOfRange(c, fin + 2, fin + 10))) return sw(0x6988);
        byte[] donnees = null;
        int le = 0;
        for (int p = 5; p < fin; ) {
            int tag = c[p] & 0xFF, lg = c[p + 1] & 0xFF, d = p + 2;
            if (lg == 0x81) lg = c[d++] & 0xFF;
            if (tag == 0x87) donnees = Util.unpad(des(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(c, d + 1, d + lg)));
            if (tag == 0x97) le = c[d] == 0 ? 256 : c[d] & 0xFF;
            p = d + lg;
        }
        byte[] lu = new byte[0];
        int etat = 0x9000;
        if (c[1] == (byte) 0xA4) {
            courant = fichiers.get(ByteBuffer.wrap(donnees).getShort());
            if (courant == null) etat = 0x6A82;
        } else if (c[1] == (byte) 0xB0 && courant != null) {
            // Bit 8 of P1 is masked off, so a short-file-identifier read, which ISO 7816-4 marks
            // with that bit, is taken as a plain offset.
            int debut = ((c[2] & 0x7F) << 8) | (c[3] & 0xFF);
            // An offset past the end yields no data with 9000, where ISO 7816-4 answers 6B00.
            lu = Arrays.copyOfRange(courant, Math.min(debut, courant.length), Math.min(debut + le, courant.length));
        } else etat = 0x6986;
        ssc++;
        byte[] corps = concat(lu.length == 0 ? new byte[0]
                : TLVUtil.wrapDO(0x87, concat(new byte[]{1}, des(Cipher.ENCRYPT_MODE, ksEnc, Util.pad(lu, 8)))),
            new byte[]{(byte) 0x99, 2, (byte) (etat >> 8), (byte) etat});
        return concat(corps, new byte[]{(byte) 0x8E, 8}, mac(ksMac, concat(compteur(), corps)), sw(etat));
    }

    private byte[] compteur() { return ByteBuffer.allocate(8).putLong(ssc).array(); }

    private static byte[] des(int mode, SecretKey k, byte[] b) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(mode, k, new IvParameterSpec(new byte[8]));
        return c.doFinal(b);
    }

    private static byte[] mac(SecretKey k, byte[] b) throws GeneralSecurityException {
        Mac m = Mac.getInstance("ISO9797Alg3Mac", Util.getBouncyCastleProvider());
        m.init(k);
        return m.doFinal(Util.pad(b, 8));
    }

    private static byte[] sw(int sw) { return new byte[]{(byte) (sw >> 8), (byte) sw}; }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }
}
