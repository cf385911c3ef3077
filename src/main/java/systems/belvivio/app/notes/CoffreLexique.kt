package systems.belvivio.app.notes

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.reglages.ConclaveMemory

/**
 * Le lexique du coffre joint : le texte en clair du Lexique, scelle sous
 * la ref serveur `lexicon:vault`. Les parties propres a un appareil
 * vivent sous `lexicon:<id>:vault` et se fusionnent par [merge].
 */
object CoffreLexique {

    const val UPLOAD_FIELD = "vault_lexicon"

    /** La cle de l'objet remis dans [handOver]. */
    const val HANDED = "vault-lexicon"
    /** Longueur maximale du texte remis par [handed]. */
    const val HANDED_MAX_CHARS = 4000

    /** Taille maximale du blob en clair accepte par [seal]. */
    const val MAX_BYTES = 64 * 1024

    /** La ref serveur du lexique complet. */
    const val REF = "lexicon:vault"

    /** Une partie de lexique propre a un appareil, ouverte par [openPart]. */
    data class Part(
        val id: String,
        val createdAt: String,
        val recording: String?,
        val from: String?,
        val entries: List<Entry>,
    )

    fun partRef(id: String): String = "lexicon:$id:vault"

    /** La valeur primitive du champ [k], sinon null. */
    private fun JsonObject.str(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Ouvre une partie scellee sous [partRef]. null = illisible (ref
     * inattendue, autre type d'objet, dechiffrement ou JSON en echec).
     */
    fun openPart(id: String, sealed: JsonObject, key: ByteArray): Part? = runCatching {
        val env = sealed.getAsJsonObject("envelope")
        if (env?.str("ref") != partRef(id)) return null
        val json = JsonParser.parseString(String(SealedText.plain(sealed, key), Charsets.UTF_8)).asJsonObject
        if (json.str("kind") != "lexicon-part") return null
        val source = json.get("source")?.takeIf { it.isJsonObject }?.asJsonObject
        val entries = json.get("entries")?.takeIf { it.isJsonArray }?.asJsonArray?.let { arr ->
            arr.mapNotNull { element ->
                val o = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val value = o.str("value")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                val heard = o.get("heard")?.takeIf { it.isJsonArray }?.asJsonArray?.let { h ->
                    h.mapNotNull { item ->
                        item.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
                    }
                } ?: emptyList()
                Entry(o.str("kind") ?: "terms", value, heard)
            }
        } ?: emptyList()
        Part(
            id = id,
            createdAt = json.str("created_at").orEmpty(),
            recording = source?.str("recording"),
            from = source?.str("from"),
            entries = entries,
        )
    }.getOrNull()

    /**
     * Ouvre l'enveloppe serveur du lexique complet (ref [REF]).
     * null = illisible (ref inattendue, dechiffrement ou JSON en echec).
     */
    fun openCurrent(sealed: JsonObject, key: ByteArray, version: String?): Current? =
        runCatching {
            if (sealed.getAsJsonObject("envelope")?.str("ref") != REF) return null
            val json = JsonParser.parseString(String(SealedText.plain(sealed, key), Charsets.UTF_8)).asJsonObject
            Current(
                text = ConclaveMemory.clean(json.str("text").orEmpty()),
                updatedAt = json.str("updated_at"),
                version = version,
            )
        }.getOrNull()

    /** Une entree : sa rubrique (kind), la valeur et ses mal-entendus. */
    data class Entry(
        val kind: String,
        val value: String,
        val heard: List<String> = emptyList(),
    )

    /** Le lexique en clair ouvert depuis le serveur. */
    data class Current(val text: String, val updatedAt: String?, val version: String?)

    fun rubrique(kind: String): String = when (kind) {
        "people" -> L.t(R.string.coffre_lexique_personnes)
        "orgs" -> L.t(R.string.coffre_lexique_organisations)
        else -> "Termes"
    }

    /** Le titre de la section des mal-entendus. */
    private val heardLabel: String
        get() = L.t(R.string.coffre_lexique_souvent_mal_entendus)

    private val HEARD_LINE = Regex("""^Pas\s+(.+?)\s+:\s+(.*)$""")
    private val QUOTED = Regex("\"([^\"]+)\"")

    /** Une ligne de mal-entendus → (valeur, [mal-entendus]), sinon null. */
    fun heardOf(line: String): Pair<String, List<String>>? {
        val m = HEARD_LINE.matchEntire(line.trim()) ?: return null
        val heard = QUOTED.findAll(m.groupValues[2]).map { it.groupValues[1].trim() }
            .filter { it.isNotEmpty() }.toList()
        return if (heard.isEmpty()) null else m.groupValues[1].trim() to heard
    }

    /** La ligne de mal-entendus d'une valeur. */
    fun heardLine(means: String, said: List<String>): String =
        L.t(R.string.coffre_lexique_pas, means) + said.joinToString(", ") { L.quote(it) }

    /**
     * Fusion pure des parties dans le texte, de la plus ancienne a la plus
     * recente : une valeur deja presente n'est pas dupliquee, une valeur
     * nouvelle s'ajoute a sa rubrique, et les mal-entendus se fusionnent
     * dans la ligne existante de la valeur.
     */
    fun merge(text: String, parts: List<Part>): String {
        var lines = ConclaveMemory.clean(text)
        for (part in parts.sortedBy { it.createdAt }) {
            for (entry in part.entries) lines = withEntry(lines, entry)
        }
        return lines
    }

    fun withEntry(text: String, e: Entry): String {
        val clean = ConclaveMemory.norm(e.value)
        if (clean.isEmpty()) return ConclaveMemory.clean(text)
        val out = ConclaveMemory.clean(text).split('\n').toMutableList()
        if (out.size == 1 && out[0].isEmpty()) out.clear()
        var present = false
        var targetDeletion = -1
        var section = ""
        for (i in out.indices) {
            val line = out[i]
            if (line.startsWith("#")) {
                section = line.trimStart('#').trim().lowercase()
                continue
            }
            if (line.isEmpty() || section.contains("consigne")) continue
            val item = line.removePrefix("- ").removePrefix("* ").removePrefix("•").trim()
            val del = heardOf(item)
            if (del != null) {
                if (ConclaveMemory.norm(del.first) == clean) targetDeletion = i
                continue
            }
            if (ConclaveMemory.norm(item) == clean) {
                present = true
                out[i] = e.value.trim()
            }
        }
        var lines = ConclaveMemory.clean(out.joinToString("\n"))
        if (!present) lines = Lexique.withLine(lines, rubrique(e.kind), e.value)
        val heard = e.heard.filter {
            val n = ConclaveMemory.norm(it)
            n.isNotEmpty() && n != clean
        }
        if (heard.isEmpty()) return lines
        if (targetDeletion >= 0) {
            val all = lines.split('\n').toMutableList()
            val idx = all.indexOfFirst { line ->
                val (raw, _) = heardOf(line.removePrefix("- ").trim()) ?: return@indexOfFirst false
                ConclaveMemory.norm(raw) == clean
            }
            if (idx >= 0) {
                val (_, existing) = heardOf(all[idx].removePrefix("- ").trim())!!
                val merged = (existing + heard).distinctBy { ConclaveMemory.norm(it) }
                all[idx] = heardLine(e.value.trim(), merged)
                return ConclaveMemory.clean(all.joinToString("\n"))
            }
        }
        return Lexique.withLine(lines, heardLabel, heardLine(e.value.trim(), heard.distinctBy { ConclaveMemory.norm(it) }))
    }

    /** Le nombre de lignes d'entrees, hors section des consignes. */
    fun count(text: String): Int =
        Lexique.sections(text).filter { !it.title.equals(L.t(R.string.coffre_lexique_consignes), ignoreCase = true) }
            .sumOf { it.lines.size }

    /** Le blob en clair du lexique : {"kind":"lexicon","text":...,"updated_at":...}. */
    fun plain(text: String, now: String): ByteArray = JsonObject().apply {
        addProperty("kind", "lexicon")
        addProperty("text", ConclaveMemory.clean(text))
        addProperty("updated_at", now)
    }.toString().toByteArray(Charsets.UTF_8)

    /** Scelle le texte complet du lexique pour les lecteurs, sous la ref [REF]. */
    fun seal(text: String, readers: List<Pair<String, ByteArray>>, now: String): JsonObject {
        val plain = plain(text, now)
        if (plain.size > MAX_BYTES) {
            throw IllegalArgumentException(L.t(R.string.coffre_lexique_lexique_trop_lourd_64_ko))
        }
        return AccessKeys.seal(plain, readers, REF).apply {
            addProperty("objet", "lexique")
            addProperty("plain_sha256", SealedText.sha256(plain))
        }
    }

    /** Le body d'envoi : l'objet scelle, les parties repliees et la version (ou null). */
    fun putBody(sealed: JsonObject, folded: List<String>, version: String?): JsonObject =
        JsonObject().apply {
            add("sealed", sealed)
            add("folded", JsonArray().also { a -> folded.forEach { a.add(it) } })
            if (version == null) add("version", JsonNull.INSTANCE) else addProperty("version", version)
        }

    /** Le lexique remis, scelle pour la boite [boxPublic] sous
     *  `unseal:vault-lexicon`. null = rien a remettre. */
    fun handOver(text: String, boxPublic: ByteArray): JsonObject? {
        val body = handed(text) ?: return null
        val plain = JsonObject().apply {
            add("objects", JsonObject().apply {
                add(HANDED, JsonObject().apply { addProperty("text", body) })
            })
        }.toString().toByteArray(Charsets.UTF_8)
        return AccessKeys.seal(plain, listOf("boite" to boxPublic), "unseal:vault-lexicon")
    }

    /** Le texte des entrees sans les consignes, borne a [HANDED_MAX_CHARS].
     *  null = aucune entree. */
    fun handed(text: String): String? =
        withoutInstructions(text).take(HANDED_MAX_CHARS).takeIf { count(it) > 0 }

    /** Le texte sans les sections de consignes (titre compris). */
    fun withoutInstructions(text: String): String {
        var section = ""
        val kept = ConclaveMemory.clean(text).split('\n').filter { line ->
            if (line.startsWith("#")) section = line.trimStart('#').trim().lowercase()
            !section.contains("consigne")
        }
        return ConclaveMemory.clean(kept.joinToString("\n"))
    }

}
