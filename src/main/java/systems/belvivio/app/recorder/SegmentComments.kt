/*
 * Cleans and bounds comment text, formats comments for display and for transcript lines, and reads
 * a recording's comment view from JSON. parseView turns a response body into a View of plain
 * Comments, sealed SealedEntry blobs and readers, using the lenient num/str/bool/objects helpers
 * so that a malformed entry is dropped instead of failing the whole view. A sealed entry becomes a
 * Comment only when its blob's plaintext is passed to opened, which takes the id, author, date and
 * ownership from the entry. body builds the outgoing JSON for a new comment, whose text is meant
 * to pass through text first, bounded by the view's maxText.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Random

/**
 * Commentaires attachés à un passage d'un enregistrement : nettoyage du
 * texte, mise en forme pour l'affichage et la transcription, lecture du
 * JSON des commentaires en clair et des blocs scellés.
 */
object SegmentComments {

    /// Longueur maximale d'un commentaire.
    const val TEXT_MAX = 2000

    /**
     * Texte nettoyé (fins de ligne unifiées, au plus deux retours à la
     * ligne de suite) et borné, ou null s'il est vide ou trop long.
     */
    fun text(raw: String, max: Int = TEXT_MAX): String? {
        // Line endings are unified before the regex runs so that it only has to count \n;
        // "a\r\n\r\n\r\nb" becomes "a\n\n\nb" and then "a\n\nb".
        val clean = raw
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
        // The length is checked after collapsing and trimming, so a raw string longer than max can
        // still pass; blank input yields null.
        return if (clean.isEmpty() || clean.length > max) null else clean
    }

    /**
     * Commentaires qui recouvrent le segment. Un segment sans fin dure une
     * demi-seconde à partir de son début.
     */
    fun of(
        start: Double,
        end: Double?,
        all: List<Comment>,
    ): List<Comment> = all.filter { c ->
        Redactions.hits(
            start,
            end ?: (start + 0.5),
            listOf(Redactions.Range(null, c.start, c.end)),
        )
    }

    /** Identifiant "c-" suivi de 12 chiffres hexadécimaux. */
    fun newId(random: Random = SecureRandom()): String {
        // Each of the six random bytes prints as two lowercase hex digits, negative ones included
        // (byte -1 gives "ff"), so the suffix is always 12 characters.
        val b = ByteArray(6)
        random.nextBytes(b)
        return "c-" + b.joinToString("") { "%02x".format(it) }
    }

    /** Nombre de commentaires, avec le pluriel au-delà de un. */
    fun count(n: Int): String =
        L.t(R.string.segment_comments_commentaire, n, if (n > 1) "s" else "")

    /** Date courte d'un commentaire dans le fuseau donné, vide si illisible. */
    fun date(at: String?, zone: ZoneId = ZoneId.systemDefault()): String = try {
        // A null or offset-less string makes parse throw, which the catch turns into "";
        // atZoneSameInstant keeps the moment and changes only the displayed wall time.
        OffsetDateTime.parse(at).atZoneSameInstant(zone)
            .format(DateTimeFormatter.ofPattern("d MMM HH:mm", L.locale()))
    } catch (_: Throwable) {
        ""
    }

    /** "Nom · date". */
    fun byline(c: Comment, zone: ZoneId = ZoneId.systemDefault()): String {
        // Own comments get the localized "you" label; a blank author falls back to the generic
        // member label.
        val who = if (c.mine) L.t(R.string.profile_activity_vous)
            else c.author.ifBlank { L.t(R.string.segment_comments_membre) }
        // Dropping an empty date leaves just the name, with no dangling separator.
        return listOf(who, date(c.at, zone)).filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /**
     * Ajoute les commentaires, entre crochets, à une ligne de transcription.
     * [named] ajoute le nom de l'auteur quand il est connu. Sans
     * commentaire, la ligne reste telle quelle.
     */
    fun appended(line: String, comments: List<Comment>, named: Boolean = true): String =
        if (comments.isEmpty()) line
        else (listOf(line.trim()) + comments.map { c ->
            val author = if (named && c.author.isNotBlank()) " de ${c.author}" else ""
            // Newlines are flattened so each comment stays on the single transcript line; the
            // filter below drops a blank line, so the result then starts at the first bracket.
            val body = c.text.replace('\n', ' ').trim()
            "[Commentaire$author : $body]"
        }).filter { it.isNotEmpty() }.joinToString(" ")

    // ---- vue lue depuis le JSON -------------------

    /** Commentaire d'un passage. */
    data class Comment(
        val id: String,
        val start: Double,
        val end: Double,
        val text: String,
        val author: String,
        val at: String?,
        val mine: Boolean,
        val pending: Boolean = false,
    )

    /** Commentaire scellé, pas encore ouvert. */
    data class SealedEntry(
        val id: String,
        val author: String,
        val at: String?,
        val mine: Boolean,
        val stale: Boolean,
        val blob: JsonObject,
    )

    /** Vue des commentaires d'un enregistrement. */
    data class View(
        val sealed: Boolean,
        val comments: List<Comment>,
        val blobs: List<SealedEntry> = emptyList(),
        val readers: List<Redactions.Reader> = emptyList(),
        val unknownReaders: List<String> = emptyList(),
        val maxText: Int = TEXT_MAX,
    )

    /**
     * Only JSON numbers count; a numeric string such as "3" gives null, which makes the caller
     * drop the entry.
     */
    private fun num(o: JsonObject, k: String): Double? =
        o[k]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

    /**
     * asString also turns number and boolean primitives into text, so an id of 7 reads as "7".
     */
    private fun str(o: JsonObject, k: String): String? =
        o[k]?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * JSON null is not a primitive and gives false; a string primitive is parsed, so "true" counts
     * as true.
     */
    private fun bool(o: JsonObject, k: String): Boolean =
        o[k]?.takeIf { it.isJsonPrimitive }?.asBoolean == true

    /**
     * A missing key or a non-array value gives an empty list, and non-object elements are skipped.
     */
    private fun objects(o: JsonObject, k: String): List<JsonObject> =
        o[k]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
            ?: emptyList()

    /** Lit la vue des commentaires depuis le JSON. */
    fun parseView(body: String): View {
        // This is the only reader here that does not catch: invalid JSON or a non-object root
        // throws to the caller.
        val root = JsonParser.parseString(body).asJsonObject
        val sealed = bool(root, "sealed")
        fun comment(o: JsonObject): Comment? {
            // A comment needs an id, numeric start and end, and non-blank text; author defaults to
            // "", mine to false and pending to false.
            val id = str(o, "id") ?: return null
            val start = num(o, "start") ?: return null
            val end = num(o, "end") ?: return null
            val text = str(o, "text")?.takeIf { it.isNotBlank() } ?: return null
            return Comment(
                id = id,
                start = start,
                end = end,
                text = text,
                author = str(o, "author").orEmpty(),
                at = str(o, "at"),
                mine = bool(o, "mine"),
            )
        }
        // Une entrée sans blob est écartée.
        fun blob(o: JsonObject): SealedEntry? {
            // The return inside the blob argument exits this function before any SealedEntry is
            // built.
            val id = str(o, "id") ?: return null
            return SealedEntry(
                id = id,
                author = str(o, "author").orEmpty(),
                at = str(o, "at"),
                mine = bool(o, "mine"),
                stale = bool(o, "stale"),
                blob = o["blob"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return null,
            )
        }
        // Un lecteur sans kid ou sans clé publique est écarté.
        fun reader(o: JsonObject): Redactions.Reader? {
            val kid = str(o, "kid") ?: return null
            return Redactions.Reader(
                kid = kid,
                name = str(o, "name").orEmpty(),
                member = str(o, "member").orEmpty(),
                device = bool(o, "device"),
                public = str(o, "public") ?: return null,
            )
        }
        // A fractional max_text is truncated (1500.9 gives 1500), while zero, negative or missing
        // values fall back to TEXT_MAX; non-primitive unknown_readers items are skipped.
        return View(
            sealed = sealed,
            comments = objects(root, "comments").mapNotNull(::comment),
            blobs = objects(root, "blobs").mapNotNull(::blob),
            readers = objects(root, "readers").mapNotNull(::reader),
            unknownReaders = root["unknown_readers"]?.takeIf { it.isJsonArray }
                ?.asJsonArray?.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
                ?: emptyList(),
            maxText = num(root, "max_text")?.toInt()?.takeIf { it > 0 } ?: TEXT_MAX,
        )
    }

    /** Corps JSON d'un nouveau commentaire : passage et texte. */
    fun body(range: Redactions.Range, text: String): JsonObject = JsonObject().apply {
        // The positions are written as JSON numbers, the only form num accepts when the view is
        // read back.
        addProperty("start", range.start)
        addProperty("end", range.end)
        addProperty("text", text)
    }

    /**
     * Le commentaire d'un bloc ouvert : passage et texte viennent du contenu
     * en clair [plain], id, auteur et date de l'entrée. null si le contenu
     * n'a pas cette forme.
     */
    fun opened(e: SealedEntry, plain: String): Comment? = try {
        // Any missing or blank field trips a !! and throws, as does plaintext that is not an
        // object; for example, {"start":1,"end":2,"text":" "} fails the takeIf and so yields null.
        val o = JsonParser.parseString(plain).asJsonObject
        Comment(
            id = e.id,
            start = num(o, "start")!!,
            end = num(o, "end")!!,
            text = str(o, "text")!!.takeIf { it.isNotBlank() }!!,
            author = e.author,
            at = e.at,
            mine = e.mine,
        )
    } catch (_: Throwable) {
        null
    }
}
