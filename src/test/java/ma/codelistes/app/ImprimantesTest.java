package ma.codelistes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class ImprimantesTest extends Base {

    static final String ADR = "00:11:22:33:44:55";
    final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

    private void autoriser() {
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(bt).setEnabled(true);
    }

    private BluetoothSocket socket() throws IOException {
        return bt.getRemoteDevice(ADR).createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private String recu() throws IOException {
        InputStream s = shadowOf(socket()).getOutputStreamSink();
        return new String(s.readNBytes(s.available()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void ticketImprimeSurLImprimanteReglee() throws Exception {
        autoriser();
        pont.enregistrer("{\"imprimante_ticket\":\"" + ADR + "\"}");
        String ticket = "\u001b@Total : 12,50\n";
        pont.imprimer("t1", "ticket", Base64.getEncoder().encodeToString(ticket.getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("resultatImpression(\"t1\",true,null)", jsAttendu("resultatImpression"));
        assertEquals(ticket, recu());
    }

    @Test
    public void pageDeTestSurLImprimanteChoisie() throws Exception {
        autoriser();
        pont.tester("t2", ADR);
        assertEquals("resultatImpression(\"t2\",true,null)", jsAttendu("resultatImpression"));
        assertTrue(recu().contains(new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(new Date())));
    }

    @Test
    public void echecsRapportes() throws Exception {
        pont.imprimer("a", "cuisine", "");
        assertEquals("resultatImpression(\"a\",false,\"Aucune imprimante réglée dans l'application.\")",
            jsAttendu("resultatImpression(\"a\""));
        pont.imprimer("b", ADR, "");
        assertEquals("resultatImpression(\"b\",false,\"Autorisez le Bluetooth puis réessayez.\")",
            jsAttendu("resultatImpression(\"b\""));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        autoriser();
        socket().close(); // connexion impossible
        pont.imprimer("c", ADR, "QQ==");
        assertTrue(jsAttendu("resultatImpression(\"c\"").startsWith("resultatImpression(\"c\",false,\"Imprimante injoignable"));
    }

    @Test
    public void listeDesImprimantesAppairees() {
        assertEquals("{\"autorisation\":false}", pont.imprimantesBluetooth());
        autoriser();
        shadowOf(bt).setEnabled(false);
        assertEquals("{\"active\":false}", pont.imprimantesBluetooth());
        shadowOf(bt).setEnabled(true);
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(ADR);
        shadowOf(d).setName("Caisse 1");
        shadowOf(bt).setBondedDevices(Set.of(d));
        assertEquals("[{\"\":\"Caisse 1\",\"adresse\":\"" + ADR + "\"}]", pont.imprimantesBluetooth());
    }
}
