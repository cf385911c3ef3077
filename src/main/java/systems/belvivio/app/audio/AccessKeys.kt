/*
 * Models per-theme read access for an access key and seals it for its readers. Each Portee is
 * immutable: withFull, withOthers and withTheme return modified copies. profileOf matches a scope
 * to a preset through norm. summary, reads and text render it as prose, and sens decides whether a
 * change opens or narrows access. Portee round-trips through JSON: parse moves consigne texts into
 * consignes and other object values into kept, and toJson writes those back only while the version
 * still matches. sealScope encrypts the JSON for the box and its readers, openScope decrypts it
 * back, and encodeToken/decodeToken carry a 32-byte private key.
 */
package systems.belvivio.app.audio

import android.icu.text.ListFormatter
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.audio.AudioEnvelope

/**
 * Clés d'accès : ce qu'une personne a le droit de lire, thème par thème, et le
 * scellement de ce réglage.
 *
 * Pour chaque thème, on choisit la version lisible : complète, pseudonymisée,
 * anonymisée, aucune, ou une consigne libre. « Autres » vaut pour tous les thèmes
 * sans réglage propre. Le confidentiel et les enregistrements partagés sont des
 * cases à part ; les bornes de temps (depuis, jusqu'à) sont gardées telles quelles.
 */
object AccessKeys {

    // Les versions d'un réglage, de la plus fermée à la plus ouverte (leur rang).
    val VERSIONS = listOf("aucune", "anonymise", "pseudonymise", "complete")

    /** Le réglage à consigne : une instruction libre au lieu d'une version. */
    const val CONSIGNE = "consigne"
    /** Limite d'un texte de consigne (caractères). */
    const val CONSIGNE_MAX = 600

    /** La clé des « autres » thèmes, le réglage par défaut. */
    const val OTHERS = ""

    /** La case « vie privée » ; complète dans le réglage par défaut. */
    const val PERSONAL = "personal"

    /** Le préfixe d'un jeton de clé d'accès. */
    const val PREFIX = "cak_"

    /** Le libellé de l'accès complet. */
    val FULL: String
        get() = L.t(R.string.access_keys_acces_complet)

    /** Le libellé d'un réglage qui ne correspond à aucun préfait. */
    val CUSTOM: String
        get() = L.t(R.string.access_keys_personnalise)

    /** Les réglages préfaits, avec leur libellé ; le premier est l'accès complet. */
    val PRESETS: List<Pair<String, Portee>> = listOf(
        FULL to Portee(
            themes = mapOf(PERSONAL to "complete"), autres = "complete",
            confidentiel = true, partages = true,
        ),
        L.t(R.string.access_keys_vie_privee_complete_professionnel_pseudo) to Portee(),
        L.t(R.string.access_keys_tout_pseudonymise) to Portee(themes = emptyMap(), autres = "pseudonymise"),
        L.t(R.string.access_keys_tout_anonymise) to Portee(themes = emptyMap(), autres = "anonymise"),
        L.t(R.string.access_keys_vie_privee_seulement_complete) to Portee(autres = "aucune"),
        L.t(R.string.access_keys_tout_complet_hors_confidentiel) to Portee(themes = emptyMap(), autres = "complete"),
    )

    /** L'ordre des choix sur une ligne de la grille. */
    val CHOICES = listOf("complete", "pseudonymise", "anonymise", "aucune")

    /**
     * Vrai si le réglage ouvre tout : tous les thèmes et le reste en complet, le
     * confidentiel et les enregistrements partagés compris.
     */
    fun isFull(p: Portee): Boolean =
        p.autres == PRESETS[0].second.autres &&
            (p.themes[PERSONAL] ?: p.autres) == "complete" &&
            p.themes.values.all { it == "complete" } &&
            p.confidentiel && p.partages

    /**
     * La case « Accès complet » : cocher donne l'accès complet, décocher un réglage
     * vierge ; les bornes de temps sont gardées.
     */
    fun withFull(p: Portee, on: Boolean): Portee {
        // Unchecking does not restore the previous scope but falls back to the Portee() defaults,
        // with the personal theme complete and the rest pseudonymised; only the time bounds carry
        // over.
        val base = if (on) PRESETS[0].second else Portee()
        return base.copy(depuis = p.depuis, jusqua = p.jusqua)
    }

    /**
     * Le réglage sous une forme comparable aux préfaits : sans bornes de temps, sans
     * thèmes réglés comme le reste, avec la vie privée toujours explicite.
     */
    private fun norm(portee: Portee): Portee {
        // Themes set the same as autres change nothing, so they are dropped; a scope listing
        // work=pseudonymise with autres=pseudonymise then compares equal to one listing no themes.
        val themes = portee.themes.filter { (e, v) -> e != PERSONAL && v != portee.autres }
        // PERSONAL is taken out above and put back here with an explicit value (falling back to
        // autres), so a preset with emptyMap() and a scope naming personal at the same level
        // normalise alike.
        val personal = portee.themes[PERSONAL] ?: portee.autres
        return portee.copy(themes = themes + (PERSONAL to personal), depuis = null, jusqua = null)
    }

    /** Le libellé du préfait qui correspond au réglage, sinon celui du réglage maison. */
    fun profileOf(p: Portee): String =
        PRESETS.firstOrNull { (_, q) -> norm(q) == norm(p) }?.first ?: CUSTOM

    /** Nettoie une consigne saisie : espaces rognés et regroupés, longueur bornée. */
    fun cleanConsigne(s: String?): String =
        (s ?: "").trim().replace(Regex("\\s+"), " ").take(CONSIGNE_MAX)

    /** Le réglage qui vaut : toute valeur inconnue retombe en « aucune ». */
    fun effective(v: String): String =
        if (v in CHOICES || v == CONSIGNE) v else "aucune"

    /** Le libellé d'un réglage. */
    fun label(v: String): String = when (v) {
        "anonymise" -> L.t(R.string.access_keys_anonymisee)
        "pseudonymise" -> L.t(R.string.access_keys_pseudonymisee)
        "complete" -> L.t(R.string.access_keys_complete)
        CONSIGNE -> L.t(R.string.access_keys_consigne)
        else -> "rien"
    }

    /** Le réglage, avec son contenu quand c'est une consigne. */
    fun valueLabel(p: Portee, key: String, v: String): String =
        if (v == CONSIGNE) {
            // Inserts the stored instruction text for that key into the label; a key with no
            // stored text shows an empty string.
            L.t(R.string.access_keys_consigne_texte, (p.consignes[key] ?: ""))
        } else label(effective(v)).replaceFirstChar { it.uppercase() }

    /** Le réglage d'Autres. Une consigne n'est gardée que pour la version consigne ;
     *  quitter ce réglage efface son texte. */
    fun withOthers(p: Portee, version: String, consigne: String? = null): Portee {
        // Text is stored, cleaned, under the OTHERS key only when the version is consigne; any
        // other version removes it, so consignes holds text only for keys currently set to
        // consigne.
        val consignes = if (version == CONSIGNE) p.consignes + (OTHERS to cleanConsigne(consigne))
            else p.consignes - OTHERS
        // La version importée n'est gardée que si le nouveau réglage est le même.
        val kept = p.kept[OTHERS]?.get("version")?.asString
        // Example: an imported object {"version":"complete",…} survives setting autres to complete
        // again, but switching to anonymise drops it, so toJson then writes the plain string.
        return p.copy(
            autres = version,
            consignes = consignes,
            kept = if (kept == version) p.kept else p.kept - OTHERS,
        )
    }

    /** L'étiquette d'un thème : notre case réservée s'appelle « Vie privée ». */
    fun themeLabel(t: String): String =
        if (t == PERSONAL) L.t(R.string.access_keys_vie_privee) else t

    /** Le réglage d'un thème ; une version null retire le thème. */
    fun withTheme(p: Portee, key: String, version: String?, consigne: String? = null): Portee {
        // Removing a theme makes it fall back to autres everywhere it is read (versionOf, sens,
        // summary).
        val themes = if (version == null) p.themes - key else p.themes + (key to version)
        val consignes = if (version == CONSIGNE) p.consignes + (key to cleanConsigne(consigne))
            else p.consignes - key
        // Même logique que pour Autres : la version importée ne reste que si le réglage
        // la rétablit à l'identique.
        val kept = if (version == null) p.kept - key
        else {
            // The imported object stays only when the new version equals its stored version; any
            // other value discards it, as withOthers does.
            val keptVersion = p.kept[key]?.get("version")?.asString
            if (keptVersion == version) p.kept else p.kept - key
        }
        return p.copy(themes = themes, consignes = consignes, kept = kept)
    }

    /** Les thèmes à réglage propre, hors vie privée. */
    fun themed(p: Portee): Map<String, String> =
        p.themes.filterKeys { it != PERSONAL }

    /** L'adjectif court d'une valeur de case, après « pour <thèmes> » ou « pour le reste ». */
    private fun short_(v: String): String = when (v) {
        "anonymise" -> L.t(R.string.access_keys_anonymise)
        "pseudonymise" -> L.t(R.string.access_keys_pseudonymise)
        "complete" -> L.t(R.string.access_keys_complet)
        CONSIGNE -> L.t(R.string.access_keys_consigne_court)
        else -> L.t(R.string.access_keys_rien)
    }

    /**
     * Le réglage résumé en une ligne, groupé par version : les thèmes qui s'écartent du
     * reste sont nommés (au plus deux, sinon le premier et le nombre des autres), puis
     * vient le reste.
     */
    fun summary(p: Portee, name: (String) -> String = ::themeLabel): String {
        // A fully open scope is reported by the preset label before any grouping.
        if (isFull(p)) return FULL
        // Unknown versions count as aucune for grouping and wording.
        val base = effective(p.autres)
        // A theme is listed on its own when its effective version differs from the rest, or when
        // both are consigne but the texts differ. Example: autres consigne "A" and work consigne
        // "B" puts work in the list.
        val own = p.themes.filter {
            effective(it.value).let { q -> q != base || (it.value == CONSIGNE && p.consignes[it.key] != p.consignes[OTHERS]) }
        }.mapValues { effective(it.value) }
        // Nothing deviates, so one phrase covers everything.
        if (own.isEmpty()) return L.t(R.string.access_keys_pour_tout, short_(base))
        // Dans chaque groupe, la vie privée vient en tête.
        val parts = listOf("complete", "pseudonymise", "anonymise", CONSIGNE, "aucune").mapNotNull { q ->
            val keys = own.filterValues { it == q }.keys
            if (keys.isEmpty()) null
            else {
                    // The sort is stable, so the other themes keep map order and only PERSONAL
                    // moves to the front.
                    val list = keys.sortedBy { if (it != PERSONAL) 1 else 0 }
                    // Example: {personal, work, health} all anonymised gives the first name plus a
                    // count of 2 others; two keys are joined by the current language's "and".
                    val what = if (keys.size <= 2) ListFormatter.getInstance(L.locale()).format(list.map { name(it) })
                    else L.t(R.string.access_keys_autres_themes, name(list[0]), keys.size - 1)
                    L.t(R.string.access_keys_pour, short_(q)) + what
                }
            }
        // The phrase for the rest always comes last, and groups are separated by " · ".
        return (parts + L.t(R.string.access_keys_pour_reste, short_(base))).joinToString(" · ")
    }

    /**
     * Ce que la personne lira, en une phrase : une partie par version des thèmes qui
     * s'écartent du reste, puis le reste, les enregistrements partagés et l'exclusion
     * du coffre.
     */
    fun reads(p: Portee, name: (String) -> String = ::themeLabel): String {
        val base = effective(p.autres)
        val own = p.themes.filter {
            effective(it.value).let { q -> q != base || (it.value == CONSIGNE && p.consignes[it.key] != p.consignes[OTHERS]) }
        }.mapValues { effective(it.value) }
        // With no theme deviating, one phrase covers all, chosen by base and partages.
        if (own.isEmpty()) {
            if (base == "aucune")
                return L.t(R.string.access_keys_lira, L.t(R.string.access_keys_lira_rien))
            // partages chooses between the wording for everything and the wording for the person's
            // own recordings only.
            val all = L.t(if (p.partages) R.string.access_keys_lira_tout else R.string.access_keys_lira_vos_enregistrements)
            val phrases = listOf("$all ${manner(base)}", L.t(R.string.access_keys_lira_sauf_coffre))
            return L.t(R.string.access_keys_lira, phrases.joinToString(", "))
        }
        val phrases = mutableListOf<String>()
        // aucune is left out here because it reads as an exclusion and is worded separately below.
        for (q in listOf("complete", "pseudonymise", "anonymise", CONSIGNE)) {
            val keys = own.filterValues { it == q }.keys
            if (keys.isNotEmpty()) phrases.add("${readsNames(name, keys)} ${manner(q)}")
        }
        val rien = own.filterValues { it == "aucune" }.keys
        if (rien.isNotEmpty()) phrases.add(L.t(R.string.access_keys_lira_sans, readsNames(name, rien)))
        // The rest is described last among the theme parts; when it is aucune, it reads as
        // "nothing else".
        phrases.add(if (base == "aucune") L.t(R.string.access_keys_lira_rien_dautre) else L.t(R.string.access_keys_lira_le_reste, manner(base)))
        if (p.partages) phrases.add(L.t(R.string.access_keys_lira_partages))
        // The vault exclusion is mentioned only when the rest is readable at all.
        if (base != "aucune") phrases.add(L.t(R.string.access_keys_lira_sauf_coffre))
        return L.t(R.string.access_keys_lira, phrases.joinToString(", "))
    }

    /** Le nom d'un thème, avec une majuscule en tête quand c'est la vie privée. */
    private fun readsLabel(name: (String) -> String, t: String): String =
        name(t).let { if (t == PERSONAL && it.isNotEmpty()) it[0].uppercase() + it.substring(1) else it }

    /** Les thèmes d'une même version, nommés : vie privée d'abord, puis par ordre
     *  alphabétique ; au-delà de deux, le premier et le nombre des autres. */
    private fun readsNames(name: (String) -> String, keys: Collection<String>): String {
        // Unlike summary, names are sorted here with PERSONAL first, then the others
        // alphabetically, case-insensitively.
        val list = keys.sortedWith(compareBy<String> { if (it != PERSONAL) 1 else 0 }.thenBy { it.lowercase() })
        return when (list.size) {
            1 -> readsLabel(name, list[0])
            2 -> L.t(R.string.access_keys_lira_et, readsLabel(name, list[0]), readsLabel(name, list[1]))
            else -> L.t(R.string.access_keys_lira_et_autres_themes, readsLabel(name, list[0]), list.size - 1)
        }
    }

    /** La manière de lire d'une version. */
    private fun manner(v: String): String = when (v) {
        "anonymise" -> L.t(R.string.access_keys_lira_anonymise)
        "pseudonymise" -> L.t(R.string.access_keys_lira_pseudonymise)
        "complete" -> L.t(R.string.access_keys_lira_en_entier)
        CONSIGNE -> L.t(R.string.access_keys_lira_consigne)
        else -> L.t(R.string.access_keys_lira_rien)
    }

    /** Le rang d'un réglage (0 = rien … 3 = complet) ; inconnu = rien. */
    private fun rank(v: String): Int = VERSIONS.indexOf(v).coerceAtLeast(0)

    /**
     * Le sens d'un changement de réglage : « elargir » seulement si rien n'est fermé
     * (versions des thèmes et du reste, confidentiel, partages, consignes, bornes de
     * temps) ; sinon « restreindre ».
     */
    fun sens(old: Portee?, new: Portee): String {
        // With no previous scope, any scope counts as widening.
        if (old == null) return "elargir"
        // Uses the union of keys so added or removed themes are compared through the autres
        // fallback. Example: old work=complete (3), new has no work and autres pseudonymise (2),
        // so 2 < 3 gives restreindre.
        for (k in old.themes.keys + new.themes.keys) {
            val before = old.themes[k] ?: old.autres
            val after = new.themes[k] ?: new.autres
            if (rank(after) < rank(before)) return "restreindre"
        }
        // Compared separately so themes named in neither map are covered.
        if (rank(new.autres) < rank(old.autres)) return "restreindre"
        if (old.confidentiel && !new.confidentiel) return "restreindre"
        if (old.partages && !new.partages) return "restreindre"
        // Toute consigne nouvelle ou changée compte comme une restriction.
        if (new.consignes.any { (k, v) -> old.consignes[k] != v }) return "restreindre"
        // Un début nul vaut « depuis toujours » : le reculer ouvre, l'avancer ferme.
        if ((new.depuis ?: "") > (old.depuis ?: "")) return "restreindre"
        // Une fin nulle vaut « sans fin » : en poser une ou l'avancer ferme.
        if (old.jusqua == null && new.jusqua != null) return "restreindre"
        // Dates are compared as strings; moving an existing end earlier narrows access.
        if (new.jusqua != null && old.jusqua != null && new.jusqua < old.jusqua) return "restreindre"
        // Also returned when nothing changed at all.
        return "elargir"
    }

    /** Le jeton d'une clé privée : le préfixe suivi de la clé en base64url. */
    fun encodeToken(privateKey: ByteArray): String = PREFIX + AudioEnvelope.b64u(privateKey)

    /** La clé privée d'un jeton, ou null s'il est mal formé ou ne fait pas 32 octets. */
    fun decodeToken(token: String): ByteArray? = runCatching {
        // Surrounding whitespace is tolerated.
        val s = token.trim()
        // A missing prefix throws here, and runCatching turns that into null.
        require(s.startsWith(PREFIX))
        val key = AudioEnvelope.unb64u(s.removePrefix(PREFIX))
        // A key of the wrong length yields null without throwing.
        if (key.size != 32) null else key
    }.getOrNull()

    /**
     * Chiffre [plain] sous une clé de données neuve, enveloppée pour chaque destinataire
     * (nom, clé publique) ; la clé de données est effacée ensuite.
     */
    fun seal(plain: ByteArray, recipients: List<Pair<String, ByteArray>>, ref: String, type: String = "application/json"): JsonObject {
        // Each seal gets a fresh data key, so separate seals share no key.
        val dek = AudioEnvelope.newDataKey()
        // The finally block wipes the data key even when encryption or wrapping throws.
        try {
            val out = ByteArrayOutputStream()
            // The whole ciphertext is built in memory before being encoded.
            AudioEnvelope.encrypt(dek, ByteArrayInputStream(plain), out)
            val envelope = JsonObject().apply {
                addProperty("v", 1)
                addProperty("ref", ref)
                addProperty("cipher", "aes-256-gcm-stream-64k")
                addProperty("plain_type", type)
                addProperty("plain_bytes", plain.size)
                add("recipients", JsonArray().apply {
                    for ((name, publicKey) in recipients) {
                        // Each recipient adds every entry jsonFor returns, all bound to the same
                        // data key, ref and name.
                        for (entry in WrapEntries.jsonFor(dek, publicKey, ref, name)) add(entry)
                    }
                })
            }
            // Envelope metadata goes out alongside the base64url ciphertext.
            return JsonObject().apply {
                add("envelope", envelope)
                addProperty("ciphertext", AudioEnvelope.b64u(out.toByteArray()))
            }
        } finally {
            // Zeroes the data key after use, on both success and failure.
            dek.fill(0)
        }
    }

    /** Scelle le réglage pour la boîte et un seul membre. */
    fun sealScope(portee: Portee, keyPublic: ByteArray, boxPublic: ByteArray, memberName: String, memberPublic: ByteArray): JsonObject =
        sealScope(portee, keyPublic, boxPublic, listOf(memberName to memberPublic))

    /** Scelle le réglage pour la boîte et les lecteurs ; chaque clé publique n'est
     *  enveloppée qu'une fois. */
    fun sealScope(portee: Portee, keyPublic: ByteArray, boxPublic: ByteArray, readers: List<Pair<String, ByteArray>>): JsonObject {
        // The box is always first, so when a reader has the same public key, distinctBy keeps the
        // box entry and drops the reader.
        val recipients = (listOf("rivoli" to boxPublic) + readers).distinctBy { AudioEnvelope.b64u(it.second) }
        val bytes = portee.toJson().toString().toByteArray(Charsets.UTF_8)
        // The ref embeds kid(keyPublic) and ends in ":portee", which ties the envelope to this
        // key's scope.
        return seal(bytes, recipients, "acces:${AudioEnvelope.kid(keyPublic)}:portee")
    }

    /** Le réglage ouvert à partir de sa version scellée par [sealScope]. */
    fun openScope(sealed: JsonObject, memberPrivate: ByteArray): Portee {
        // The decrypted bytes must be UTF-8 JSON for a single object; otherwise asJsonObject
        // throws.
        val plain = SealedText.plain(sealed, memberPrivate)
        return Portee.parse(JsonParser.parseString(String(plain, Charsets.UTF_8)).asJsonObject)
    }

    /**
     * Un réglage : version par thème, version du reste, confidentiel, partages, bornes
     * de temps, consignes par thème et versions importées gardées telles quelles.
     */
    data class Portee(
        val themes: Map<String, String> = mapOf(PERSONAL to "complete"),
        val autres: String = "pseudonymise",
        val confidentiel: Boolean = false,
        val partages: Boolean = false,
        val depuis: String? = null,
        val jusqua: String? = null,
        val consignes: Map<String, String> = emptyMap(),
        val kept: Map<String, JsonObject> = emptyMap(),
    ) {

        /** La valeur d'un thème en JSON : la consigne, la version importée si elle
         *  correspond toujours, sinon la version seule. */
        private fun value(key: String, v: String): JsonElement =
            if (v == CONSIGNE) {
                // A consigne is written as an object holding its version and its text, with an
                // empty string when no text is stored.
                JsonObject().apply {
                    addProperty("version", CONSIGNE)
                    addProperty("consigne", consignes[key] ?: "")
                }
            } else {
                // A kept object is reused only if its "version" is a primitive equal to the
                // current value; deepCopy keeps the output separate from the stored object.
                val keptVersion = kept[key]?.get("version")?.takeIf { it.isJsonPrimitive }?.asString
                // getValue cannot fail here, because a non-null keptVersion means the key exists
                // in kept.
                if (keptVersion == v) kept.getValue(key).deepCopy() else JsonPrimitive(v)
            }

        /**
         * Null bounds are left out, so parse reads them back as null.
         */
        fun toJson(): JsonObject = JsonObject().apply {
            add("themes", JsonObject().apply {
                for ((key, v) in themes) add(key, value(key, v))
            })
            // autres is encoded under the OTHERS key, so it gets the same consigne and kept
            // handling as a theme.
            add("autres", value(OTHERS, autres))
            addProperty("confidentiel", confidentiel)
            addProperty("partages", partages)
            depuis?.let { addProperty("depuis", it) }
            jusqua?.let { addProperty("jusqua", it) }
        }

        /** La version qui vaut pour un thème cherché par libellé ou identifiant (sans
         *  tenir compte de la casse), sinon celle du reste. */
        fun versionOf(label: String, id: String? = null): String {
            // Both label and id are lowercased; the first theme in map order whose key matches
            // either one wins.
            val wanted = setOfNotNull(label.lowercase(), id?.lowercase())
            return themes.entries.firstOrNull { it.key.lowercase() in wanted }?.value ?: autres
        }

        /** Le réglage détaillé, une partie par thème puis le reste et les cases à part. */
        fun text(name: (String) -> String = AccessKeys::themeLabel): String = buildList {
            // Personal first, the others in map order.
            for ((key, v) in themes.entries.sortedBy { if (it.key != PERSONAL) 1 else 0 }) {
                add(name(key) + " : " + label(v))
            }
            add(L.t(R.string.access_keys_autres_themes_theme_incertain, label(autres)))
            add(L.t(if (confidentiel) R.string.access_keys_confidentiel_inclus else R.string.access_keys_confidentiel_exclu))
            add(L.t(if (partages) R.string.access_keys_miens_ceux_quon_me_partage else R.string.access_keys_miens_seulement))
            // Shown only when a bound exists; a missing side uses the start or present label.
            if (depuis != null || jusqua != null) {
                add(L.t(
                    R.string.access_keys_x,
                    depuis ?: L.t(R.string.access_keys_debut),
                    jusqua ?: L.t(R.string.access_keys_present),
                ))
            }
        }.joinToString(" ; ")

        companion object {
            fun parse(o: JsonObject): Portee {
                // Insertion-ordered maps keep the document's order for later output.
                val consignes = LinkedHashMap<String, String>()
                val kept = LinkedHashMap<String, JsonObject>()

                // La version d'une valeur ; range au passage consignes et versions importées.
                fun read(key: String, element: JsonElement?): String? {
                    // A null value drops the theme, and for autres the default applies.
                    if (element == null || element.isJsonNull) return null
                    // Plain strings are taken as is, even unknown ones; effective maps those to
                    // aucune when displayed.
                    if (element.isJsonPrimitive) return element.asString
                    if (!element.isJsonObject) return null
                    val obj = element.asJsonObject
                    // An object without a string version counts as aucune.
                    val version = obj.get("version")?.takeIf { it.isJsonPrimitive }?.asString ?: "aucune"
                    if (version == CONSIGNE) {
                        val text = cleanConsigne(obj.get("consigne")?.takeIf { it.isJsonPrimitive }?.asString)
                        // An empty instruction after cleaning counts as aucune and is not stored.
                        if (text.isEmpty()) return "aucune"
                        consignes[key] = text
                        return CONSIGNE
                    }
                    // Any other object is stored whole, so toJson can write it back unchanged
                    // while the version holds.
                    kept[key] = obj
                    return version
                }

                // A themes value that is not an object yields no themes. An empty key is skipped
                // because it would clash with OTHERS.
                val themes = o.get("themes")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()
                    ?.mapNotNull { (k, v) ->
                        k.takeIf { it.isNotEmpty() }?.let { key -> read(key, v)?.let { key to it } }
                    }?.toMap() ?: emptyMap()
                // Missing autres defaults to pseudonymise, matching the Portee default.
                val autres = read(OTHERS, o.get("autres")) ?: "pseudonymise"
                // Absent flags read as false.
                val confidentiel = o.get("confidentiel")?.asBoolean ?: false
                val partages = o.get("partages")?.asBoolean ?: false
                // Bounds are kept as raw strings; JSON null is treated as absent.
                val depuis = o.get("depuis")?.takeIf { !it.isJsonNull }?.asString
                val jusqua = o.get("jusqua")?.takeIf { !it.isJsonNull }?.asString
                return Portee(themes, autres, confidentiel, partages, depuis, jusqua, consignes, kept)
            }
        }
    }
}
