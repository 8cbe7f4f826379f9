package ma.codelistes.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity démarrée, et le pont tel qu'elle l'a donné à sa WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {

    MainActivity a;
    Pont pont;
    ShadowWebView web;

    @Before
    public void demarrer() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(a.web);
        pont = (Pont) web.getJavascriptInterface("Appli");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    String page() { idle(); return web.getLastLoadedUrl(); }

    String js() { idle(); return web.getLastEvaluatedJavascript(); }

    /** Attend le fil de fond (impression, logo) jusqu'à ce que la page ait reçu un appel. */
    String jsAttendu(String debut) throws InterruptedException {
        for (int i = 0; i < 100 && (js() == null || !js().startsWith(debut)); i++) Thread.sleep(50);
        return js();
    }
}
