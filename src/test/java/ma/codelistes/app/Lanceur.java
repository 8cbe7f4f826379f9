package ma.codelistes.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Démarrage de l'appli dans son hôte (Robolectric) : MainActivity passe par son cycle de vie ;
 * un site donné par -Dsite=… est enregistré comme le ferait la page de réglages.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    @Test
    public void lancer() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        String site = System.getProperty("site", "");
        if (!site.isEmpty())
            ((Pont) shadowOf(c.get().web).getJavascriptInterface("Appli"))
                .enregistrer(new JSONObject().put("site", site).toString());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Page ouverte : " + shadowOf(c.get().web).getLastLoadedUrl());
        c.pause().stop().destroy();
    }
}
