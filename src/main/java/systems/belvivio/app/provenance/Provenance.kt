/*
 * Turns a server payload into ready-to-show provenance tiles: where an element comes from, where
 * it is kept and who can see it. parse reads the server's own tiles per field, recording builds a
 * Recording from the payload's `recording` block, and of prefers the server tile for a Kind,
 * rebuilding one from the Recording otherwise. access, names and versionLabel supply the shared
 * wording. All JSON reads go through the tolerant obj, str and strings helpers, so malformed
 * fields fall back instead of throwing.
 */
package systems.belvivio.app.provenance

import android.icu.text.ListFormatter
import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * On dit d'où vient un élément et jusqu'où il va.
 */
object Provenance {

    /**
     * These are getters, so L.t runs again on every read rather than once.
     */
    val SERVER: String get() = L.t(R.string.provenance_serveur_conclave)
    val CORRECTED: String get() = L.t(R.string.provenance_corrige_par_vous)
    val ALL_MEMBERS: String get() = L.t(R.string.provenance_tous_membres_conclave)

    /** Le bloc `provenance` (sous `recording` ou à la racine) : par champ, la phrase déjà prête à afficher. */
    fun parse(root: JsonObject?): Map<String, Tile> {
        // The block under `recording` wins; the root-level `provenance` block is read only when
        // the first lookup yields no object.
        val prov = obj(obj(root, "recording"), "provenance")
            ?: obj(root, "provenance")
            ?: return emptyMap()
        // An entry missing any of `from`, `stored` or `access` is dropped whole, so a field never
        // gets a partly filled Tile.
        return prov.entrySet().mapNotNull { (key, el) ->
            val v = el.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            key to Tile(str(v, "from") ?: return@mapNotNull null,
                str(v, "stored") ?: return@mapNotNull null,
                str(v, "access") ?: return@mapNotNull null)
        }.toMap()
    }

    /**
     * Propriété et partage d'un enregistrement.
     */
    data class Recording(
        val mine: Boolean = true,
        val owner: String? = null,
        val conclave: Boolean = false,
        val members: List<String> = emptyList(),
        val sharedVersion: String? = null,
    )

    /**
     * Lit `recording` ; tout champ absent reprend celui de [fallback].
     */
    fun recording(
        root: JsonObject?,
        fallback: Recording = Recording(),
        known: Map<String, String> = emptyMap(),
    ): Recording {
        /**
         * Without a `recording` object the fallback is returned unchanged, including its members
         * and version.
         */
        val rec = obj(root, "recording") ?: return fallback
        val sharing = obj(rec, "sharing")
        /**
         * strings turns non-primitive elements into "" rather than dropping them, so ids and names
         * stay aligned by index for the zip below.
         */
        val ids = strings(sharing, "members").orEmpty()
        val names = strings(sharing, "member_names").orEmpty()
        // Les identifiants et leur nom tiennent en un même ordre sur les deux rangs, sinon on ne réconcilie rien.
        val own = if (names.size == ids.size) {
            // A name that is blank or just repeats its id is skipped: ids [u-1, u-2] with names
            // [Ana, u-2] give only {u-1: Ana}.
            ids.zip(names).filter { (id, n) -> n.isNotBlank() && n != id }.toMap()
        } else {
            emptyMap()
        }
        // Les noms connus passent avant ceux du partage.
        val aliases = own + known
        /**
         * An absent `members` array leaves this null, so fallback.members is used; an empty array
         * gives an empty list and overrides the fallback.
         */
        val members = sharing?.get("members")?.takeIf { it.isJsonArray }?.asJsonArray?.let { arr ->
            var unnamed = 0
            arr.mapNotNull { el ->
                if (el.isJsonObject) {
                    // Membre sous forme d'objet : son nom, sinon le nom connu de son identifiant.
                    str(el.asJsonObject, "name") ?: str(el.asJsonObject, "id")?.let { aliases[it] ?: run { unnamed++; null } }
                } else if (el.isJsonPrimitive) {
                    // Chaîne : nom connu, sinon identifiant compté à part, sinon telle quelle.
                    val raw = el.asString.trim()
                    // Example: "Bob" is kept as is, while an unknown "u-42" matches PERSON_ID and
                    // only raises the unnamed count.
                    if (raw.isEmpty()) null else aliases[raw] ?: if (PERSON_ID.matches(raw)) { unnamed++; null } else raw
                } else {
                    null
                }
            } + if (unnamed == 0) {
                emptyList()
            } else {
                listOf(
                    if (unnamed == 1) {
                        L.t(R.string.provenance_autre_membre)
                    } else {
                        L.t(R.string.provenance_autres_membres, unnamed)
                    },
                )
            }
        }
        /**
         * Each field falls back separately, so a payload with only `mine` keeps the fallback's
         * owner, sharing and version.
         */
        return Recording(
            mine = rec.get("mine")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: fallback.mine,
            owner = str(obj(rec, "owner"), "name") ?: fallback.owner,
            conclave = sharing?.get("conclave")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: fallback.conclave,
            members = members ?: fallback.members,
            sharedVersion = str(obj(rec, "shared"), "version")
                ?.takeIf { it != "complete" }
                ?: fallback.sharedVersion,
        )
    }

    /**
     * Enum arguments are evaluated once, when the class initializes, so label and from keep the
     * text L.t returned at that moment.
     */
    enum class Kind(val key: String, val label: String, val from: String) {
        TITLE("title", L.t(R.string.provenance_titre),
            L.t(R.string.provenance_classement_automatique_ou_nom_appareil)),
        SUMMARY("summary", L.t(R.string.provenance_resume),
            L.t(R.string.provenance_ecrit_par_classement_automatique_partir)),
        TODOS("todos", L.t(R.string.provenance_to_dos),
            L.t(R.string.provenance_releves_par_classement_automatique_dans)),
        THEMES("themes", L.t(R.string.provenance_themes),
            L.t(R.string.provenance_classement_automatique_apres_themes_conc)),
        SPEAKERS("speakers", L.t(R.string.provenance_voix),
            L.t(R.string.provenance_separation_voix_puis_noms_donnes)),
        CALENDAR("calendar", L.t(R.string.provenance_evenement_agenda),
            L.t(R.string.provenance_agenda_relie_cet_enregistrement)),
        TRANSCRIPT("transcript", L.t(R.string.provenance_texte),
            L.t(R.string.provenance_transcrit_partir_audio)),
        AUDIO("audio", "L'audio",
            L.t(R.string.provenance_carte_envoyee_par_telephone_conclave)),
        SHARE("share", L.t(R.string.provenance_partage),
            L.t(R.string.provenance_partage_par_son_auteur)),
    }

    /**
     * Tuile d'un élément : celle du serveur si elle existe, sinon reconstruite depuis [r].
     */
    fun of(kind: Kind, server: Map<String, Tile>, r: Recording, corrected: Boolean = false): Tile {
        // A rebuilt tile always carries SERVER as its stored value.
        val base = server[kind.key] ?: Tile(fallbackFrom(kind, r), SERVER, access(r))
        // copy with one positional argument replaces only the first component, the origin that
        // parse fills from `from`; stored and access stay the same.
        return if (corrected) base.copy(CORRECTED) else base
    }

    /** Origine d'un élément quand le serveur n'en donne pas. */
    private fun fallbackFrom(kind: Kind, r: Recording): String {
        val version = r.sharedVersion
        if (kind == Kind.SHARE) {
            // With owner Ana and version "anonymise", the result is the shared-by phrase for Ana
            // followed directly by the version phrase, with no separator.
            return listOfNotNull(
                r.owner?.let { L.t(R.string.share_sheet_partage_par, it) } ?: kind.from,
                version?.let { L.t(R.string.provenance_version, versionLabel(it)) },
            ).joinToString("")
        }
        // AUDIO keeps its fixed origin even when a frozen version exists.
        return if (version != null && kind != Kind.AUDIO) {
            L.t(
                R.string.provenance_version_figee_par_partage,
                versionLabel(version),
                r.owner ?: "l'auteur",
            )
        } else {
            kind.from
        }
    }

    /** Qui a accès à l'enregistrement. */
    fun access(r: Recording): String = when {
        // Sharing with the whole conclave takes precedence over an explicit member list.
        r.mine -> when {
            r.conclave -> L.t(R.string.provenance_vous_tous_membres_conclave)
            r.members.isNotEmpty() ->
                names(listOf(L.t(R.string.profile_activity_vous)) + r.members)
            else -> L.t(R.string.profile_activity_vous)
        }
        else -> {
            // The owner label is placed first, ahead of the member names.
            val owner = r.owner?.let { "$it (l'auteur)" } ?: L.t(R.string.provenance_auteur)
            when {
                r.conclave -> L.t(R.string.provenance_tous_membres_conclave_2, owner)
                r.members.isNotEmpty() ->
                    names(listOf(owner) + r.members.map {
                        // Recipients named "toi" or "vous", in any case, are written as "vous", so
                        // duplicates can then be merged by names.
                        if (it.equals("toi", true) || it.equals("vous", true)) "vous" else it
                    })
                else -> L.t(R.string.provenance_vous_personnes_avec_qui_il, owner)
            }
        }
    }

    /** Couche d'un lexique. */
    enum class Layer { PERSONAL, GLOBAL, CONCLAVE, ADDITION, PACK }

    /** Tuile d'une entrée de lexique selon sa couche. */
    fun lexicon(layer: Layer, title: String? = null, enabled: Boolean = true): Tile = when (layer) {
        // Every lexicon tile reports SERVER as its storage, and only the personal layer is limited
        // to the user alone.
        Layer.PERSONAL ->
            Tile(L.t(R.string.provenance_lexique_personnel), SERVER, L.t(R.string.provenance_vous_uniquement))
        Layer.GLOBAL ->
            Tile(L.t(R.string.provenance_lexique_conclave) + (title?.let { " ($it)" } ?: ""), SERVER, ALL_MEMBERS)
        Layer.CONCLAVE -> Tile(
            title?.let { L.t(R.string.provenance_lexique_conclave_2, it) } ?: L.t(R.string.provenance_lexique_conclave),
            SERVER,
            ALL_MEMBERS,
        )
        Layer.ADDITION ->
            Tile(L.t(R.string.provenance_ajout_accepte_par_admin), SERVER, ALL_MEMBERS)
        Layer.PACK -> Tile(
            "Pack ${title ?: L.t(R.string.provenance_secteur)}, ${
                if (enabled) {
                    L.t(R.string.provenance_active_par_admin)
                } else {
                    L.t(R.string.provenance_pas_active)
                }
            }",
            SERVER,
            ALL_MEMBERS,
        )
    }

    /** Tuile d'un partage ; celle du serveur passe avant. */
    fun share(
        owner: String?,
        version: String?,
        recipients: List<String>,
        conclave: Boolean,
        server: Tile? = null,
    ): Tile {
        // A server tile is returned as is and ignores every other argument.
        if (server != null) return server
        val from = listOfNotNull(
            owner?.let { L.t(R.string.share_sheet_partage_par, it) } ?: L.t(R.string.provenance_partage_par_vous),
            version?.let { L.t(R.string.provenance_version, versionLabel(it)) },
        ).joinToString("")
        val access = when {
            conclave -> ALL_MEMBERS
            // Without recipients, access names the owner if there is one, and otherwise the user
            // only.
            recipients.isEmpty() ->
                owner?.let { L.t(R.string.provenance_vous, it) } ?: L.t(R.string.provenance_vous_uniquement)
            else -> names(listOf(owner ?: L.t(R.string.profile_activity_vous)) + recipients)
        }
        return Tile(from, SERVER, access)
    }

    /**
     * Duplicates go before counting: [A, B, A, C] becomes "A, B, and C", and five distinct names
     * give the first three plus the phrase for two others.
     */
    fun names(list: List<String>): String {
        val names = list.distinct()
        return when {
            names.isEmpty() -> ""
            names.size == 1 -> names[0]
            names.size <= 4 -> ListFormatter.getInstance(L.locale()).format(names)
            // Au-delà de quatre, trois noms puis le nombre des autres.
            else -> names.take(3).joinToString(", ") + L.t(R.string.provenance_autres, names.size - 3)
        }
    }

    /** Libellé d'une version partagée ; sans version, la version complète. */
    fun versionLabel(v: String?): String = when (v) {
        // Unknown version keys come back unchanged as their own label.
        null, "complete" -> L.t(R.string.access_keys_complete)
        "anonymise" -> L.t(R.string.access_keys_anonymisee)
        "pseudonymise" -> L.t(R.string.access_keys_pseudonymisee)
        "personnalisee" -> L.t(R.string.membres_api_personnalisee)
        else -> v
    }

    // JSON tolérant : un champ absent n'est pas une erreur.

    private fun obj(o: JsonObject?, k: String): JsonObject? =
        o?.get(k)?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Returns null when the key is missing or is not an array, so callers can tell it apart from
     * an empty array.
     */
    private fun strings(sharing: JsonObject?, key: String): List<String>? =
        sharing?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.map { if (it.isJsonPrimitive) it.asString else "" }

    /**
     * Values are trimmed, and an empty result counts as absent, so "  " reads as null.
     */
    private fun str(o: JsonObject?, k: String): String? =
        o?.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifEmpty { null }

    /** Identifiant de membre, `u-…`, `m_…` ou `m-…`. */
    private val PERSON_ID = Regex("""^(?:u-[0-9A-Za-z]+|m[_-][0-9a-f]{6,})$""")
}
