// Remplaçant de la liaison NFC (ombre Robolectric d'IsoDep) : chaque APDU va à la carte factice.
package factices;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class IsoDepFactice extends ShadowIsoDep {

    public static Carte carte;

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        // Any failure, even an unset carte, comes back as an IOException.
        try { return carte.repondre(apdu); }
        catch (Exception e) { throw new IOException(e); }
    }
}
