/*
 * Builds, seals and opens encrypted notes, and builds search request bodies and reads their
 * replies. plain flattens a Note to JSON, and seal encrypts those bytes for the given readers
 * under the reference "note:<id>:vault", tagging the result with the note kind and a SHA-256 of
 * the plaintext. open and dataKey both first require the envelope's ref to equal that reference
 * for the given id, then either decrypt the whole note or only unwrap its data key. matches is a
 * local case- and accent-insensitive word filter, separate from the remote search body.
 */
package systems.belvivio.app.notes

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.audio.WrapEntries
import systems.belvivio.audio.AudioEnvelope

/**
 * Le coffre de notes : forme, scelle et ouvre les notes chiffrées, et forme les
 * corps de recherche et lit leurs réponses.
 */
object Coffre {
    /** Le nom du coffre de notes, voix traduite. */
    val NAME: String get() = L.t(R.string.coffre_coffre_fort_avance)

    /** Voix d'ambiance du coffre. */
    val CARD: String get() = L.t(R.string.coffre_dechiffrables_uniquement_par_vous_ni)

    /** La carte de perte de clé. */
    val KEY_LOSS: String get() = L.t(R.string.coffre_ce_qui_est_dans_coffre)

    /** La carte d'ouverture des notes. */
    val UNSEAL_NOTE: String get() = L.t(R.string.coffre_conclave_ouvre_vos_notes_temps)

    /**
     * Every field is optional; plain writes only the non-null ones, so a Source with all fields
     * null is sealed as an empty object.
     */
    data class Source(
        val recording: String? = null,
        val start: Double? = null,
        val end: Double? = null,
        val base: String? = null,
        val path: String? = null,
    )

    /**
     * updatedAt and version are never written by plain; open takes them from its caller rather
     * than from the sealed content.
     */
    data class Note(
        val id: String,
        val title: String,
        val markdown: String,
        val createdAt: String,
        val source: Source? = null,
        val updatedAt: String? = null,
        val version: String? = null,
    )

    data class Hit(val id: String, val snippet: String)

    /** `n-` + 16 hex. */
    fun newId(random: SecureRandom = SecureRandom()): String {
        // Eight random bytes, each formatted as two lowercase hex digits, give 16 characters after
        // "n-"; bytes 0x0a and 0xff become "0aff".
        val bytes = ByteArray(8).also(random::nextBytes)
        return "n-" + bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * This reference is passed to the seal and checked again by open and dataKey, so an envelope
     * from another note is refused.
     */
    fun ref(id: String): String = "note:" + id + ":vault"

    fun plain(n: Note): JsonObject = JsonObject().apply {
        addProperty("title", n.title)
        addProperty("markdown", n.markdown)
        addProperty("created_at", n.createdAt)
        // A null source omits the "source" key entirely instead of writing an empty object.
        n.source?.let { s ->
            val o = JsonObject()
            s.recording?.let { o.addProperty("recording", it) }
            s.start?.let { o.addProperty("start", it) }
            s.end?.let { o.addProperty("end", it) }
            s.base?.let { o.addProperty("base", it) }
            s.path?.let { o.addProperty("path", it) }
            add("source", o)
        }
    }

    fun seal(n: Note, readers: List<Pair<String, ByteArray>>): JsonObject {
        // The digest below is taken over exactly these bytes, the same ones that get sealed.
        val bytes = plain(n).toString().toByteArray(Charsets.UTF_8)
        val sealed = AccessKeys.seal(bytes, readers, ref(n.id))
        sealed.addProperty("objet", "note")
        sealed.addProperty(
            "plain_sha256",
            SealedText.sha256(bytes),
        )
        return sealed
    }

    /**
     * A missing or non-primitive value yields null; a numeric primitive is returned as its string
     * form.
     */
    private fun str(o: JsonObject, k: String): String? = o[k]?.takeIf { it.isJsonPrimitive }?.asString
    /**
     * Only numeric primitives count, so a string such as "3" gives null.
     */
    private fun num(o: JsonObject, k: String): Double? =
        o[k]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

    /**
     * Déchiffre et lit une note scellée avec la clé donnée. null = refus
     * (enveloppe absente ou d'une autre note, déchiffrement impossible, JSON
     * invalide).
     */
    fun open(
        id: String,
        sealed: JsonObject,
        key: ByteArray,
        updatedAt: String? = null,
        version: String? = null,
    ): Note? = runCatching {
        // An envelope that is not an object throws, and runCatching turns that into null.
        val env = sealed["envelope"]?.asJsonObject ?: return null
        if (str(env, "ref") != ref(id)) return null
        // Failed decryption, invalid JSON or a non-object root all throw here and end as null.
        val inner = JsonParser.parseString(String(SealedText.plain(sealed, key), Charsets.UTF_8)).asJsonObject
        val source = inner["source"]?.takeIf { it.isJsonObject }?.asJsonObject
        // Missing title, markdown or created_at become empty strings rather than a refusal.
        Note(
            id = id,
            title = str(inner, "title").orEmpty(),
            markdown = str(inner, "markdown").orEmpty(),
            createdAt = str(inner, "created_at").orEmpty(),
            source = source?.let {
                Source(
                    str(it, "recording"),
                    num(it, "start"),
                    num(it, "end"),
                    str(it, "base"),
                    str(it, "path"),
                )
            },
            updatedAt = updatedAt,
            version = version,
        )
    }.getOrNull()

    /**
     * Déballe l'enveloppe d'une note avec la clé d'un lecteur et rend la clé de
     * DONNÉES en base64url ; null en cas d'échec.
     */
    fun dataKey(id: String, sealed: JsonObject, key: ByteArray): String? = runCatching {
        val env = sealed["envelope"]?.asJsonObject ?: return null
        if (str(env, "ref") != ref(id)) return null
        // The same note reference is passed to the unwrap as well, along with the envelope's wrap
        // entries.
        val k = AudioEnvelope.unwrap(WrapEntries.list(env), ref(id), key)
        // The finally block zeroes the raw key even when encoding throws.
        try {
            AudioEnvelope.b64u(k)
        } finally {
            // La clé en clair ne reste pas en mémoire.
            k.fill(0)
        }
    }.getOrNull()

    /** Corps `task:"search"`. */
    fun searchBody(q: String, keys: Map<String, String>): JsonObject = JsonObject().apply {
        addProperty("task", "search")
        addProperty("q", q)
        // Each map entry becomes a string property of "keys".
        add("keys", JsonObject().also { ko -> keys.forEach { (k, v) -> ko.addProperty(k, v) } })
    }

    /** Décode la réponse `search` ; liste vide si elle est illisible. */
    fun hits(json: String): List<Hit> = runCatching {
        // A missing "notes" array or any non-object element throws, so the whole reply yields an
        // empty list.
        JsonParser.parseString(json).asJsonObject.getAsJsonArray("notes").mapNotNull {
            val o = it.asJsonObject
            // Entries without a string id are skipped; a missing snippet becomes empty.
            val id = str(o, "id") ?: return@mapNotNull null
            Hit(id, str(o, "snippet").orEmpty())
        }
    }.getOrDefault(emptyList())

    /**
     * La recherche TEXTE EN CLAIR locale : chaque mot de la requête, sans casse
     * ni accents, doit figurer dans le titre ou le corps de la note.
     */
    fun matches(n: Note, query: String): Boolean {
        // Lowercases, decomposes with NFD and strips combining marks, so "Été" becomes "ete".
        fun fold(s: String): String = Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
        val hay = fold("${n.title} ${n.markdown}")
        // Each word only has to appear as a substring: "ete note" matches a title "Été" with body
        // "notes". A blank query leaves no words, so it matches every note.
        return fold(query).split(Regex("\\s+")).filter { it.isNotBlank() }.all { it in hay }
    }

    /**
     * Le titre d'un passage : « Passage de <titre>, <heure> », ou sans titre
     * quand [recordingTitle] est absent ou vide.
     */
    fun passageTitle(recordingTitle: String?, clock: String): String =
        "Passage" + (recordingTitle?.trim()?.takeIf { it.isNotEmpty() }?.let { " de ${L.quote(it)}" }
            .orEmpty()) + ", $clock"
}
