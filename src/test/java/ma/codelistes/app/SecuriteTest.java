package ma.codelistes.app;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SecuriteTest extends Base {

    static final String SITE = "http://caisse.local/caisse";
    static final String EMPREINTE_4321 = "fe2592b42a727e977f055947385b709cc82b16b9a87f88c6abf3900d65d0cdc3";

    private String saisir(String pin) {
        pont.reglages();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(pin);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return page();
    }

    private int verrou() { return a.getSystemService(ActivityManager.class).getLockTaskModeState(); }

    @Test
    public void pinLocal() {
        pont.enregistrer("{\"site\":\"http://caisse.local\",\"pin\":\" 1234 \"}");
        assertEquals(SITE, saisir("9999"));
        assertEquals("Code PIN incorrect.", ShadowToast.getTextOfLatestToast());
        assertEquals(SITE, saisir(""));
        assertEquals(MainActivity.REGLAGES, saisir("1234"));
    }

    @Test
    public void pinDuSiteEtKiosqueImpose() {
        pont.enregistrer("{\"site\":\"http://caisse.local\",\"pin\":\"1234\"}");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, verrou());
        pont.securite("{\"pin_hash\":\"" + EMPREINTE_4321 + "\",\"kiosque\":true}");
        idle();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, verrou());
        assertEquals(EMPREINTE_4321, a.prefs.getString("pin_global", ""));
        assertFalse(a.prefs.getAll().containsValue("4321"));
        assertEquals(SITE, saisir("1234"));
        assertEquals(MainActivity.REGLAGES, saisir("4321"));
    }

    @Test
    public void ecranAllumeEtKiosqueLocal() {
        assertEquals(FLAG_KEEP_SCREEN_ON, a.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        pont.enregistrer("{\"site\":\"http://caisse.local\",\"ecran_allume\":false,\"kiosque\":true}");
        idle();
        assertEquals(0, a.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, verrou());
        pont.enregistrer("{\"site\":\"http://caisse.local\"}");
        idle();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, verrou());
    }
}
