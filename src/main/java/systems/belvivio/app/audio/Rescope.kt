/*
 * Decides which version of a recording may leave for a scope and turns that version into a target
 * object name. plan runs decide and then target on each recording, and sorts the recordings into
 * rewrap, text-pass and nothing buckets. The object also seals bytes for one pinned box, reads
 * exit rows from an access response, and builds sha256 fingerprints and a readable transcript
 * text. The only shared state is the constant RANK table that decide reads.
 */
package systems.belvivio.app.audio

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.audio.AudioEnvelope

/**
 * Rescope : décide quelle version d'un enregistrement peut sortir pour une portée, et sous quel
 * nom d'objet elle est posée.
 */
object Rescope {

    /** Un enregistrement tel qu'il sert à la décision. */
    data class Recording(
        val id: String,
        val passe: String,
        val themes: List<String>,
        val confidential: Boolean,
        val mine: Boolean,
        val at: String?,
        val objets: Set<String>
    )

    /** Rang de chaque version, de la plus fermée (`aucune`) à la plus complète. */
    private val RANK = mapOf("aucune" to 0, "anonymise" to 1, "pseudonymise" to 2, "complete" to 3)

    /**
     * Version partageable d'un enregistrement pour une portée, ou null si rien ne doit sortir.
     * - pas à soi et partage non autorisé→null ; confidentiel sans droit dédié→null ;
     *   hors de la période `depuis`/`jusqua`→null.
     * - plusieurs thèmes→la version de plus bas rang.
     */
    fun decide(
        p: AccessKeys.Portee,
        themes: List<String>,
        confidential: Boolean,
        mine: Boolean,
        at: String?,
        ids: Map<String, String> = emptyMap()
    ): String? {
        /**
         * A recording that is one's own passes this check whatever partages says. Anyone else's
         * recording needs partages.
         */
        if (!mine && !p.partages) return null
        /**
         * A confidential recording leaves only if it is one's own and the scope grants
         * confidentiel. Someone else's confidential recording is always refused.
         */
        if (confidential && !(mine && p.confidentiel)) return null
        /**
         * take(10) keeps only the first ten characters of at. The bounds are compared as strings,
         * so they must use the same fixed-width form.
         */
        val day = (at ?: "").take(10)
        /**
         * A missing at gives an empty day, which skips both bounds, so undated recordings are
         * never excluded by period.
         */
        p.depuis?.let { if (day.isNotEmpty() && day < it) return null }
        p.jusqua?.let { if (day.isNotEmpty() && day > it) return null }
        /**
         * Blank themes are dropped. If none remain, the single null entry is resolved against
         * autres.
         */
        val effectifs = themes.filter { it.isNotBlank() }
        // null = « hors thème » : résolu contre `autres`.
        val versions = (if (effectifs.isEmpty()) listOf<String?>(null) else effectifs.map { it })
            .map { t -> if (t == null) p.autres else p.versionOf(t, ids[t]) }
        /**
         * The lowest rank wins: themes giving complete and pseudonymise yield pseudonymise. A null
         * version, or one absent from RANK, ranks 0 like aucune. If that entry is chosen, a null
         * version returns null here.
         */
        val version = versions.minByOrNull { RANK[it] ?: 0 } ?: return null
        /**
         * Unknown strings are refused too, so only anonymise, pseudonymise or complete come out.
         */
        return if (version == "aucune" || version !in RANK) null else version
    }

    /**
     * Nom de l'objet cible. Avec une politique : `filtre-<politique>`, suffixe `-p`/`-a` selon la
     * version, puis la passe. Sans politique : la passe telle quelle pour `complete`, sinon
     * préfixée `pseudo-` ou `anonyme-`.
     */
    fun target(version: String, passe: String, politique: String? = null): String {
        // For example, policy "Sante_Mentale", anonymise and passe "v2" give
        // "filtre-sante-mentale-a-v2". complete, and any other version, gets no suffix.
        if (politique != null) {
            val s = when (version) { "pseudonymise" -> "-p"; "anonymise" -> "-a"; else -> "" }
            return "filtre-${slug(politique)}$s-$passe"
        }
        // Every version other than complete and pseudonymise falls through to the anonyme- prefix.
        return when (version) {
            "complete" -> passe
            "pseudonymise" -> "pseudo-$passe"
            else -> "anonyme-$passe"
        }
    }

    /** Minuscules, `_`→`-`, ≤24 caractères. */
    private fun slug(id: String): String =
        id.lowercase().replace('_', '-').take(24)

    // ── Le plan ─────────────────────────────────────────────────────────────────────────────

    /**
     * Répartition des enregistrements : ceux dont la cible figure déjà parmi leurs `objets` sont
     * ré-enveloppés, les autres vont à la passe-texte, ceux sans version partageable nulle part.
     */
    data class Plan(
        val rewrap: Map<String, String>,   // id d'enregistrement → objet cible
        val textPass: List<String>,        // ids qui attendent la passe-texte
        val nothing: List<String>          // ids sans version partageable
    )

    /**
     * Each output keeps the input order. A repeated id overwrites its earlier rewrap entry but
     * appears twice in the lists.
     */
    fun plan(
        recs: List<Recording>,
        p: AccessKeys.Portee,
        /** (politique, thèmes) : la première dont un thème correspond donne le préfixe de la cible. */
        politiques: List<Pair<String, List<String>>>,
        ids: Map<String, String> = emptyMap()
    ): Plan {
        val rewrap = LinkedHashMap<String, String>()
        val textPass = ArrayList<String>()
        val nothing = ArrayList<String>()
        for (r in recs) {
            val version = decide(p, r.themes, r.confidential, r.mine, r.at, ids)
            if (version == null) { nothing += r.id; continue }
            // Policies are matched against the raw themes, blanks included, and the first policy
            // in list order wins.
            val politique = politiques.firstOrNull { it.second.any { t -> t in r.themes } }?.first
            val t = target(version, r.passe, politique)
            // A recording is rewrapped only when its target object already exists among its
            // objets. Otherwise it waits for the text pass.
            if (t in r.objets) rewrap[r.id] = t else textPass += r.id
        }
        return Plan(rewrap, textPass, nothing)
    }

    // ── Enveloppe ───────────────────────────────────────────────────────────────────────────

    /** Enveloppe pour la seule boîte épinglée, refusée si sa clé ne figure pas parmi celles proposées. */
    fun sealForBox(plain: ByteArray, pinnedBox: String, offered: List<String>, ref: String): JsonObject {
        // The kid comes from the decoded pinned box key. require throws IllegalArgumentException
        // before any sealing happens.
        val kid = AudioEnvelope.kid(AudioEnvelope.unb64u(pinnedBox))
        require(kid in offered) { L.t(R.string.rescope_cle_conclave_inattendue) }
        // The content is sealed for a single recipient labelled "boite". The pinned box is decoded
        // a second time here.
        return AccessKeys.seal(plain, listOf("boite" to AudioEnvelope.unb64u(pinnedBox)), ref)
    }

    // ── Les sorties ─────────────────────────────────────────────────────────────────────────

    data class Exit(
        val at: String?, val type: String, val what: String, val who: String,
        val recording: String?, val objet: String?, val lien: String?,
        val invitation: String?, val empreinte: String?, val pour: String?,
        val version: String?, val detail: String?
    ) {
        /** Libellé court selon le type de sortie. */
        val pill: String get() = when (type) {
            "super-app" -> L.t(R.string.rescope_sorti_vers_paul)
            "cloud" -> L.t(R.string.rescope_sorti_conclave)
            else -> L.t(R.string.rescope_sorti)
        }
    }

    /**
     * Lit les lignes `access` d'une réponse et ne garde que celles marquées `sortie`.
     * Réponse illisible → liste vide.
     */
    fun exits(body: String): List<Exit> = runCatching {
        // A missing access array yields an empty list. A body that is not a JSON object throws,
        // and getOrElse turns that into an empty list.
        val lignes = JsonParser.parseString(body).asJsonObject.getAsJsonArray("access") ?: JsonArray()
        val out = ArrayList<Exit>()
        for (el in lignes) {
            if (!el.isJsonObject) continue
            val a = el.asJsonObject
            // Rows whose sortie is absent or not a primitive are skipped.
            if (a.get("sortie")?.let { it.isJsonPrimitive && it.asBoolean } != true) continue
            // A ref or pour that is present but not an object makes its cast throw. The whole
            // response then yields an empty list.
            val ref = a.getAsJsonObject("ref")
            out += Exit(
                at = a.str("at"),
                type = a.str("sortie_type") ?: "cle",
                what = a.str("what") ?: "sortie",
                who = a.str("who") ?: "?",
                recording = ref?.str("recording"),
                objet = ref?.str("objet"),
                lien = ref?.str("lien"),
                invitation = ref?.str("invitation"),
                empreinte = a.str("empreinte"),
                pour = a.getAsJsonObject("pour")?.str("nom"),
                version = a.str("version"),
                detail = a.str("detail")
            )
        }
        out
    }.getOrElse { emptyList() }

    /**
     * Arrays, objects and JSON null all give null.
     */
    private fun JsonObject.str(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString

    // ── Empreintes ──────────────────────────────────────────────────────────────────────────

    /** sha256 du JSON compact (sans échappement HTML) de l'élément. */
    fun jsonSha(e: JsonElement): String {
        // With HTML escaping disabled, characters such as < and = stay literal, so the hash covers
        // the plain compact text.
        val s = GsonBuilder().disableHtmlEscaping().create().toJson(e)
        // The hash is taken over the UTF-8 bytes.
        return SealedText.sha256(s.toByteArray(Charsets.UTF_8))
    }

    /** Empreinte d'un courrier : objet, ligne vide, corps. */
    fun mailSha(subject: String, text: String): String =
        SealedText.sha256((subject + "\n\n" + text).toByteArray(Charsets.UTF_8))

    /**
     * Texte lisible d'un transcript : titre, résumé, note entre parenthèses, puis les segments
     * « orateur : texte », tronqué à `max` caractères.
     */
    fun readable(transcript: JsonObject, max: Int = 6000): String {
        val sb = StringBuilder()
        transcript.str("title")?.let { sb.append(it).append("\n\n") }
        transcript.str("summary")?.let { sb.append(it).append("\n\n") }
        transcript.str("note")?.let { sb.append("(").append(it).append(")").append("\n\n") }
        // Missing segments add nothing after the header parts.
        for (el in transcript.getAsJsonArray("segments") ?: JsonArray()) {
            if (!el.isJsonObject) continue
            val s = el.asJsonObject
            // If only one of speaker or text is present, it is written without the separator. If
            // neither is present, an empty line is written.
            sb.append(listOfNotNull(s.str("speaker"), s.str("text")).joinToString(" : ")).append('\n')
        }
        // The text is truncated after it is fully built, then trailing whitespace is trimmed. The
        // result can therefore be shorter than max, which counts UTF-16 chars.
        return sb.toString().take(max).trimEnd()
    }
}
