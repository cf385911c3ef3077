/*
 * Keeps unsent note edits in an expiring persisted layer keyed by base and path, and moves each
 * one through the server's answers. A caller saves a draft, sends the waiting ones, and hands each
 * HTTP status to answered, which classifies it with outcome and then drops, re-saves or marks the
 * draft. Later server contents fed to reconcile let the layer test drafts against them through
 * shown. Conflicts hold the server's version until keepMine or takeTheirs is called. Every read
 * passes the injected clock's time to the layer.
 */
package systems.belvivio.app.notes

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.PersistedChanges

/**
 * Unsent note edits, kept in a time-expiring [PersistedChanges] layer until the
 * server accepts them or the owner resolves a conflict.
 *
 * Each draft carries the server version it was based on ([Draft.from]), and on a
 * conflict the server's current version is kept beside it ([Draft.current]) until
 * the owner chooses between them.
 */
class NoteDrafts(store: PersistedChanges.Store, private val clock: () -> Long = System::currentTimeMillis) {

    data class Draft(
        val base: String,
        val path: String,
        val markdown: String,
        val from: String?,
        val isNew: Boolean,
        val state: State = State.WAITING,
        val error: String? = null,
        val current: String? = null,
    ) {
        /**
         * Joins base and path with a slash, so base "docs" and path "a/b.md" give "docs/a/b.md".
         */
        val key: String get() = key(base, path)
    }

    enum class State { WAITING, CONFLICT, REFUSED }

    /**
     * What the server was last seen to hold for a note. [markdown] is null when
     * the note's bytes were not seen.
     */
    data class Seen(val base: String, val path: String, val version: String?, val markdown: String?)

    /**
     * The layer stores drafts through CODEC, uses shown to test a draft against a Seen, and is
     * given TTL_MS as its lifetime.
     */
    private val layer = PersistedChanges<Seen, Draft>(store, CODEC, ::shown, ttlMs = TTL_MS)

    /**
     * Every lookup below rescans this full list, and get returns the first match.
     */
    fun all(): List<Draft> = layer.entries(clock()).map { it.change }

    fun of(base: String): List<Draft> = all().filter { it.base == base }

    fun get(base: String, path: String): Draft? =
        all().find { it.base == base && it.path == path }

    val waiting: List<Draft> get() = all().filter { it.state == State.WAITING }

    fun save(d: Draft) = layer.add(d.key, d, clock())

    fun drop(base: String, path: String) = layer.refused(key(base, path))

    /**
     * A null result means the layer no longer holds a draft for that note.
     */
    fun reconcile(seen: Seen): Draft? {
        layer.reconcile(seen, clock())
        return get(seen.base, seen.path)
    }

    /**
     * Applies the server's answer to a sent draft. If the draft was edited again
     * while the request was under way, the newer edit is kept.
     */
    fun answered(d: Draft, code: Int, error: String? = null, current: String? = null, version: String? = null): Outcome {
        val outcome = outcome(code)
        val held = get(d.base, d.path)
        // Only the text is compared. If the draft was dropped while the request ran, held is null
        // and d itself is the one acted on.
        val edited = held != null && held.markdown != d.markdown

        when (outcome) {
            Outcome.SAVED, Outcome.PROPOSED -> {
                if (edited) {
                    // edited implies held is non-null.
                    val h = held!!
                    // Only a saved change turns a new note into an existing one: a proposal is not a file.
                    save(h.copy(from = if (outcome == Outcome.SAVED) version else h.from, isNew = h.isNew && outcome != Outcome.SAVED))
                } else {
                    drop(d.base, d.path)
                }
            }
            // On a conflict the newest text is kept, with the server's current version recorded
            // beside it for the owner to compare.
            Outcome.CONFLICT -> save((if (edited) held!! else d).copy(state = State.CONFLICT, error = error, current = current))
            Outcome.REFUSED -> save((if (edited) held!! else d).copy(state = State.REFUSED, error = error))
            // What was just edited is already unsent; only an untouched draft moves.
            Outcome.OFFLINE -> if (!edited) save(d.copy(state = State.WAITING))
        }
        return outcome
    }

    /** You saw their version first: proceeding is an acknowledgement, not an overwrite. */
    fun keepMine(d: Draft) {
        // The server's current version becomes the new base. With current "v7", from becomes "v7"
        // and isNew turns false.
        save(d.copy(
            // A new draft stays a creation only while the server has no version of the file.
            state = State.WAITING, error = null, current = null,
            from = d.current, isNew = d.isNew && d.current == null,
        ))
    }

    fun takeTheirs(d: Draft) = drop(d.base, d.path)

    enum class Outcome { SAVED, PROPOSED, CONFLICT, REFUSED, OFFLINE }

    companion object {
        /**
         * Thirty days in milliseconds: 2,592,000,000.
         */
        const val TTL_MS = 30L * 24 * 60 * 60 * 1000

        fun key(base: String, path: String): String = "$base/$path"

        /**
         * Which recovery applies to which answer. 0 means no answer at all; it and
         * the transient failures count as OFFLINE, so the draft is sent again.
         */
        fun outcome(code: Int): Outcome = when (code) {
            200, 201 -> Outcome.SAVED
            202 -> Outcome.PROPOSED
            409 -> Outcome.CONFLICT
            // A status outside these lists, such as 404 or 403, is REFUSED and is not sent again
            // by this logic.
            0, 408, 429, 500, 502, 503, 504 -> Outcome.OFFLINE
            else -> Outcome.REFUSED
        }

        /** Whether the server already shows exactly the draft's bytes. */
        fun shown(s: Seen, d: Draft): Boolean =
            s.base == d.base && s.path == d.path && s.markdown != null && s.markdown == d.markdown

        /**
         * Json rather than a separator: a path can contain anything a separator could.
         * A record that fails to decode is dropped.
         */
        val CODEC: PersistedChanges.Codec<Draft> = object : PersistedChanges.Codec<Draft> {
            override fun encode(c: Draft): String = JsonObject().apply {
                addProperty("base", c.base); addProperty("path", c.path)
                addProperty("md", c.markdown)
                // Null optional fields are left out entirely. decode reads a missing key back as
                // null.
                c.from?.let { addProperty("from", it) }
                addProperty("new", c.isNew)
                addProperty("state", c.state.name)
                c.error?.let { addProperty("error", it) }
                c.current?.let { addProperty("current", it) }
            }.toString()

            override fun decode(text: String): Draft? = runCatching {
                val o = JsonParser.parseString(text).asJsonObject
                // An absent key and a JSON null both read as null.
                fun s(k: String): String? = o.get(k)?.takeIf { !it.isJsonNull }?.asString
                // A missing base, path or md throws inside runCatching, so decode returns null. An
                // unknown state falls back to WAITING, and a missing "new" reads as false.
                Draft(s("base")!!, s("path")!!, s("md")!!, s("from"),
                    o.get("new")?.asBoolean ?: false, runCatching { State.valueOf(s("state")!!) }.getOrDefault(State.WAITING),
                    s("error"), s("current"))
            }.getOrNull()
        }
    }
}
