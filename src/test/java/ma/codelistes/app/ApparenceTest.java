package ma.codelistes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import factices.Site;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class ApparenceTest extends Base {

    @Test
    public void appareilEtReglagesADistance() throws Exception {
        pont.enregistrer("{\"site\":\"http://caisse.local\"}");
        String id = new JSONObject(pont.appareil()).getString("");
        pont.appliquer("{\"mode\":\"cuisine\",\"chemin\":\"ecran\",\"site\":\"http://ailleurs\"}");
        assertEquals("http://caisse.local/ecran", page());
        JSONObject o = new JSONObject(pont.appareil());
        assertEquals(id, o.getString(""));
        assertEquals("cuisine", o.getString("mode"));
    }

    @Test
    public void couleursEtLogoTelechargeUneFois() throws Exception {
        int barre = a.getWindow().getStatusBarColor();
        pont.apparence("{\"couleur\":\"bleu\",\"fond\":\"\"}");
        assertEquals(barre, a.getWindow().getStatusBarColor());
        try (Site s = new Site("/", "")) {
            String json = "{\"couleur\":\"#336699\",\"fond\":\"#FFEEEE\",\"logo\":\"" + s.adresse() + "/logo.png\"}";
            pont.apparence(json);
            assertEquals(Color.parseColor("#336699"), a.getWindow().getStatusBarColor());
            assertEquals(Color.parseColor("#FFEEEE"), web.getBackgroundColor());
            File logo = new File(a.getFilesDir(), "logo");
            for (int i = 0; i < 100 && logo.length() == 0; i++) Thread.sleep(50);
            assertTrue(logo.length() > 0);
            pont.apparence(json);
            Thread.sleep(300);
            assertEquals(1, s.requetes.size());
        }
    }
}
