/*
 * Bridges the web page shown by MainActivity to device features: each method marked
 * @JavascriptInterface can be called from page script, and these calls arrive on a background
 * thread rather than the UI thread. Screen work is therefore handed to the activity through
 * runOnUiThread. Settings live in the activity's SharedPreferences: enregistrer, appliquer,
 * apparence, securite and appareil write them, and config and appareil read them back as JSON
 * strings. Long or asynchronous work (site check, printing, scanning) either returns JSON or
 * reports later through activity callbacks that carry the caller's id, so the page can match each
 * answer to its request.
 */
package ma.codelistes.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface JavaScript exposée à la page web de l'application.
 */
public class Pont {

    /**
     * Owner of the preferences, user agent, NFC reader and every UI callback used here; the bridge
     * keeps no state of its own beyond this reference.
     */
    private final MainActivity act;

    Pont(MainActivity a) { act = a; }

    /**
     * Reads act.prefs on every call, so the activity must have set that field before the page
     * first calls the bridge.
     */
    private SharedPreferences p() { return act.prefs; }

    @JavascriptInterface
    public String version() { return "1.5.2"; }

    @JavascriptInterface
    public String config() {
        // Defaults mirror those in enregistrer, so an unsaved key reads the same as a fresh
        // install; the PIN is reported only as whether one is set, never its text, and any failure
        // yields "{}".
        try {
            JSONObject o = new JSONObject();
            o.put("site", p().getString("site", ""));
            o.put("mode", p().getString("mode", "caisse"));
            o.put("chemin", p().getString("chemin", "caisse"));
            o.put("imprimante_ticket", p().getString("imprimante_ticket", ""));
            o.put("imprimante_cuisine", p().getString("imprimante_cuisine", ""));
            o.put("ecran_allume", p().getBoolean("ecran_allume", true));
            o.put("kiosque", p().getBoolean("kiosque", false));
            o.put("pin", !p().getString("pin", "").isEmpty());
            o.put("version", version());
            o.put("ecole", act.getPackageName().endsWith(".ecole"));
            o.put("", p().getString("", ""));
            // Apparence poussée par le site.
            o.put("app_couleur", p().getString("app_couleur", ""));
            o.put("app_fond", p().getString("app_fond", ""));
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    @JavascriptInterface
    public void enregistrer(String json) {
        // A missing "pin" key leaves the stored PIN untouched, while a present one, even blank,
        // overwrites it after trimming.
        try {
            JSONObject o = new JSONObject(json);
            SharedPreferences.Editor e = p().edit();
            e.putString("site", o.optString("site", "").trim());
            e.putString("mode", o.optString("mode", "caisse"));
            e.putString("chemin", o.optString("chemin", "caisse"));
            e.putString("imprimante_ticket", o.optString("imprimante_ticket", ""));
            e.putString("imprimante_cuisine", o.optString("imprimante_cuisine", ""));
            e.putBoolean("ecran_allume", o.optBoolean("ecran_allume", true));
            e.putBoolean("kiosque", o.optBoolean("kiosque", false));
            if (o.has("pin")) e.putString("pin", o.optString("pin", "").trim());
            e.apply();
        } catch (Exception ignored) {}
        // Sits outside the try, so options are reapplied and home reopened even when the JSON
        // could not be parsed and nothing was saved.
        act.runOnUiThread(() -> { act.appliquerOptions(); act.ouvrirAccueil(); });
    }

    /** Contrôle du site : lit /appli/info, /app/info en repli,
     * sinon une erreur argumentée. */
    @JavascriptInterface
    public String infoSite(String site) {
        // An unknown host or refused connection would fail the same way on the fallback path, so
        // these return at once; the checks are plain substring matches on the JSON text.
        String nouveau = infoSite(site, "/appli/info");
        if (nouveau.contains("\"ok\":true")
                || nouveau.contains("Adresse inconnue")
                || nouveau.contains("Connexion refusée")) return nouveau;
        // The fallback result is kept only when it succeeds; for example, a 404 on /appli/info
        // followed by a valid 200 on /app/info returns the second answer, otherwise the first
        // error stands.
        String ancien = infoSite(site, "/app/info");
        return ancien.contains("\"ok\":true") ? ancien : nouveau;
    }

    private String infoSite(String site, String chemin) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(site.replaceAll("/+$", "") + chemin);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", act.navigateur);
            int code = c.getResponseCode();
            if (code == 404) {
                return erreur("Le logiciel répond mais n'a pas la page " + chemin
                        + " : mettez-le à jour (version 2.1.0 ou plus).");
            } else if (code == 200) {
                InputStream in = c.getInputStream();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] t = new byte[4096];
                int n;
                while ((n = in.read(t)) > 0 && b.size() < 200000) b.write(t, 0, n);
                JSONObject info = new JSONObject(b.toString("UTF-8"));
                // A valid JSON body is still rejected unless its "app" field equals the expected
                // marker.
                if (!"CODELISTES".equals(info.optString("app"))) {
                    return erreur("Ce site n'est pas un logiciel CODELISTES.");
                }
                // Success wraps the site's own JSON under "info" beside "ok": true, which is the
                // shape the substring checks above look for.
                return new JSONObject().put("ok", true).put("info", info).toString();
            } else {
                return erreur("Le site répond avec l'erreur HTTP " + code + ".");
            }
        } catch (UnknownHostException e) {
            return erreur("Adresse inconnue : vérifiez l'orthographe du nom de" +
                    " domaine.");
        } catch (ConnectException e) {
            return erreur("Connexion refusée : le serveur n'est pas lancé, ou il" +
                    " écoute seulement en local (lancez « php spark serve --host" +
                    " 0.0.0.0 --port 8080 »).");
        } catch (SocketTimeoutException e) {
            return erreur("Pas de réponse : le téléphone et l'ordinateur sont-ils" +
                    " sur le même Wi-Fi ? Le pare-feu du Mac bloque-t-il PHP ?");
        } catch (SSLException e) {
            return erreur("Certificat HTTPS refusé : essayez l'adresse en http://" +
                    " ou vérifiez le certificat du site.");
        } catch (JSONException e) {
            return erreur("Le site répond, mais ce n'est pas le logiciel (réponse" +
                    " illisible).");
        } catch (Exception e) {
            String d = e.getMessage() != null ? e.getMessage() : "";
            return erreur("Erreur : " + e.getClass().getSimpleName() + d);
        } finally {
            // Runs on every path, including early returns from the 404 and error branches.
            if (c != null) c.disconnect();
        }
    }

    private static String erreur(String m) {
        // If building the object throws, a fixed literal still gives the page a parseable "ok":
        // false answer.
        try { return new JSONObject().put("ok", false).put("erreur", m).toString(); }
        catch (Exception e) { return "{\"ok\":false}"; }
    }

    // ─── Inventaire : identité de l'appareil, réglages appliqués à distance
    @JavascriptInterface
    public String appareil() {
        try {
            // The identifier is created once with a random UUID and persisted, so every later call
            // reports the same device id until the preferences are cleared.
            String id = p().getString("appareil_id", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                p().edit().putString("appareil_id", id).apply();
            }
            return new JSONObject()
                .put("", id)
                .put("modele", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                .put("android", Build.VERSION.RELEASE)
                .put("version", version())
                .put("version_code", 9)
                .put("mode", p().getString("mode", "caisse"))
                .put("imprimante_ticket", p().getString("imprimante_ticket", ""))
                .put("imprimante_cuisine", p().getString("imprimante_cuisine", ""))
                .toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Réglages de l'appareil appliqués à distance. */
    @JavascriptInterface
    public void appliquer(String json) {
        try {
            // Only the four listed keys are taken, and only when present, so a partial payload
            // leaves the others as they were; unlike enregistrer, this does not reapply options.
            JSONObject o = new JSONObject(json);
            SharedPreferences.Editor e = p().edit();
            for (String k : new String[]{"mode", "chemin",
                "imprimante_ticket", "imprimante_cuisine"}) {
                if (o.has(k)) e.putString(k, o.optString(k, ""));
            }
            e.apply();
        } catch (Exception ignored) {}
        // Like enregistrer, reopens home even when parsing failed.
        act.runOnUiThread(act::ouvrirAccueil);
    }

    /** Identité visuelle poussée par le site ; le logo n'est
     * retéléchargé que si son URL a changé. */
    @JavascriptInterface
    public void apparence(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String logo = o.optString("logo", "");
            // The comparison is made before the new URL is stored, which is what makes the
            // download below run only on change; an empty logo with nothing stored counts as
            // unchanged.
            boolean nouveauLogo = !logo.equals(p().getString("app_logo_url", ""));
            p().edit()
                .putString("", o.optString("", ""))
                .putString("app_couleur", o.optString("couleur", ""))
                .putString("app_fond", o.optString("fond", ""))
                .putString("app_logo_url", logo)
                .apply();
            act.runOnUiThread(act::appliquerCouleurs);
            if (nouveauLogo) act.telechargerLogo(logo);
        } catch (Exception ignored) {}
    }

    /** Sécurité imposée par le site : empreinte du PIN et kiosque forcé. */
    @JavascriptInterface
    public void securite(String json) {
        try {
            // The previous kiosque_force value is read before being overwritten: false then true
            // triggers appliquerOptions, while true then true does nothing.
            JSONObject o = new JSONObject(json);
            boolean kiosque = o.optBoolean("kiosque", false);
            boolean avant = p().getBoolean("kiosque_force", false);
            p().edit()
                // Hash (ou vide s'il n'y a pas de PIN), JAMAIS le PIN.
                .putString("pin_global", o.optString("pin_hash", ""))
                .putBoolean("kiosque_force", kiosque)
                .apply();
            // Les options ne sont réappliquées que si le kiosque a changé.
            if (kiosque != avant) act.runOnUiThread(act::appliquerOptions);
        } catch (Exception ignored) {}
    }

    /** Ouvre un lien web dans le NAVIGATEUR du téléphone, et pas dans l'appli. */
    @JavascriptInterface
    public void ouvrirLien(String url) {
        // Null or non-http(s) values are ignored; a startActivity failure, such as no app able to
        // handle the link, is swallowed.
        if (url == null || !url.startsWith("http")) return;
        act.runOnUiThread(() -> {
            try {
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {}
        });
    }

    /** État de la puce NFC : « inactif » si elle est présente mais coupée. */
    @JavascriptInterface
    public String nfc() {
        // The reader being unavailable and the reader being active give the same answer; only
        // "inactif" marks a chip that is present but switched off.
        CnieReader r = act.cnie();
        if (!r.getDisponible()) return "";
        return r.getActive() ? "" : "inactif";
    }

    /** Lance la lecture NFC de la carte d'identité. */
    @JavascriptInterface
    public void lireCnie(String can, String numeroCarte, String naissance,
                         String expiration) {
        // Null arguments from the page are replaced by empty strings before they reach the reader.
        act.cnie().lire(
            can == null ? "" : can, numeroCarte == null ? "" : numeroCarte,
            naissance == null ? "" : naissance, expiration == null ? "" : expiration);
    }

    @JavascriptInterface
    public void arreterCnie() { act.cnie().arreter(); }

    /** La puce existe mais est coupée : les réglages montrent le NFC. */
    @JavascriptInterface
    public void reglagesNfc() {
        act.runOnUiThread(() -> {
            try { act.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)); }
            catch (Exception ignored) {}
        });
    }

    /** Bouton 📷 : lecture d'un code-barres, résultat rendu par resultatScan. */
    @JavascriptInterface
    public void scanner(String id) {
        act.runOnUiThread(() -> {
            try {
                // The scanner is built on the UI thread; exactly one of success (raw value),
                // cancel ("annule") or failure (message) reaches resultatScan, each tagged with
                // the page's id.
                GmsBarcodeScanner client = GmsBarcodeScanning.getClient(act,
                    new GmsBarcodeScannerOptions.Builder().enableAutoZoom().build());
                client.startScan()
                    .addOnSuccessListener(b -> act.resultatScan(id, b.getRawValue(), null))
                    .addOnCanceledListener(() -> act.resultatScan(id, null, "annule"))
                    .addOnFailureListener(e -> act.resultatScan(id, null,
                        "Scanner indisponible : " + e.getMessage()));
            } catch (Throwable t) {
                // Catching Throwable also covers errors thrown when the scanning library cannot
                // run on the device, not just exceptions.
                act.resultatScan(id, null, "Scanner indisponible sur cet appareil.");
            }
        });
    }

    /** Bouton 📍 : position demandée par la page. */
    @JavascriptInterface
    public void position(String id) {
        // The page's id is passed through so the activity can return the position to the right
        // caller.
        act.runOnUiThread(() -> act.position(id));
    }

    /** Bouton ⚙ : la page web demande l'ouverture des réglages. */
    @JavascriptInterface
    public void reglages() { act.runOnUiThread(act::ouvrirReglages); }

    /**
     * Same transition that enregistrer and appliquer end with.
     */
    @JavascriptInterface
    public void retour() { act.runOnUiThread(act::ouvrirAccueil); }

    @JavascriptInterface
    public String imprimantesBluetooth() {
        try {
            // The result shape varies by case: an object with autorisation false, an empty array
            // with no adapter, an object with active false when Bluetooth is off, otherwise an
            // array of paired devices.
            if (!act.bluetoothAutorise()) return "{\"autorisation\":false}";
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            JSONArray l = new JSONArray();
            if (a == null) return l.toString();
            if (!a.isEnabled()) return "{\"active\":false}";
            for (BluetoothDevice d : a.getBondedDevices()) {
                JSONObject o = new JSONObject();
                // Devices without a name fall back to their hardware address so each entry still
                // has a label.
                o.put("", d.getName() == null ? d.getAddress() : d.getName());
                o.put("adresse", d.getAddress());
                l.put(o);
            }
            return l.toString();
        } catch (Exception e) { return "[]"; }
    }

    @JavascriptInterface
    public void imprimer(String id, String cible, String base64) {
        // The target is resolved on the calling thread before the worker starts; the worker only
        // sends and reports.
        String vraie = resoudre(cible);
        // Envoi hors du fil de l'interface.
        new Thread(() -> {
            try {
                // A null or unset target resolves to an empty string and ends here with a readable
                // message instead of a send attempt.
                if (vraie.isEmpty()) throw new Exception("Aucune imprimante réglée dans l'application.");
                if (vraie.startsWith("") && !act.bluetoothAutorise())
                    throw new Exception("Autorisez le Bluetooth puis réessayez.");
                // Malformed Base64 throws an IllegalArgumentException, which the catch below turns
                // into a failed result.
                Imprimantes.envoyer(vraie, Base64.decode(base64, Base64.DEFAULT));
                act.resultatImpression(id, true, null);
            } catch (Exception e) {
                // Success and failure both report through resultatImpression with the same id; a
                // failure with no message falls back to a generic text.
                act.resultatImpression(id, false, e.getMessage() == null ?
                    "Impression impossible." : e.getMessage());
            }
        }).start();
    }

    @JavascriptInterface
    public void tester(String id, String cible) {
        // The current time is formatted as day/month/year hours:minutes in the French locale.
        String t = ""
            + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(new Date())
            + "";
        // Encoded as ISO-8859-1 and Base64 without line breaks, then sent through imprimer, so
        // target resolution and result reporting match a real print.
        imprimer(id, cible, Base64.encodeToString(
            t.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP));
    }

    // ─── Retours haptiques ────────────────────────────────────────────────

    /**
     * Fait vibrer le terminal, durée bornée entre 10 et 1000 ms.
     */
    @JavascriptInterface
    public void vibrer(int ms) {
        try {
            Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            // Clamps the duration to 10..1000 ms: 5 becomes 10, 5000 becomes 1000, 300 stays 300.
            long duree = Math.max(10, Math.min(ms, 1000));
            // Android 8.0 (API 26) and later use a one-shot VibrationEffect at default amplitude;
            // older releases use the plain duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(duree,
                    VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(duree);
            }
        } catch (Exception ignored) {}
    }

    // Traduit « ticket » / « cuisine » en imprimante réglée ; sinon la cible
    // est prise telle quelle.
    private String resoudre(String cible) {
        // "ticket" and "cuisine" map to the stored printers; any other value, such as a device
        // address, is used as given, and null becomes empty so imprimer reports that no printer is
        // set.
        if (cible == null) return "";
        if ("ticket".equals(cible)) return p().getString("imprimante_ticket", "");
        if ("cuisine".equals(cible)) return p().getString("imprimante_cuisine", "");
        return cible;
    }
}
