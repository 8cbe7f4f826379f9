package ma.codelistes.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Écran unique : la page du site (ou les réglages locaux) dans une WebView,
 * avec le pont JavaScript « Appli ».
 */
public class MainActivity extends Activity {

    static final String REGLAGES = "file:///android_asset/reglages.html";

    SharedPreferences prefs;
    String navigateur;
    WebView web;
    private CnieReader lecteur;

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        prefs = getSharedPreferences("codelistes", MODE_PRIVATE);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Pont(this), "Appli");
        navigateur = web.getSettings().getUserAgentString();
        setContentView(web);
        appliquerOptions();
        appliquerCouleurs();
        ouvrirAccueil();
    }

    /** La page du site (site + "/" + chemin), ou les réglages si aucun site n'est réglé. */
    void ouvrirAccueil() {
        String site = prefs.getString("site", "").replaceAll("/+$", "");
        web.loadUrl(site.isEmpty() ? REGLAGES : site + "/" + prefs.getString("chemin", "caisse"));
    }

    /** Les réglages, derrière le PIN du site (empreinte) ou, à défaut, le PIN local. */
    void ouvrirReglages() {
        String global = prefs.getString("pin_global", ""), local = prefs.getString("pin", "");
        if (global.isEmpty() && local.isEmpty()) { web.loadUrl(REGLAGES); return; }
        EditText champ = new EditText(this);
        champ.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle("Code PIN").setView(champ)
            .setNegativeButton("Annuler", null)
            .setPositiveButton("OK", (d, b) -> {
                String pin = champ.getText().toString().trim();
                boolean bon = !pin.isEmpty()
                    && (global.isEmpty() ? pin.equals(local) : global.equalsIgnoreCase(sha256(pin)));
                if (bon) web.loadUrl(REGLAGES);
                else Toast.makeText(this, "Code PIN incorrect.", Toast.LENGTH_SHORT).show();
            }).show();
    }

    private static String sha256(String s) {
        try {
            StringBuilder h = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                h.append(String.format("%02x", b));
            return h.toString();
        } catch (Exception e) { return ""; }
    }

    /** Écran allumé, et épinglage (kiosque local ou imposé par le site). */
    void appliquerOptions() {
        if (prefs.getBoolean("ecran_allume", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            if (prefs.getBoolean("kiosque", false) || prefs.getBoolean("kiosque_force", false)) startLockTask();
            else stopLockTask();
        } catch (Exception ignored) {}
    }

    /** Couleurs du site : barre d'état et tâche (avec le logo), fond de la page. */
    void appliquerCouleurs() {
        Integer c = couleur("app_couleur"), f = couleur("app_fond");
        if (c != null) {
            getWindow().setStatusBarColor(c);
            File logo = new File(getFilesDir(), "logo");
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name),
                logo.exists() ? BitmapFactory.decodeFile(logo.getPath()) : null, c));
        }
        if (f != null) web.setBackgroundColor(f);
    }

    private Integer couleur(String cle) {
        try { return Color.parseColor(prefs.getString(cle, "")); }
        catch (Exception e) { return null; }
    }

    /** Logo du site copié dans les fichiers de l'appli (URL vide : supprimé). */
    void telechargerLogo(String url) {
        new Thread(() -> {
            File logo = new File(getFilesDir(), "logo");
            if (url.isEmpty()) logo.delete();
            else try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(logo)) {
                byte[] t = new byte[8192];
                int n;
                while ((n = in.read(t)) > 0) out.write(t, 0, n);
            } catch (Exception e) { logo.delete(); }
            runOnUiThread(this::appliquerCouleurs);
        }).start();
    }

    synchronized CnieReader cnie() {
        if (lecteur == null) lecteur = new CnieReader(this, r -> { appeler("resultatCnie", r); return Unit.INSTANCE; });
        return lecteur;
    }

    void resultatScan(String id, String valeur, String erreur) { appeler("resultatScan", id, valeur, erreur); }

    void resultatImpression(String id, boolean ok, String erreur) { appeler("resultatImpression", id, ok, erreur); }

    /** Position actuelle, rendue par resultatPosition(id, latitude, longitude, erreur). */
    void position(String id) {
        if (!autorise(Manifest.permission.ACCESS_FINE_LOCATION)) {
            appeler("resultatPosition", id, null, null, "Autorisez la localisation puis réessayez.");
            return;
        }
        LocationManager lm = getSystemService(LocationManager.class);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            appeler("resultatPosition", id, null, null, "Activez la localisation du téléphone.");
            return;
        }
        lm.requestSingleUpdate(LocationManager.GPS_PROVIDER,
            l -> appeler("resultatPosition", id, l.getLatitude(), l.getLongitude(), null), null);
    }

    boolean bluetoothAutorise() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || autorise(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** La permission est-elle accordée ? Sinon elle est demandée. */
    private boolean autorise(String permission) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;
        runOnUiThread(() -> requestPermissions(new String[]{permission}, 1));
        return false;
    }

    /** Appelle la fonction de même nom de la page, arguments en JSON. */
    private void appeler(String fonction, Object... args) {
        StringBuilder s = new StringBuilder(fonction).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) s.append(',');
            s.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        String code = s.append(')').toString();
        runOnUiThread(() -> web.evaluateJavascript(code, null));
    }
}
