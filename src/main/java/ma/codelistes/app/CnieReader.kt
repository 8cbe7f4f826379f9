/*
 * Reads an identity card chip over NFC and hands every outcome to the surResultat callback as a
 * JSONObject. lire normalises and stores the access data, checks it and switches on reader mode;
 * the platform then calls onTagDiscovered. That method opens IsoDep and tries PACE from
 * EF.CardAccess, falling back to BAC with the MRZ data. It then reads DG1, EF.COM, DG11, DG11..13
 * as raw text and DG2, and reports success with ok=true. The enCours flag and the four key strings
 * are state shared between lire and the callback, so lire must run before a card is presented.
 * Failures go through erreur with ok=false; errors during a read keep reader mode on so the user
 * can tap again.
 */
package ma.codelistes.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.util.Base64
import com.gemalto.jp2.JP2Decoder
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.Security
import java.util.Calendar
import java.util.Locale
import net.sf.scuba.smartcards.CardService
import org.jmrtd.AccessKeySpec
import org.jmrtd.BACKey
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.json.JSONArray
import org.json.JSONObject
import org.spongycastle.jce.provider.BouncyCastleProvider

/**
 * Lecture NFC de la puce CNIE (DG1, DG2, DG11..13) : PACE avec le CAN,
 * sinon BAC avec les données de la bande MRZ.
 */
class CnieReader(
    private val activity: Activity,
    private val surResultat: (JSONObject) -> Unit,
) : NfcAdapter.ReaderCallback {

    /**
     * Volatile because it is written by lire and arreter and read on the NFC callback thread; once
     * false, onTagDiscovered ignores any tag.
     */
    @Volatile private var enCours = false
    /**
     * Null on devices without NFC; disponible, active and the checks in lire all derive from this.
     */
    private val nfc: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)

    /**
     * Access data kept between lire and the tag callback; the date fields hold digits only, so
     * "12/03/85" is stored as "120385".
     */
    private var can = ""
    private var numeroDoc = ""
    private var naissance = ""
    private var expiration = ""

    val disponible: Boolean get() = nfc != null
    val active: Boolean get() = nfc != null && nfc.isEnabled

    init {
        // Spongy Castle en priorité 1 pour les algorithmes utilisés par JMRTD.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    /** Lance l'attente de carte. Sans CAN de 6 chiffres, la clé vient de la bande MRZ (BAC). */
    fun lire(can: String, numeroDoc: String, naissance: String, expiration: String) {
        // Non-digits are dropped, so a CAN typed as "123 456" becomes "123456" and passes the
        // six-digit check.
        this.can = can.filter { it.isDigit() }
        // Fillers are removed and letters uppercased, so "ab<<12" becomes "AB12".
        this.numeroDoc = numeroDoc.uppercase(Locale.ROOT).replace("<", "").trim()
        this.naissance = naissance.filter { it.isDigit() }
        this.expiration = expiration.filter { it.isDigit() }

        if (nfc == null) { erreur("Ce téléphone n'a pas de NFC."); return }
        if (!nfc.isEnabled) { erreur("Activez le NFC dans les réglages du téléphone, puis réessayez."); return }
        // A six-digit CAN is enough on its own; without one, all three MRZ fields must be
        // complete, yet the message only asks for the CAN.
        if (this.can.length != 6 &&
            (this.numeroDoc.isEmpty() || this.naissance.length != 6 || this.expiration.length != 6)) {
            erreur("Saisissez le CAN (6 chiffres au recto de la carte)."); return
        }
        // Set before reader mode is enabled so the first tag is not dropped by the guard in
        // onTagDiscovered.
        enCours = true
        val options = Bundle()
        // NFC-A/B, sans son ni vérification NDEF ; contrôle de présence toutes les 1000 ms.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000)
        // Posted to the UI thread because lire may be called from another thread.
        activity.runOnUiThread { nfc.enableReaderMode(activity, this, FLAGS, options) }
    }

    /**
     * The flag clears at once, while reader mode is disabled later on the UI thread; exceptions
     * there are ignored.
     */
    fun arreter() {
        enCours = false
        activity.runOnUiThread {
            try { nfc?.disableReaderMode(activity) } catch (_: Exception) {}
        }
    }

    /**
     * Called on a platform thread rather than the UI thread, so surResultat is also invoked from
     * that thread.
     */
    override fun onTagDiscovered(tag: Tag) {
        if (!enCours) return
        val iso = IsoDep.get(tag)
        if (iso == null) {
            erreur("Carte non reconnue : approchez le dos du téléphone de la carte nationale.")
            return
        }
        try {
            // A 15-second transceive timeout leaves time for slow cryptographic operations on the
            // chip.
            iso.timeout = 15_000
            val service = CardService.getInstance(iso)
            service.open()
            // Trames de 256 octets au plus, blocs de lecture de 224 octets.
            val ps = PassportService(service, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 0xE0, false, false)
            ps.open()

            // Établir l'accès : PACE si supporté, sinon BAC (bande MRZ).
            // Lire CardAccess, prendre le 1er PACEInfo, puis doPACE.
            var acces = "BAC"
            // Decides both whether the applet is selected under PACE and whether BAC runs
            // afterwards.
            var paceDone = false
            // Any failure in reading CardAccess or running PACE is swallowed, so a wrong CAN on a
            // PACE card ends up in the BAC branch below.
            try {
                val accesCarte = CardAccessFile(ps.getInputStream(PassportService.EF_CARD_ACCESS))
                val cle: AccessKeySpec =
                    if (can.length == 6) PACEKeySpec.createCANKey(can) else BACKey(numeroDoc, naissance, expiration)
                val pace = accesCarte.securityInfos.filterIsInstance<PACEInfo>().firstOrNull()
                if (pace != null) {
                    ps.doPACE(cle, pace.objectIdentifier, PACEInfo.toParameterSpec(pace.parameterId), null)
                    acces = "PACE"; paceDone = true
                }
            } catch (_: Exception) { /* pas de PACE -> BAC */ }

            // Sélectionner l'applet passeport (sous PACE si établi), puis BAC sinon.
            ps.sendSelectApplet(paceDone)

            // With only a CAN, this throws; its text contains none of the keywords checked in the
            // catch, so the user sees "Lecture impossible : La carte refuse le CAN…".
            if (!paceDone) {
                if (numeroDoc.isEmpty() || naissance.length != 6 || expiration.length != 6) {
                    throw IllegalStateException(
                        "La carte refuse le CAN. Scannez d'abord la bande MRZ (dos de la carte), puis relisez la puce.")
                }
                ps.doBAC(BACKey(numeroDoc, naissance, expiration))
            }

            val out = JSONObject().put("ok", true).put("acces", acces)

            // DG1 : MRZ
            val dg1 = DG1File(ps.getInputStream(PassportService.EF_DG1))
            val mrz = dg1.mrzInfo
            out.put("nom", mrz.primaryIdentifier.replace("<", " ").trim())
            // Fillers become spaces and runs of spaces collapse, so "JEAN<<PAUL" gives "JEAN
            // PAUL".
            out.put("prenom", mrz.secondaryIdentifier.replace("<", " ").replace(Regex("\\s+"), " ").trim())
            out.put("numero_carte", mrz.documentNumber.replace("<", ""))
            // Le numéro CIN est pris dans optionalData1 ; à défaut, dans personalNumber.
            val cin = (mrz.optionalData1 ?: "").replace("<", "")
                .ifEmpty { mrz.personalNumber?.replace("<", "") ?: "" }
            out.put("cin", cin)
            out.put("naissance", date(mrz.dateOfBirth, true))
            out.put("expiration", date(mrz.dateOfExpiry, false))
            // Any gender other than MALE or FEMALE, or none, becomes an empty string.
            out.put("sexe", when (mrz.gender?.toString()) { "MALE" -> "M"; "FEMALE" -> "F"; else -> "" })
            out.put("nationalite", mrz.nationality ?: "")

            // Diagnostic : numéros des groupes de données présents (d'après EF.COM)
            val dgs = mutableListOf<Int>()
            // If EF.COM cannot be read, the list stays empty, and the loop below then tries every
            // one of DG11, DG12 and DG13.
            try {
                for (t in COMFile(ps.getInputStream(PassportService.EF_COM)).tagList) {
                    // Tags with no data-group number are skipped one by one.
                    try { dgs.add(LDSFileUtil.lookupDataGroupNumberByTag(t)) } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
            out.put("groupes", JSONArray(dgs))

            // DG11 : nom complet + infos personnelles
            try {
                // A DG11 failure is reported in dg11_erreur and does not stop the read; the same
                // file is read again in the loop below.
                val dg11 = DG11File(ps.getInputStream(PassportService.EF_DG11))
                // "<<" is replaced first so a double filler yields one space rather than two.
                out.put("nom_complet", dg11.nameOfHolder?.replace("<<", " ")?.replace("<", " ")?.trim() ?: "")
                out.put("autres_noms", JSONArray(dg11.otherNames ?: listOf<String>()))
                out.put("numero_personnel", dg11.personalNumber ?: "")
                out.put("lieu_naissance", dg11.placeOfBirth?.joinToString(" ")?.replace("<", " ")?.trim() ?: "")
                out.put("adresse", dg11.permanentAddress?.joinToString(" ")?.replace("<", " ")?.trim() ?: "")
                out.put("telephone", dg11.telephone ?: "")
                out.put("profession", dg11.profession ?: "")
            } catch (e: Exception) {
                out.put("dg11_erreur", e.message ?: e.javaClass.simpleName)
            }

            // DG11..13 : textes bruts, et champs nommés (clé camelCase suivie de sa valeur).
            val textes = JSONArray()   // format dg/texte
            val national = JSONObject() // champs nommés + valeur
            for ((n, fid) in listOf(11 to PassportService.EF_DG11,
                12 to PassportService.EF_DG12, 13 to PassportService.EF_DG13)) {
                // Groups are skipped only when EF.COM was read and does not list them.
                if (dgs.isNotEmpty() && !dgs.contains(n)) continue
                try {
                    val data = ps.getInputStream(fid).readBytes()
                    // The structured TLV walk is preferred; the loose byte scan is used only when
                    // it yields nothing.
                    val vals = textesTlv(data).ifEmpty { textesLisibles(data) }
                    vals.forEach { textes.put(JSONObject().put("dg", n).put("texte", it)) }
                    // Champ nommé : <nomDuChamp> suivi de <valeur>
                    var i = 0
                    // Pairs a camelCase-shaped entry with the next non-camelCase one, so
                    // ["fieldName","ABC"] gives national.fieldName = "ABC" and skips both; two
                    // keys in a row advance by one.
                    while (i < vals.size - 1) {
                        if (vals[i].matches(Regex("^[a-z][a-z0-9]*[A-Z][A-Za-z0-9]*$")) &&
                            !vals[i + 1].matches(Regex("^[a-z][a-z0-9]*[A-Z][A-Za-z0-9]*$"))) {
                            // The first value for a key wins across DG11..13.
                            if (!national.has(vals[i])) national.put(vals[i], vals[i + 1])
                            i += 2
                        } else i++
                    }
                } catch (_: Exception) {}
            }
            out.put("textes", textes)
            out.put("national", national)

            // DG2 : photo (JPEG ou JPEG2000)
            try {
                val faceInfos = DG2File(ps.getInputStream(PassportService.EF_DG2)).faceInfos
                // Only the first image among all face records is used.
                val img = faceInfos.flatMap { it.faceImageInfos }.firstOrNull()
                if (img != null) {
                    val bytes = ByteArray(img.imageLength)
                    // readFully throws if the stream is shorter than imageLength; the outer catch
                    // then leaves out any photo field.
                    DataInputStream(img.imageInputStream).readFully(bytes)
                    val fmt = img.mimeType ?: ""
                    val bmp = when {
                        fmt == "image/jpeg" -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        fmt.contains("jp2") || fmt.contains("jpeg2000") ->
                            try { JP2Decoder(bytes).decode() } catch (_: Throwable) { null }
                        else -> null
                    }
                    if (bmp != null) {
                        try {
                            val bos = ByteArrayOutputStream()
                            // Every decoded image is re-encoded as JPEG at quality 90 so the
                            // consumer always receives one format, as a data URL.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos)
                            out.put("photo", "data:image/jpeg;base64," +
                                    Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP))
                        } catch (_: Exception) {}
                    } else {
                        // Photo non décodable : seul son format est remonté
                        out.put("photo_format", fmt.ifEmpty { "inconnu" })
                    }
                }
            } catch (_: Exception) {}

            // Reader mode is stopped before success is delivered, so further taps are ignored.
            arreter()
            surResultat(out)
        } catch (e: Exception) {
            val m = e.message ?: e.javaClass.simpleName
            // Loss of the card is recognised only by the text of the exception message.
            val perdu = m.contains("Tag was lost", true) || m.contains("TagLostException", true)
            val msg = when {
                perdu -> "La carte a bougé : gardez-la collée au téléphone 3 secondes."
                // Messages mentioning PACE, BAC, 6300 or mutual authentication are treated as
                // rejected access data.
                m.contains("PACE", true) || m.contains("BAC", true) ||
                    m.contains("6300") || m.contains("Mutual authentication", true) ->
                    "Code refusé : vérifiez le CAN (6 chiffres au recto) ou rescannez la bande MRZ."
                else -> "Lecture impossible : $m"
            }
            // garder=true keeps reader mode and enCours, so the next tap retries with the same
            // data, and sets encore=true for the consumer.
            erreur(msg, true)
        } finally {
            // Runs on success and on failure; a close error is ignored.
            try { iso.close() } catch (_: Exception) {}
        }
    }

    /** Valeurs de chaîne dans les tags primitifs ASN.1 (DG11..13). */
    private fun textesTlv(data: ByteArray): List<String> {
        val res = mutableListOf<String>()

        // Walks data between debut and fin, recursing into constructed values up to depth 12;
        // malformed input ends the current level with a return instead of throwing.
        fun parcourirTlv(res: MutableList<String>, debut: Int, fin: Int, depth: Int) {
            var p = debut
            while (p < fin && depth < 12) {
                val t0 = data[p].toInt() and 0xFF
                // Bytes 0x00 and 0xFF between elements are skipped as padding.
                if (t0 == 0 || t0 == 0xFF) { p++; continue }
                val constructed = t0 and 0x20 != 0
                p++
                if (t0 and 0x1F == 0x1F) { while (p < fin && data[p].toInt() and 0x80 != 0) p++; p++ }
                if (p >= fin) return
                var len = data[p].toInt() and 0xFF
                p++
                if (len == 0x80) return
                // Long-form length, at most three bytes; for example 0x82 0x01 0x2C gives nb=2 and
                // len=0x012C=300.
                if (len > 0x80) {
                    val nb = len and 0x7F
                    if (nb > 3 || p + nb > fin) return
                    len = 0
                    repeat(nb) { len = (len shl 8) or (data[p].toInt() and 0xFF); p++ }
                }
                // A length that would run past the enclosing range ends this level.
                if (len < 0 || p + len > fin) return
                if (constructed) parcourirTlv(res, p, p + len, depth + 1)
                else if (len > 0) {
                    try {
                        // UTF-8 strict : rejette le binaire, garde les accents (é à ç)
                        // et les lettres arabes.
                        val s = Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(data, p, len)).toString()
                        // Fillers and whitespace are normalised before the checks that follow.
                        val t = s.replace("<", " ").replace(Regex("\\s+"), " ").trim()
                        // rejette les textes contenant un caractère de contrôle
                        if (t.isNotEmpty() &&
                            t.none { it.isISOControl() } &&
                            t.any { it.isLetterOrDigit() }
                        ) res.add(t)
                    } catch (_: Exception) { /* binaire -> ignoré */ }
                }
                // Advances past the value for both constructed and primitive elements.
                p += len
            }
        }

        // An unexpected exception keeps the strings gathered up to that point.
        try { parcourirTlv(res, 0, data.size, 0) } catch (_: Exception) {}
        return res
    }

    /** Repli : suites lisibles (lettres, chiffres, ponctuation) des octets décodés en UTF-8. */
    private fun textesLisibles(data: ByteArray): List<String> {
        // Lenient decoding: invalid bytes become replacement characters, which break the readable
        // runs.
        val c = String(data, Charsets.UTF_8)
        // A run starts with a letter or digit and has at least two more allowed characters; it is
        // kept only with three or more letters, and duplicates are dropped in order of appearance.
        return Regex("[\\p{L}\\p{N}][\\p{L}\\p{N} '\\-/,.<]{2,}").findAll(c)
            .map { it.value.replace("<", " ").replace(Regex("\\s+"), " ").trim() }
            .filter { t -> t.count { it.isLetter() } >= 3 }
            .distinct().toList()
    }

    // YYMMDD -> YYYY-MM-DD ; siècle pivot pour la date de naissance (+2000 par défaut)
    private fun date(s: String?, naissanceDate: Boolean): String {
        // Anything other than exactly six digits yields an empty string.
        if (s == null || s.length != 6 || !s.all { it.isDigit() }) return ""
        val aa = s.substring(0, 2).toInt()
        // For birth dates, a two-digit year above the current one means the 1900s: in a year
        // ending in 25, "850312" gives 1985-03-12 and "100312" gives 2010-03-12. Expiry years are
        // always 2000 plus the two digits.
        val an = if (naissanceDate && aa > Calendar.getInstance().get(Calendar.YEAR) % 100) 1900 + aa else 2000 + aa
        return "%04d-%s-%s".format(an, s.substring(2, 4), s.substring(4, 6))
    }

    /**
     * Without garder, reader mode stops; the result is always ok=false, and encore echoes garder.
     */
    private fun erreur(message: String, garder: Boolean = false) {
        if (!garder) arreter()
        surResultat(JSONObject().put("ok", false).put("erreur", message).put("encore", garder))
    }

    private companion object {
        /**
         * Only NFC-A and NFC-B are polled; NFC-F and NFC-V cards are not detected.
         */
        const val FLAGS = NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
    }
}
