package ma.codelistes.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import factices.Site;

import org.json.JSONObject;
import org.junit.Test;

public class SiteTest extends Base {

    static final String FICHE = "{\"app\":\"CODELISTES\",\"nom\":\"Boutique\",\"version\":\"2.1.0\"}";

    private JSONObject verifier(Site s) throws Exception {
        try (s) { return new JSONObject(pont.infoSite(s.adresse() + "/")); }
    }

    @Test
    public void siteActuelReconnuAvecLeNavigateurDeLAppli() throws Exception {
        Site s = new Site("/appli/info", FICHE);
        JSONObject r = verifier(s);
        assertTrue(r.getBoolean("ok"));
        assertEquals("Boutique", r.getJSONObject("info").getString("nom"));
        assertEquals("[/appli/info " + a.navigateur + "]", s.requetes.toString());
    }

    @Test
    public void ancienSiteReconnuParAppInfo() throws Exception {
        JSONObject r = verifier(new Site("/app/info", FICHE));
        assertTrue(r.getBoolean("ok"));
        assertEquals("2.1.0", r.getJSONObject("info").getString("version"));
    }

    @Test
    public void erreursArgumentees() throws Exception {
        assertTrue(verifier(new Site("/autre", FICHE)).getString("erreur").contains("mettez-le à jour"));
        assertTrue(verifier(new Site("/appli/info", "{\"app\":\"AUTRE\"}")).getString("erreur")
            .contains("n'est pas un logiciel CODELISTES"));
        assertTrue(verifier(new Site("/appli/info", "<html>")).getString("erreur").contains("réponse illisible"));
        Site ferme = new Site("/appli/info", FICHE);
        ferme.close();
        JSONObject r = new JSONObject(pont.infoSite(ferme.adresse()));
        assertEquals(false, r.getBoolean("ok"));
        assertTrue(r.getString("erreur").startsWith("Connexion refusée"));
    }
}
