/*
 * Wraps the server's note, history, search, file and lexicon routes in typed calls over one
 * ServerApi, keeping no other state. Each method builds a route under PREFIX or SPACES, escaping
 * segments with enc or pathPart, and sends a Gson-built JSON body. Most replies pass through read,
 * which turns transport errors into Result errors and parse failures into an unreadable-response
 * error. Saves return Sent instead, split into PROPOSED or SAVED by the reply body, or mapped
 * through NoteDrafts.outcome on failure. Lexicon reads and whole-text saves go to a shared space
 * whenever Lexique.themeOf names one for the root.
 */
package systems.belvivio.app.notes

import android.util.Base64
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * The client side of the conclave notes API under the `/api/conclave/bases` prefix.
 *
 * A 404 that [missing] recognises is reported as [Result.missing].
 *
 * Failures are reported in the returned value: a `Result<T>` holds a value or an error.
 */
class NotesApi(private val api: ServerApi) {

    /**
     * Builds the underlying ServerApi from the settings' base URL and device token.
     */
    constructor(settings: AppSettings) : this(ServerApi(settings.baseUrl, settings.deviceToken))

    /** The outcome of a call: a value, or why there is none. */
    data class Result<T>(
        val value: T? = null,
        val error: String? = null,
        /** The call failed with a 404 that [missing] recognises. */
        val missing: Boolean = false,
        /** The HTTP status behind an error, 0 otherwise. */
        val code: Int = 0,
        /** The raw response body of a successful read. */
        val raw: String? = null,
    )

    /** The outcome of a save. */
    data class Sent(
        val outcome: NoteDrafts.Outcome,
        /** The resulting version, when the server returned one. */
        val version: String? = null,
        /** The server's current version, on a failure. */
        val current: String? = null,
        /** The server's failure text, on an error. */
        val error: String? = null,
    )

    /**
     * A failed call keeps its status and error text. A successful one runs parse on the body, or
     * on an empty string when the body is null, and keeps the body as raw. Any exception thrown by
     * parse becomes the localized unreadable-response error, with code left at 0 and missing left
     * false.
     */
    private fun <T> read(
        r: ServerApi.Raw,
        parse: (String) -> T,
    ): Result<T> = when {
        // missing is true only for a 404 whose text matches one of the two texts that missing
        // checks.
        r.error != null -> Result(error = r.error, missing = missing(r.code, r.error), code = r.code)
        else -> runCatching { Result(value = parse(r.body ?: ""), raw = r.body) }
            .getOrElse { Result(error = L.t(R.string.server_api_reponse_conclave_illisible)) }
    }

    /**
     * URLEncoder does form encoding, so a space becomes "+"; swapping that for %20 makes it valid
     * in a path. For example, "my note" becomes "my+note" and then "my%20note". A literal plus was
     * already turned into %2B, so the replace does not touch it. Slashes come out as %2F, which is
     * why paths go through pathPart.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** A relative path, each segment escaped but the separators kept. */
    fun pathPart(path: String): String = path.split('/').joinToString("/") { enc(it) }

    /** The server's own roots. */
    fun bases(): Result<List<Notes.Base>> =
        read(api.call("GET", PREFIX)) { Notes.bases(it) }

    /** One root's folder tree and its notes. */
    fun tree(base: String): Result<Notes.Tree> =
        read(api.call("GET", "$PREFIX/${enc(base)}/notes")) { Notes.tree(it) }

    /**
     * One note, body included. [version], when given, selects which version is read.
     */
    fun note(
        base: String,
        path: String,
        version: String? = null,
    ): Result<Notes.Note> {
        // With no version the suffix is empty and the plain note route is called. Otherwise the
        // suffix comes from a string resource filled with the escaped version.
        val suffix = version?.let { L.t(R.string.notes_api_version, enc(it)) } ?: ""
        return read(
            api.call("GET", "$PREFIX/${enc(base)}/notes/${pathPart(path)}$suffix"),
        ) { Notes.note(base, it) }
    }

    /** A note's history. */
    fun history(
        base: String,
        path: String,
    ): Result<List<Notes.Change>> =
        read(api.call("GET", "$PREFIX/${enc(base)}/history?path=${enc(path)}")) {
            // Here the note path travels as a query value, so enc escapes its slashes too, unlike
            // the note routes that use pathPart.
            Notes.history(it)
        }

    /** Reverts a note to [version]. */
    fun revert(
        base: String,
        path: String,
        version: String,
    ): Result<Unit> =
        read(
            api.call(
                "POST",
                "$PREFIX/${enc(base)}/revert",
                JsonObject().apply {
                    // Path and version go into the JSON body unescaped, since Gson handles quoting
                    // there.
                    addProperty("path", path)
                    addProperty("version", version)
                }.toString(),
            ),
        ) { Unit }

    /** Deletes a note, sending [version] when it is known. */
    fun delete(
        base: String,
        path: String,
        version: String?,
    ): Result<Unit> =
        read(
            api.call(
                "DELETE",
                "$PREFIX/${enc(base)}/notes/${pathPart(path)}",
                JsonObject().apply {
                    // A null version leaves the key out entirely, whereas send writes an explicit
                    // JSON null.
                    version?.let { addProperty("version", it) }
                    addProperty("message", L.t(R.string.notes_api_note_supprimee, path))
                }.toString(),
            ),
        ) { Unit }

    /**
     * Searches notes, at most 40 hits, scoped to [base] when given.
     */
    fun search(
        q: String,
        base: String? = null,
    ): Result<List<Notes.Hit>> {
        // With no base the scope is empty and the search covers every root. Otherwise the scope
        // comes from a string resource filled with the escaped base.
        val scope = base?.let { L.t(R.string.notes_api_base, enc(it)) } ?: ""
        // q is escaped, so an & or = typed by the user cannot split into extra query parameters.
        return read(api.call("GET", "$PREFIX/search?q=${enc(q)}&limit=40$scope")) {
            Notes.hits(it)
        }
    }

    /**
     * Saves a draft. The body carries the version it was written against; the outcome says what the
     * server did.
     */
    fun send(d: NoteDrafts.Draft): Sent {
        // The body carries the Markdown, the version the draft was based on, and a localized
        // message that differs for new and edited notes.
        val body = JsonObject().apply {
            addProperty("markdown", d.markdown)
            // A draft with no from version sends "version": null explicitly rather than omitting
            // the key.
            if (d.from == null) add("version", JsonNull.INSTANCE) else addProperty("version", d.from)
            addProperty(
                "message",
                if (d.isNew) L.t(R.string.notes_api_note_creee, d.path)
                else L.t(R.string.notes_api_note_modifiee, d.path),
            )
        }
        val r = api.call(
            "PUT",
            "$PREFIX/${enc(d.base)}/notes/${pathPart(d.path)}",
            body.toString(),
        )
        // Success is judged by whether the transport reported an error, not by the reply's shape.
        return when {
            r.error == null -> {
                // asJsonObject throws when the body is not a JSON object; runCatching turns that
                // into null.
                val o = runCatching { JsonParser.parseString(r.body ?: "").asJsonObject }.getOrNull()
                // A reply like {"proposal":{...}} yields PROPOSED with no version. A reply like
                // {"version":"abc"} yields SAVED with version "abc". An unreadable body still
                // counts as SAVED, with a null version.
                if (o != null && o.has("proposal")) Sent(NoteDrafts.Outcome.PROPOSED)
                else Sent(NoteDrafts.Outcome.SAVED, version = o?.get("version")?.takeUnless { it.isJsonNull }?.asString)
            }

            else -> {
                // The error body may carry the version the server holds.
                val current = runCatching {
                    // A missing, null or unreadable "current" leaves current null rather than
                    // failing the save result.
                    JsonParser.parseString(r.errorBody ?: "")
                        .asJsonObject["current"]?.takeUnless { it.isJsonNull }?.asString
                }.getOrNull()
                // The outcome is chosen from the status code alone; the server's error text is
                // passed through unchanged.
                Sent(NoteDrafts.outcome(r.code), current = current, error = r.error)
            }
        }
    }

    /**
     * Stores a document's bytes, base64-encoded, at [path].
     */
    fun putFile(
        base: String,
        path: String,
        bytes: ByteArray,
    ): Sent {
        val body = JsonObject().apply {
            // NO_WRAP keeps the base64 text on one line, with no embedded newlines in the JSON
            // string.
            addProperty("content_b64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            // The version is always JSON null, whatever is stored at the path.
            add("version", JsonNull.INSTANCE)
            addProperty("message", L.t(R.string.notes_api_document_modele_depose, path))
        }
        val r = api.call(
            "PUT",
            "$PREFIX/${enc(base)}/notes/${pathPart(path)}",
            body.toString(),
        )
        // Unlike send, a failure here does not read any current version from the error body.
        if (r.error != null) return Sent(NoteDrafts.outcome(r.code), error = r.error)
        val o = runCatching { JsonParser.parseString(r.body ?: "").asJsonObject }.getOrNull()
        // Same proposal test as send, but no resulting version is returned.
        return Sent(if (o != null && o.has("proposal")) NoteDrafts.Outcome.PROPOSED else NoteDrafts.Outcome.SAVED)
    }

    /**
     * A note's file: the raw bytes, else its decoded `content_b64`, else its Markdown as UTF-8.
     */
    fun file(
        base: String,
        path: String,
    ): Result<ByteArray> {
        // The route comes from a string resource filled with the prefix, the escaped base and the
        // escaped path. It is fetched with api.bytes, which may answer with raw bytes or with a
        // text body.
        val r = api.bytes(L.t(R.string.notes_api_notes_raw_1, PREFIX, enc(base), pathPart(path)))
        // Failures are mapped exactly as read maps them, so missing keeps the same meaning.
        if (r.error != null) return Result(error = r.error, missing = missing(r.code, r.error), code = r.code)
        // Raw bytes win over any JSON body.
        r.bytes?.let { return Result(value = it) }
        // Otherwise the body must be a JSON object, or the call reports the unreadable-response
        // error.
        val o = runCatching { JsonParser.parseString(r.body ?: "").asJsonObject }.getOrNull()
            ?: return Result(error = L.t(R.string.server_api_reponse_conclave_illisible))
        // content_b64 is tried first and decoded with DEFAULT flags, which accept line breaks in
        // the input.
        o["content_b64"]?.takeUnless { it.isJsonNull }?.asString?.let {
            return Result(value = Base64.decode(it, Base64.DEFAULT))
        }
        // Falls back to the note's Markdown, encoded as UTF-8 bytes.
        o["markdown"]?.takeUnless { it.isJsonNull }?.asString?.let {
            return Result(value = it.toByteArray(Charsets.UTF_8))
        }
        // Reached when the object has neither field, or only null values for both.
        return Result(error = L.t(R.string.server_api_fichier_illisible))
    }

    /**
     * Turns automatic learning on or off for one root.
     */
    fun setAutoLearning(
        base: String,
        on: Boolean,
    ): Result<Notes.Base> =
        read(
            api.call(
                "PATCH",
                "$PREFIX/${enc(base)}",
                JsonObject().apply { addProperty("auto_learning", on) }.toString(),
            ),
        ) { Notes.detail(it) }

    // --- The lexicon -------------------------------------------------------------------------

    /** A root's lexicon: its space's when [Lexique.themeOf] names one, else the root's own. */
    fun lexicon(base: String): Result<Lexique.State> = Lexique.themeOf(base)?.let { theme ->
        read(api.call("GET", "$SPACES/${enc(theme)}/lexicon")) { Lexique.parseSpace(it, base) }
    } ?: read(api.call("GET", "$PREFIX/${enc(base)}/lexicon")) { Lexique.parse(it) }

    /**
     * Saves the whole lexicon text, sending the [version] it was read at when given; to the space
     * when [Lexique.themeOf] names one, else to the root.
     */
    fun putLexicon(
        base: String,
        text: String,
        version: Int?,
    ): Result<Lexique.State> {
        // One body serves both targets. A null version leaves the key out.
        val body = JsonObject().apply {
            addProperty("text", text)
            version?.let { addProperty("version", it) }
        }.toString()
        // Because read never returns null, the ?: branch runs only when themeOf gives null. A
        // space reply is parsed with parseSpace, which is also given the base.
        return Lexique.themeOf(base)?.let { theme ->
            read(api.call("PUT", "$SPACES/${enc(theme)}/lexicon", body)) {
                Lexique.parseSpace(it, base)
            }
        } ?: read(api.call("PUT", "$PREFIX/${enc(base)}/lexicon", body)) {
            Lexique.parse(it)
        }
    }

    /** Reverts the lexicon to [version]. */
    fun revertLexicon(
        base: String,
        version: Int,
    ): Result<Lexique.State> = lexiconPost(
        base,
        "/revert",
        JsonObject().apply { addProperty("version", version) }.toString(),
    )

    /** A POST under [base]'s lexicon: at its space's route when [Lexique.themeOf] names one, as [lexicon] reads it. */
    private fun lexiconPost(base: String, rest: String, body: String): Result<Lexique.State> =
        Lexique.themeOf(base)?.let { theme ->
            read(api.call("POST", "$SPACES/${enc(theme)}/lexicon$rest", body)) { Lexique.parseSpace(it, base) }
        } ?: read(api.call("POST", "$PREFIX/${enc(base)}/lexicon$rest", body)) { Lexique.parse(it) }

    /**
     * Asks the server to forget [name], or the given [line] of it.
     */
    fun forgetLexicon(
        base: String,
        name: String,
        line: String? = null,
    ): Result<Lexique.State> = lexiconPost(
        base,
        "/forget",
        Lexique.forgetBody(name, line),
    )

    /**
     * Withdraws the entry [name] from a root's lexicon.
     */
    fun withdrawLexicon(base: String, name: String): Result<Lexique.State> = read(
        api.call(
            "POST",
            "$PREFIX/${enc(base)}/lexicon/withdraw",
            JsonObject().apply { addProperty("name", name) }.toString(),
        ),
    ) { Lexique.parse(it) }

    /**
     * Withdraws the entry [name] in narrow mode; answers with what was kept.
     */
    fun narrowLexicon(base: String, name: String): Result<Contributions.Kept> = read(
        api.call(
            "POST",
            "$PREFIX/${enc(base)}/lexicon/withdraw",
            JsonObject().apply {
                // Same withdraw route as withdrawLexicon, but the narrow flag is added and the
                // reply is parsed as Contributions.Kept instead of a lexicon state.
                addProperty("name", name)
                addProperty("narrow", true)
            }.toString(),
        ),
    ) { Contributions.parseKept(it) }

    /** The caller's contributions. */
    fun contributions(): Result<Contributions.State> =
        read(api.call("GET", "$PREFIX/contributions")) { Contributions.parse(it) }

    /**
     * Proposes a lexicon line for a root.
     */
    fun proposeLexicon(
        base: String,
        line: String,
    ): Result<Lexique.State> = lexiconPost(
        base,
        "/proposals",
        JsonObject().apply { addProperty("line", line) }.toString(),
    )

    /** Accepts or rejects a lexicon proposal. */
    fun decideLexicon(
        base: String,
        id: String,
        accept: Boolean,
    ): Result<Lexique.State> = lexiconPost(
        base,
        "/proposals/${enc(id)}",
        JsonObject().apply { addProperty("decision", if (accept) "accept" else "reject") }.toString(),
    )

    /**
     * Holds the two route prefixes and the missing test shared by read and file.
     */
    companion object {
        /** Route prefix of the note bases. */
        const val PREFIX = "/api/conclave/bases"

        /** Route prefix of the shared spaces. */
        const val SPACES = "/api/conclave/spaces"

        /**
         * Whether a failed call is a 404 carrying the server's update-needed text or its plain 404
         * text.
         */
        fun missing(
            code: Int,
            error: String?,
        ): Boolean = code == 404 &&
            (error == ServerApi.UPDATE_NEEDED || error == ServerApi.httpErrorText(404))
    }
}
