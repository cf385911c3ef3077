/*
 * Describes how files are kept in the vault and how they appear. It accepts or refuses an upload
 * by extension, mime and size, names each file by a random id, and derives from that id the
 * references for its envelope, name, map and versions. It builds the JSON bodies for upload and
 * for version requests, and reads the server's listing back into rows. From each row's versions it
 * works out the chips, status words and export names shown, and which kinds may be opened, shared
 * or given. Chunk and part sizes here must agree with the envelope's cipher label and with the
 * part arithmetic.
 */
package systems.belvivio.app.notes

import android.content.Context
import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom
import java.util.Locale
import java.util.TimeZone
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.audio.WrapEntries
import systems.belvivio.app.membres.Assistants
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.audio.AudioEnvelope

// Files kept in the vault: accepted types, sealing references, the listing's
// shape and the words shown for each version of a file.
object CoffreFiles {

    val ADD: String
        get() = L.t(R.string.coffre_files_ajouter_fichier)

    /**
     * Pairs an extension with the mime type sent for it; check returns one of these, and putBody
     * writes both fields.
     */
    data class Type(val ext: String, val mime: String)

    val TYPES: List<Type> = listOf(
        // Documents.
        Type("pdf", "application/pdf"),
        Type("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        Type("doc", "application/msword"),
        // Sheets.
        Type("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        Type("xls", "application/vnd.ms-excel"),
        // Decks.
        Type("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
        Type("ppt", "application/vnd.ms-powerpoint"),
        // Open formats.
        Type("odt", "application/vnd.oasis.opendocument.text"),
        Type("ods", "application/vnd.oasis.opendocument.spreadsheet"),
        Type("odp", "application/vnd.oasis.opendocument.presentation"),
        // Text.
        Type("rtf", "application/rtf"),
        Type("txt", "text/plain"),
        Type("md", "text/markdown"),
        Type("csv", "text/csv"),
        Type("tsv", "text/tab-separated-values"),
        Type("json", "application/json"),
        Type("html", "text/html"),
        Type("htm", "text/html"),
        Type("xml", "application/xml"),
    )

    // Other mime names some apps report for a type of the list, mapped to its extension.
    private val ALIASES: Map<String, String> = mapOf(
        "text/comma-separated-values" to "csv",
        "text/x-markdown" to "md",
        "text/rtf" to "rtf",
        "text/xml" to "xml",
    )

    // What the picker offers: the listed mimes and their aliases.
    val PICKER_TYPES: Array<String> = (TYPES.map { it.mime } + ALIASES.keys).distinct().toTypedArray()

    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes.
     */
    const val MAX_TEXT_BYTES = 4 * 1024 * 1024

    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes; check refuses any known size above this.
     */
    const val MAX_BYTES = 50 * 1024 * 1024L

    /**
     * 8 MiB, the default part size for parts and partRange.
     */
    const val PART_BYTES = 8L * 1024 * 1024

    /**
     * Ok carries the resolved type; Refused carries the words to show the member.
     */
    sealed class Check {
        data class Ok(val type: Type) : Check()
        data class Refused(val reason: String) : Check()
    }

    // The type is found by extension first, then by mime, then by a mime alias.
    fun check(name: String?, mime: String?, size: Long?): Check {
        // The text after the last dot, lowercased: "Notes.TXT" gives "txt", and "archive" or a
        // null name gives "", which matches no listed type.
        val ext = name?.substringAfterLast('.', "")?.lowercase(Locale.ROOT) ?: ""
        // Parameters and spaces are dropped, so "text/CSV; charset=utf-8" becomes "text/csv".
        val m = mime?.lowercase(Locale.ROOT)?.substringBefore(';')?.trim()
        // The extension wins over the mime: "a.pdf" reported as text/plain resolves to pdf, while
        // "data.bin" reported as text/comma-separated-values falls through to the alias and
        // resolves to csv.
        val type = TYPES.firstOrNull { it.ext == ext }
            ?: TYPES.firstOrNull { it.mime == m }
            ?: ALIASES[m]?.let { alias -> TYPES.first { it.ext == alias } }
            ?: return Check.Refused(L.t(R.string.coffre_files_format_non_pris_charge_pdf))
        // An unknown size (null) passes both size checks; a zero or negative size is refused as
        // empty.
        if (size != null && size <= 0L) return Check.Refused(L.t(R.string.coffre_file_flow_fichier_vide))
        if (size != null && size > MAX_BYTES) {
            return Check.Refused(L.t(R.string.coffre_file_flow_fichier_trop_lourd_50_mo))
        }
        return Check.Ok(type)
    }

    /**
     * Queued means the file was handed on for sealing; Refused carries the words to show.
     */
    sealed class Sent {
        object Queued : Sent()
        data class Refused(val reason: String) : Sent()
    }

    /**
     * Resolving the type through check comes first, since this takes the type as given and passes
     * everything to CoffreFileFlow.seal.
     */
    fun send(context: Context, uri: Uri, type: Type, name: String, progress: (Float) -> Unit = {}): Sent =
        CoffreFileFlow(context).seal(uri, type, name, progress)

    // base36 ids.
    private const val ID_ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz"
    /**
     * Always "f-" followed by 20 symbols drawn from the 36-symbol alphabet, which falls inside the
     * 6 to 32 range that validId accepts.
     */
    fun newId(random: SecureRandom = SecureRandom()): String =
        "f-" + (1..20).map { ID_ALPHABET[random.nextInt(ID_ALPHABET.length)] }.joinToString("")
    fun validId(id: String): Boolean = Regex("f-[0-9a-z]{6,32}").matches(id)

    /**
     * The same reference is written into the envelope's "ref" field.
     */
    fun ref(id: String): String = "file:$id:vault"

    // The sealed name's reference.
    fun nameRef(id: String): String = "file:$id:vault:name"

    // The reference of the original's correspondences.
    fun mapRef(id: String): String = "file:$id:vault:map"

    /**
     * wire is the value used in JSON and in version references; RAW has none, so it never appears
     * as a key in a listing's versions.
     */
    enum class Kind(val wire: String?, val letter: String, val label: String, val adjective: String) {
        RAW(null, "B", "Brut", "brute"),
        PSEUDONYMISED(
            "pseudonymised", "P", L.t(R.string.share_sheet_pseudonymisee),
            L.t(R.string.access_keys_pseudonymisee)
        ),
        ANONYMISED(
            "anonymised", "A", L.t(R.string.coffre_files_anonymisee),
            L.t(R.string.access_keys_anonymisee)
        );
        companion object {
            /**
             * Matches only kinds with a wire value, so of(null) and unknown strings return null,
             * and RAW is never returned.
             */
            fun of(wire: String?): Kind? = entries.firstOrNull { it.wire != null && it.wire == wire }
        }
    }

    /**
     * For example, ("f-abc123", ANONYMISED) gives "file:f-abc123:vault:anonymised".
     */
    fun versionRef(id: String, kind: Kind): String = "file:$id:vault:${kind.wire}"

    // The bytes the server stores: the magic, the plain, and a 16-byte tag per 64 KiB chunk.
    fun cipherSize(plain: Long): Long {
        // Ceiling division into 64 KiB chunks, with at least one chunk: 0 bytes gives 1 chunk, and
        // 100,000 bytes gives 2 chunks, so 32 tag bytes are added to the magic and the plain.
        val blocks = maxOf(1L, (plain + 65536L - 1) / 65536L)
        return AudioEnvelope.MAGIC.size + plain + blocks * 16
    }

    /**
     * Ceiling division: 20 MiB in 8 MiB parts gives 3, and 0 bytes gives 0 parts.
     */
    fun parts(bytes: Long, partBytes: Long = PART_BYTES): Int =
        ((bytes + partBytes - 1) / partBytes).toInt()

    // Offset and length of part n, parts numbered 0..parts-1.
    fun partRange(n: Int, bytes: Long, partBytes: Long = PART_BYTES): Pair<Long, Int> {
        // With zero parts the range 0..<0 is empty, so every n fails the requirement.
        val p = parts(bytes, partBytes)
        require(n in 0..<p) { "part $n out of 0..${p - 1}" }
        val start = n.toLong() * partBytes
        // The last part is shortened: for 20 MiB, part 2 starts at 16 MiB and is 4 MiB long; the
        // length always fits an Int because it is at most partBytes.
        return start to minOf(partBytes, bytes - start).toInt()
    }

    // The plaintext of the sealed name.
    fun namePlain(name: String, createdAt: String): JsonObject = JsonObject().apply {
        // Name and creation time go together in one object, which is then sealed separately from
        // the file.
        addProperty("name", name)
        addProperty("created_at", createdAt)
        add("source", JsonObject().apply { addProperty("app", "android") })
    }

    fun envelope(
        id: String,
        mime: String,
        plainBytes: Long,
        recipients: List<AudioEnvelope.Recipient>,
    ): JsonObject = JsonObject().apply {
        // The cipher label names the 64 KiB chunking that cipherSize assumes, so the two must
        // change together.
        addProperty("v", 1)
        addProperty("ref", ref(id))
        addProperty("cipher", "aes-256-gcm-stream-64k")
        addProperty("plain_type", mime)
        addProperty("plain_bytes", plainBytes)
        val wraps = JsonArray()
        for (r in recipients) wraps.add(recipientJson(r))
        add("recipients", wraps)
    }

    /**
     * Both directions go through WrapEntries, so recipients written here read back with
     * recipients().
     */
    fun recipientJson(r: AudioEnvelope.Recipient): JsonObject = WrapEntries.json(r)
    fun recipients(envelope: JsonObject): List<AudioEnvelope.Recipient> = WrapEntries.list(envelope)

    // version is always sent, as null when there is none.
    fun putBody(
        upload: String, envelope: JsonObject, nameSealed: JsonObject,
        type: Type, from: String?,
    ): JsonObject = JsonObject().apply {
        addProperty("upload", upload)
        add("envelope", envelope)
        add("name_sealed", nameSealed)
        addProperty("mime", type.mime)
        addProperty("ext", type.ext)
        // An explicit JSON null is written rather than leaving the field out.
        if (from == null) add("version", JsonNull.INSTANCE)
        else addProperty("version", from)
    }

    /**
     * A missing key, a JSON null, an object or an array all give null; a number primitive is
     * returned as its string form.
     */
    private fun JsonObject.str(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Only numeric primitives count; a string such as "12" gives null.
     */
    private fun JsonObject.long(k: String): Long? =
        get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong

    /**
     * A missing or non-primitive value reads as false.
     */
    private fun JsonObject.bool(k: String): Boolean =
        get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    // ---- listing ----------------------------------------------------------

    data class Version(
        val kind: Kind,
        val version: String?,
        val updatedAt: String?,
        val edited: Boolean,
        val verified: Boolean,
        val stale: Boolean,
    )

    /**
     * Missing flags read as false, so a version with no "verified" field counts as unreviewed.
     */
    fun version(kind: Kind, o: JsonObject): Version = Version(
        kind, o.str("version"), o.str("updated_at"), o.bool("edited"), o.bool("verified"), o.bool("stale")
    )

    data class Row(
        val id: String,
        val nameSealed: JsonObject?,
        val envelope: JsonObject?,
        val mime: String,
        val ext: String,
        val bytes: Long?,
        val storedBytes: Long?,
        val sha256: String?,
        val parts: Int,
        val version: String?,
        val updatedAt: String?,
        val versions: Map<Kind, Version>,
        val grants: Int,
    )

    /**
     * Builds a row from one listing entry, with defaults in place of missing fields.
     */
    fun row(o: JsonObject): Row {
        // Entries whose key is no known kind, or whose value is no object, are skipped.
        val versions = o.getAsJsonObject("versions")?.entrySet()?.mapNotNull { (key, value) ->
            val kind = Kind.of(key)
            // Kind.of never returns RAW, so the versions map holds at most the pseudonymised and
            // anonymised entries.
            if (kind == null || !value.isJsonObject) null else kind to version(kind, value.asJsonObject)
        }?.toMap() ?: emptyMap()
        /**
         * A missing id or mime becomes "", and missing parts or grants become 0, so a row is built
         * even from a sparse entry.
         */
        return Row(
            id = o.str("id") ?: "",
            nameSealed = o.get("name_sealed")?.takeIf { it.isJsonObject }?.asJsonObject,
            envelope = o.get("envelope")?.takeIf { it.isJsonObject }?.asJsonObject,
            mime = o.str("mime") ?: "",
            ext = o.str("ext") ?: "",
            bytes = o.long("bytes"),
            storedBytes = o.long("stored_bytes"),
            sha256 = o.str("sha256"),
            parts = o.long("parts")?.toInt() ?: 0,
            version = o.str("version"),
            updatedAt = o.str("updated_at"),
            versions = versions,
            grants = o.long("grants")?.toInt() ?: 0,
        )
    }

    data class Listing(
        val files: List<Row>,
        val keys: JsonArray?,
        val types: List<Type>?,
        val maxBytes: Long?,
        val partBytes: Long?,
    )

    /**
     * A reply whose root is not a JSON object throws here; missing or null "files" gives an empty list,
     * and a missing "limits" leaves types, maxBytes and partBytes null.
     */
    fun listing(json: String): Listing {
        val root = JsonParser.parseString(json).asJsonObject
        val limits = root.getAsJsonObject("limits")
        /**
         * Type entries without an ext are dropped, and a missing mime becomes "".
         */
        val types = limits?.getAsJsonArray("types")?.mapNotNull { e ->
            e.takeIf { it.isJsonObject }?.asJsonObject?.let { t ->
                t.str("ext")?.let { ext -> Type(ext, t.str("mime") ?: "") }
            }
        }
        val files = root.get("files")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e ->
            e.takeIf { it.isJsonObject }?.let { row(it.asJsonObject) }
        } ?: emptyList()
        val keys = root.getAsJsonArray("keys")
        /**
         * An empty types list is reported as null, the same as an absent one.
         */
        return Listing(
            files,
            keys,
            types?.takeIf { it.isNotEmpty() },
            limits?.long("max_bytes"),
            limits?.long("part_bytes"),
        )
    }

    // One chip for the raw copy, then one per version the file has.
    enum class State { READY, TO_REVIEW, STALE, SENDING }

    /**
     * The raw chip always reads the same whatever its state; other kinds join their label with
     * words for the state.
     */
    data class Tag(val kind: Kind, val state: State) {
        val text: String
            get() = if (kind == Kind.RAW) ONLY_YOU else kind.label + when (state) {
                State.READY -> L.t(R.string.coffre_files_relue)
                State.TO_REVIEW -> L.t(R.string.coffre_files_relire)
                State.STALE -> L.t(R.string.coffre_files_refaire)
                State.SENDING -> " \u00b7 en cours"
            }
        // What the explorer says, rather than displays.
        val spoken: String
            get() = if (kind == Kind.RAW) ONLY_YOU_SPOKEN
                else L.t(R.string.share_sheet_version) + kind.adjective + when (state) {
                    State.READY -> L.t(R.string.coffre_files_relue_2)
                    State.TO_REVIEW -> L.t(R.string.coffre_files_relire_2)
                    State.STALE -> L.t(R.string.coffre_files_refaire_fichier_change)
                    State.SENDING -> ", en cours"
                }
    }

    val ONLY_YOU: String
        get() = L.t(R.string.base_settings_activity_vous_seul)
    val ONLY_YOU_SPOKEN: String
        get() = L.t(R.string.coffre_files_scelle_lisible_vous_seul)
    val NOTHING_SHAREABLE: String
        get() = L.t(R.string.coffre_files_pas_version_partageable)

    /**
     * For a row with an unreviewed pseudonymised version and no anonymised one, the result is [RAW
     * READY, PSEUDONYMISED TO_REVIEW].
     */
    fun tags(row: Row, sending: Set<Kind> = emptySet()): List<Tag> =
        listOf(Tag(Kind.RAW, State.READY)) + listOf(Kind.PSEUDONYMISED, Kind.ANONYMISED).mapNotNull { k ->
            val v = row.versions[k]
            // Sending takes precedence, so a kind being sent gets a chip even before the row has
            // that version; otherwise stale outranks unreviewed.
            when {
                k in sending -> Tag(k, State.SENDING)
                v == null -> null
                v.stale -> Tag(k, State.STALE)
                !v.verified -> Tag(k, State.TO_REVIEW)
                else -> Tag(k, State.READY)
            }
        }

    data class Status(val ok: Boolean, val text: String)

    /**
     * Unreviewed gives only the review prompt; reviewed gives the reviewed words, joined by " · "
     * to the replacement count when one is given.
     */
    fun status(verified: Boolean, replacements: Int? = null): Status =
        if (!verified) Status(false, TO_REVIEW) else Status(
            true, listOfNotNull(
            L.t(R.string.coffre_files_relue_3),
            replacements?.let { replacementsLabel(it) }).joinToString(" · ")
        )

    val TO_REVIEW: String
        get() = L.t(R.string.coffre_files_relire_3)

    /**
     * Zero and one have their own wording; other counts, negatives included, go through the
     * formatted plural string.
     */
    fun replacementsLabel(n: Int): String = when (n) {
        0 -> L.t(R.string.coffre_files_aucun_remplacement)
        1 -> "1 remplacement"
        else -> L.t(R.string.coffre_files_remplacements, n)
    }

    /**
     * Calls status without a count, so no replacement words appear here.
     */
    fun statusLine(kind: Kind, verified: Boolean): String =
        "" + kind.label + " · " + status(verified).text

    val FROM_MAC: String
        get() = L.t(R.string.coffre_files_version_preparer_depuis_mac)

    // "<name> (<kind>).<ext>", with characters unsafe in file names replaced.
    fun exportName(name: String, kind: Kind, ext: String): String {
        // With no dot the whole name is kept: "Report.final.docx" gives "Report.final", and a
        // blank result falls back to a default word.
        val base = name.substringBeforeLast('.', name).trim().ifBlank { L.t(R.string.base_activity_fichier) }
        // Path separators, reserved characters and control characters become "_", and the base is
        // cut to 120 characters.
        val safe = base.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(120)
        val tag = when (kind) {
            Kind.RAW -> "brut"
            Kind.PSEUDONYMISED -> L.t(R.string.coffre_files_pseudonymise)
            Kind.ANONYMISED -> L.t(R.string.coffre_files_anonymise)
        }
        // The raw copy keeps its own extension, with "bin" when blank; versions are text, so
        // "Report.final.docx" pseudonymised ends in ".txt".
        val suffix = if (kind == Kind.RAW) ext.ifBlank { "bin" } else versionExt(ext)
        return "$safe ($tag).$suffix"
    }

    // A version is text: csv and tsv stay, sheets become tsv, everything else txt.
    private val SHEETS = setOf("xlsx", "xls", "ods")
    /**
     * Case is ignored: "XLSX" gives "tsv", "CSV" gives "csv", and "pdf" gives "txt".
     */
    fun versionExt(ext: String): String {
        val e = ext.lowercase()
        return when {
            e == "csv" || e == "tsv" -> e
            e in SHEETS -> "tsv"
            else -> "txt"
        }
    }
    /**
     * Follows versionExt, so an exported version's mime always matches its extension.
     */
    fun versionMime(ext: String): String = when (versionExt(ext)) {
        "csv" -> "text/csv"
        "tsv" -> "text/tab-separated-values"
        else -> "text/plain"
    }

    val TEXT_EXTS = setOf("txt", "md", "csv", "tsv", "json")

    /**
     * Only these plain text kinds are counted as extractable.
     */
    fun extractable(ext: String): Boolean = ext.lowercase() in TEXT_EXTS

    // UTF-8 (with or without BOM), else windows-1252.
    fun text(bytes: ByteArray): String {
        // Only the three leading BOM bytes are dropped; the rest is copied unchanged.
        val data = if (bytes.size >= 3
            && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
        ) bytes.copyOfRange(3, bytes.size) else bytes
        // Strict decoding throws on any invalid UTF-8 sequence instead of inserting replacement
        // characters, which is what triggers the fallback.
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString()
        } catch (e: Throwable) {
            String(data, Charset.forName("windows-1252"))
        }
    }

    // The request for one version of a file; name is left out when absent.
    fun versionAsk(kind: Kind, text: String, name: String?): JsonObject =
        JsonObject().apply {
            // The request holds the kind's wire value and the plain text, with the name added only
            // when present.
            addProperty("kind", kind.wire)
            addProperty("plain_text", text)
            if (name != null) addProperty("name", name)
        }

    /**
     * Optional fields (name, map, rules, template) are left out when null, while entities, edited
     * and made_at are always written.
     */
    fun versionPlain(m: Made): JsonObject = JsonObject().apply {
        addProperty("kind", m.kind.wire)
        addProperty("text", m.text)
        m.name?.let { addProperty("name", it) }
        add("entities", m.entities)
        m.map?.let { add("map", it) }
        addProperty("made_at", m.madeAt)
        addProperty("edited", m.edited)
        m.rules?.let { add("rules", it) }
        m.template?.let { addProperty("template", it) }
    }

    // A version built for the member.
    data class Made(
        val kind: Kind,
        val fromVersion: String?,
        val text: String,
        val name: String?,
        val entities: JsonArray,
        val map: JsonObject?,
        val madeAt: String,
        val edited: Boolean = false,
        val columns: List<List<CoffreTemplates.Column>> = emptyList(),
        val notes: List<String> = emptyList(),
        val rules: JsonObject? = null,
        val template: String? = null,
    )

    /**
     * A missing text or made_at becomes "", and missing entities become an empty array, so later
     * calls can use them without null checks.
     */
    fun made(o: JsonObject, fallbackKind: Kind): Made = Made(
        // A reply with no known kind is filed under the kind that was asked.
        kind = Kind.of(o.str("kind")) ?: fallbackKind,
        fromVersion = o.str("from_version"),
        text = o.str("text").orEmpty(),
        name = o.str("name"),
        entities = o.getAsJsonArray("entities") ?: JsonArray(),
        map = o.get("map")?.takeIf { it.isJsonObject }?.asJsonObject,
        madeAt = o.str("made_at").orEmpty(),
        edited = o.bool("edited"),
        columns = CoffreTemplates.columnsReport(o.get("columns")),
        notes = CoffreTemplates.lines(o.get("notes")),
        rules = o.get("rules")?.takeIf { it.isJsonObject }?.asJsonObject,
        template = o.str("template"),
    )

    // version is always sent, as null when there is none; from_version only when known.
    fun versionBody(
        sealed: JsonObject, m: Made, verified: Boolean, current: String?,
    ): JsonObject = JsonObject().apply {
        // The hash is taken over the UTF-8 bytes of the version text, while only the sealed object
        // carries the text itself.
        add("sealed", sealed)
        addProperty("plain_sha256",
            SealedText.sha256(m.text.toByteArray(Charsets.UTF_8)))
        addProperty("edited", m.edited)
        addProperty("verified", verified)
        m.fromVersion?.let { addProperty("from_version", it) }
        if (current == null) add("version", JsonNull.INSTANCE)
        else addProperty("version", current)
    }

    // Tokens and redaction markers left in a version's text.
    val TOKEN = Regex("""⟦[^⟧\s]{1,40}⟧|\[(?:personne|organisation|masqué|téléphone|lieu privé|retiré|réplique confidentielle|[a-zé ]{2,30} retirée?(?: par la politique)?)\]""")

    val MASK: String
        get() = L.t(R.string.coffre_files_masque)

    /**
     * Returns ranges for both forms, bracketed tokens and square-bracket markers, in the order
     * they occur.
     */
    fun spans(text: String): List<IntRange> = TOKEN.findAll(text).map { it.range }.toList()

    // The text with each token replaced by its name from the map; tokens without one are kept and counted.
    data class Reidentified(val text: String, val names: List<IntRange>, val unknown: Int)

    /**
     * Builds the text again piece by piece, copying what lies between tokens and recording where
     * each inserted name lands.
     */
    fun reidentify(text: String, map: JsonObject?): Reidentified {
        val sb = StringBuilder(); val names = ArrayList<IntRange>(); var unknown = 0; var i = 0
        // Only bracketed tokens are looked up; square-bracket markers stay as they are and are not
        // counted.
        for (m in Regex("""⟦[^⟧\s]{1,40}⟧""").findAll(text)) {
            sb.append(text, i, m.range.first)
            val name = map?.get(m.value)?.takeIf { it.isJsonObject }?.asJsonObject?.str("name")
            // With the map {"⟦a⟧": {"name": "Client"}}, the text "⟦a⟧ and ⟦b⟧" gives "Client and
            // ⟦b⟧", names [0..5] and unknown 1.
            if (!name.isNullOrBlank()) { val s = sb.length; sb.append(name); names.add(s until sb.length) }
            else { unknown++; sb.append(m.value) }
            i = m.range.last + 1
        }
        // Copies whatever follows the last token, or the whole text when there are no tokens.
        sb.append(text, i, text.length)
        return Reidentified(sb.toString(), names, unknown)
    }

    // -- opening and sharing --------------------------------------------------

    // Whether a kind can be opened, and the words for it.
    fun openable(r: Row, k: Kind): Pair<Boolean, String> {
        // Unlike available, an unreviewed version can still be opened; only a missing or stale one
        // cannot.
        if (k == Kind.RAW) return true to L.t(R.string.coffre_files_fichier_tel_quel)
        val v = r.versions[k] ?: return false to L.t(R.string.coffre_files_pas_encore_creee)
        if (v.stale) return false to L.t(R.string.coffre_files_fichier_change_version_refaire)
        return true to status(v.verified).text
    }

    /**
     * Keeps the declared order, so RAW always comes first and is always present.
     */
    fun openChoices(r: Row): List<Kind> =
        Kind.entries.filter { openable(r, it).first }

    // Whether a kind can be shared: versions only once reviewed and not stale.
    fun available(r: Row, k: Kind): Pair<Boolean, String> {
        // A version can be shared only once it is reviewed and not stale; the pseudonymised and
        // anonymised kinds get different words.
        if (k == Kind.RAW) return true to L.t(R.string.coffre_files_fichier_tel_quel)
        val v = r.versions[k] ?: return false to L.t(R.string.coffre_files_pas_encore_creee)
        return if (!v.verified || v.stale) false to L.t(R.string.coffre_files_relire_dabord)
        else true to if (k == Kind.PSEUDONYMISED) L.t(R.string.coffre_files_noms_remplaces_par_jetons)
                     else L.t(R.string.coffre_files_noms_retires)
    }

    // The kinds that may be given to others: never the raw copy.
    fun givable(r: Row): List<Kind> = listOf(Kind.PSEUDONYMISED, Kind.ANONYMISED).filter { k ->
        val v = r.versions[k] ?: false
        // The elvis to false makes a missing version fail the is-Version test, so only reviewed,
        // current versions are kept.
        v is Version && v.verified && !v.stale
    }

    // -- share: the assistants shown in the list ---------------------------

    // Active assistants whose access has not expired, as (id, name).
    fun activeAssistants(all: List<Assistants.Assistant>,
                         now: Long = System.currentTimeMillis()): List<Pair<String, String>> =
        all.filter {
            // An inactive assistant is dropped, an assistant with no expiry is kept, and otherwise
            // the expiry, read as UTC, must lie after now.
            if (!it.active) return@filter false
            val exp = it.expiresAt ?: return@filter true
            val t = Recordings.parseDate(exp, TimeZone.getTimeZone("UTC"))
            t == null || t > now
        }.map { it.id to it.nom }

}
