package ma.codelistes.app;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class DemarrageTest extends Base {

    @Test
    public void sansSiteLesReglagesSOuvrent() {
        assertEquals(MainActivity.REGLAGES, page());
    }

    @Test
    public void enregistrerOuvreLeSiteEtConfigLeRend() throws Exception {
        pont.enregistrer("{\"site\":\" http://caisse.local:8080// \",\"chemin\":\"cuisine\",\"mode\":\"cuisine\"}");
        assertEquals("http://caisse.local:8080/cuisine", page());
        JSONObject c = new JSONObject(pont.config());
        assertEquals("http://caisse.local:8080//", c.getString("site"));
        assertEquals("cuisine", c.getString("mode"));
        assertEquals("1.5.2", c.getString("version"));
    }

    @Test
    public void reglagesEtRetourPassentDUnePageALAutre() {
        pont.enregistrer("{\"site\":\"http://caisse.local\"}");
        assertEquals("http://caisse.local/caisse", page());
        pont.reglages();
        assertEquals(MainActivity.REGLAGES, page());
        pont.retour();
        assertEquals("http://caisse.local/caisse", page());
    }
}
