/*
 * Keeps local edits to a server transcript as pending changes until the server transcript reflects
 * them. Each edit is a `Change` with a `key`, and `codec` turns it into a one-line JSON string for
 * a `PersistedChanges` store. `view` folds the stored list, in order, into a single `View` of
 * current overrides. `Renamed` applies the accumulated renames to segment text and speaker names,
 * and caches the result for repeated calls with the same inputs. `layer` joins the store, the
 * codec and `shown`, which decides when the server has caught up so a change can be dropped.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.ServerApi

/**
 * Local edits to a server transcript, kept as pending changes until the server shows them.
 */
object LocalChanges {
    /** Stores each change as a compact JSON object tagged by its kind in "t". */
    val codec: PersistedChanges.Codec<Change> = object : PersistedChanges.Codec<Change> {
        // Each kind writes its tag under "t". The short keys "k", "v" and "i" mean different
        // fields for different kinds, so `decode` must read them by the same tag.
        override fun encode(c: Change): String {
            val o = JsonObject()
            when (c) {
                is Change.Edit -> {
                    o.addProperty("t", "edit")
                    o.addProperty("i", c.edit.index)
                    o.addProperty("text", c.edit.text)
                    o.addProperty("before", c.edit.before)
                    // The field is left out when there is no speaker, and `decode` reads an absent
                    // value as null.
                    c.edit.speaker?.let { o.addProperty("speaker", it) }
                }
                is Change.Speaker -> {
                    o.addProperty("t", "speaker")
                    o.addProperty("k", c.voice)
                    o.addProperty("v", c.name)
                }
                is Change.Merge -> {
                    o.addProperty("t", "merge")
                    o.addProperty("k", c.from)
                    o.addProperty("v", c.into)
                }
                is Change.Tags -> {
                    o.addProperty("t", "tags")
                    val arr = JsonArray()
                    // The array keeps the list order, so a decoded `Tags` has its tags in the same
                    // order.
                    c.list.forEach(arr::add)
                    o.add("list", arr)
                }
                is Change.Title -> {
                    o.addProperty("t", "title")
                    o.addProperty("v", c.title)
                }
                is Change.Dismiss -> {
                    o.addProperty("t", "dismiss")
                    o.addProperty("k", c.voice)
                    o.addProperty("v", c.name)
                }
                is Change.Rename -> {
                    o.addProperty("t", "rename")
                    o.addProperty("k", c.from)
                    o.addProperty("v", c.to)
                }
                is Change.Split -> {
                    o.addProperty("t", "split")
                    o.addProperty("i", c.split.line)
                    o.addProperty("k", c.split.from)
                    o.addProperty("v", c.split.into)
                    val lines = JsonArray()
                    c.split.lines.forEach { lines.add(it) }
                    o.add("lines", lines)
                    // It is only written when `until` is set.
                    c.split.until?.let { o.addProperty("u", it) }
                }
            }
            // The result is compact JSON on a single line.
            return o.toString()
        }

        // A malformed string, a missing or null "t", a missing required field or a wrong type
        // throws inside `runCatching` and becomes null. An unknown tag returns null directly, so a
        // bad entry never throws to the caller.
        override fun decode(text: String): Change? = runCatching {
            val o = JsonParser.parseString(text).asJsonObject
            // The tag chooses which fields are read. For example, "speaker", "merge" and "dismiss"
            // all read "k" and "v" but map them to different constructor parameters.
            when (o.get("t").asString) {
                "edit" -> Change.Edit(ServerApi.Edit(
                    index = o.get("i").asInt,
                    text = o.get("text").asString,
                    before = o.get("before").asString,
                    speaker = o.get("speaker")?.takeUnless { it.isJsonNull }?.asString,
                ))
                "speaker" -> Change.Speaker(o.get("k").asString, o.get("v").asString)
                "merge" -> Change.Merge(o.get("k").asString, o.get("v").asString)
                "tags" -> Change.Tags(o.getAsJsonArray("list").map { it.asString })
                "title" -> Change.Title(o.get("v").asString)
                "dismiss" -> Change.Dismiss(o.get("k").asString, o.get("v").asString)
                "rename" -> Change.Rename(o.get("k").asString, o.get("v").asString)
                "split" -> Change.Split(Voices.Split(
                    line = o.get("i").asInt,
                    from = o.get("k").asString,
                    into = o.get("v").asString,
                    lines = o.getAsJsonArray("lines").map { it.asInt },
                    // May be absent or null.
                    until = o.get("u")?.takeUnless { it.isJsonNull }?.asInt,
                ))
                else -> return@runCatching null
            }
        }.getOrNull()
    }

    /** Folds the changes in order into one state; later changes override earlier ones. */
    fun view(changes: List<Change>): View {
        // The fold starts from an all-default `View`, so an empty list gives null tags and title
        // and empty maps and lists.
        var view = View()
        for (change in changes) {
            // Map-based kinds replace the entry for their key: two `Edit`s for index 3 leave only
            // the later one. `Tags` and `Title` replace the whole value. A `Split` first removes
            // any split on the same line and then appends, so each line has one split. A `Rename`
            // first removes any rename whose source matches case-insensitively, so after
            // "Ann"→"Bo" and then "ann"→"Cy" only ("ann","Cy") remains, and it sits at the end of
            // the list.
            view = when (change) {
                is Change.Edit -> view.copy(edits = view.edits + (change.edit.index to change.edit))
                is Change.Speaker -> view.copy(speakers = view.speakers + (change.voice to change.name))
                is Change.Merge -> view.copy(merges = view.merges + (change.from to change.into))
                is Change.Tags -> view.copy(tags = change.list)
                is Change.Title -> view.copy(title = change.title)
                is Change.Dismiss -> view.copy(dismissed = view.dismissed + (change.voice to change.name))
                is Change.Split -> view.copy(
                    splits = view.splits.filter { it.line != change.split.line } + change.split
                )
                is Change.Rename -> view.copy(
                    renames = view.renames.filter { it.first.lowercase() != change.from.lowercase() } +
                        (change.from to change.to)
                )
            }
        }
        return view
    }

    /** Applies every rename to [text] in order. */
    fun renamed(text: String, renames: List<Pair<String, String>>): String {
        // The renames are applied one after another to the output of the previous one, so they
        // chain: "A"→"B" followed by "B"→"C" turns "A" into "C".
        var out = text
        for ((from, to) in renames) {
            // Only the first element of the pair returned by `replace` is used.
            out = RenameEverywhere.replace(out, from, to).first
        }
        return out
    }

    /** Caches renamed edits and speaker names for the last inputs it was given. */
    class Renamed {

        // Segments are compared by identity, the other inputs by value.
        private var edits: Map<Int, ServerApi.Edit>? = null
        /**
         * The `edits`, `renames` and `segments` fields form the cache key for `edits()`. The
         * `speakers*` fields form a separate key for `speakers()`, so the two calls never evict
         * each other.
         */
        private var renames: List<Pair<String, String>>? = null
        private var segments: List<ServerApi.Segment>? = null
        private var speakersIn: Map<String, String>? = null
        private var speakersRenames: List<Pair<String, String>>? = null
        private var speakersSegments: List<ServerApi.Segment>? = null
        /**
         * This is the last computed output, returned as is on a cache hit.
         */
        private var result: Map<Int, ServerApi.Edit> = emptyMap()
        private var speakersOut: Map<String, String> = emptyMap()

        fun edits(
            edits: Map<Int, ServerApi.Edit>,
            segments: List<ServerApi.Segment>,
            renames: List<Pair<String, String>>,
        ): Map<Int, ServerApi.Edit> {
            // With no renames the caller's own map is returned and the cache is left unchanged.
            if (renames.isEmpty()) return edits
            // Segments are compared by reference, which is cheap. A new list with equal contents
            // counts as a miss and is recomputed.
            if (segments === this.segments && renames == this.renames && edits == this.edits) return result
            // Results go into a copy, so the caller's map is never modified.
            val out = LinkedHashMap(edits)
            for (segment in segments) {
                // A rename is applied on top of any local edit, and the server text is used only
                // when there is no edit.
                val current = out[segment.index]?.text ?: segment.text
                val renamed = LocalChanges.renamed(current, renames)
                if (renamed != current) {
                    // An existing edit keeps its `before` and speaker and only its text changes.
                    // Otherwise a new edit is created whose `before` is the server text. For
                    // example, segment 4 "hi Ann" with "Ann"→"Bea" becomes Edit(4, "hi Bea", "hi
                    // Ann").
                    out[segment.index] = out[segment.index]?.copy(text = renamed)
                        ?: ServerApi.Edit(segment.index, renamed, segment.text)
                }
            }
            this.edits = LinkedHashMap(edits)  // defensive copy so the caller mutating its map doesn't poison the cache key
            this.segments = segments
            // `toList` stores a copy of the renames.
            this.renames = renames.toList()
            result = out
            return out
        }

        fun speakers(
            given: Map<String, String>,
            segments: List<ServerApi.Segment>,
            renames: List<Pair<String, String>>,
            key: (ServerApi.Segment) -> String?,
        ): Map<String, String> {
            // As in `edits`, having no renames returns `given` itself and leaves the cache alone.
            if (renames.isEmpty()) return given
            if (segments === speakersSegments && renames == speakersRenames && given == speakersIn) return speakersOut
            val out = LinkedHashMap(given)
            val seen = HashSet<String>()
            for (segment in segments) {
                // Segments for which `key` gives null are skipped.
                val voice = key(segment) ?: continue
                if (voice in seen) continue
                // A voice is marked as seen only once a name is found. A segment of that voice
                // with no name does not block a later segment from supplying one. A name already
                // in `given` takes priority over the segment's speaker.
                val name = out[voice] ?: segment.speaker ?: continue
                seen += voice
                val renamed = LocalChanges.renamed(name, renames)
                // Only names that actually change are written, so unchanged voices keep whatever
                // `given` had, including no entry.
                if (renamed != name) out[voice] = renamed
            }
            speakersIn = LinkedHashMap(given)
            speakersSegments = segments
            speakersRenames = renames.toList()
            speakersOut = out
            return out
        }
    }

    /** The pending changes folded into one state. */
    data class View(
        val edits: Map<Int, ServerApi.Edit> = emptyMap(),
        val speakers: Map<String, String> = emptyMap(),
        val merges: Map<String, String> = emptyMap(),
        /** `null` when no tags have been typed at all, not when they have been deleted. */
        val tags: List<String>? = null,
        val title: String? = null,
        val dismissed: Map<String, String> = emptyMap(),
        val splits: List<Voices.Split> = emptyList(),
        val renames: List<Pair<String, String>> = emptyList(),
    )

    /** A pending local change, identified by [key]. */
    sealed class Change {
        /**
         * Changes of the same kind and target share a key. For example, every `Edit` for one index
         * has the key "edit:N".
         */
        abstract val key: String

        data class Edit(val edit: ServerApi.Edit) : Change() {
            override val key = "edit:${edit.index}"
        }

        data class Speaker(val voice: String, val name: String) : Change() {
            override val key = "speaker:$voice"
        }

        data class Merge(val from: String, val into: String) : Change() {
            override val key = "merge:$from"
        }

        data class Tags(val list: List<String>) : Change() {
            /**
             * `Tags` and `Title` have fixed keys, so there is only one slot for each.
             */
            override val key = "tags"
        }

        data class Title(val title: String) : Change() {
            override val key = "title"
        }

        data class Dismiss(val voice: String, val name: String) : Change() {
            override val key = "dismiss:$voice"
        }

        data class Split(val split: Voices.Split) : Change() {
            override val key = "split:${split.line}"
        }

        data class Rename(val from: String, val to: String) : Change() {
            /**
             * The source is lowercased here, which matches `view` treating renames that differ
             * only in case as the same rename.
             */
            override val key = "rename:${from.lowercase()}"
        }
    }

    /** A persisted layer of changes over [store], each dropped once [shown] holds for it. */
    fun layer(store: PersistedChanges.Store) =
        PersistedChanges(store, codec, { server: ServerApi.Transcript, change: Change -> shown(server, change) })

    /** Whether the server transcript already reflects `change`. */
    fun shown(server: ServerApi.Transcript, change: Change): Boolean = when (change) {
        is Change.Edit -> {
            // An edit counts as shown if its segment is gone, or if the trimmed texts are equal
            // and the speaker is unset or matches either the segment's voice key or its name. Note
            // that `&&` binds tighter than `||`, so the missing-segment case alone is enough.
            val segment = server.segments.firstOrNull { it.index == change.edit.index }
            segment == null || change.edit.text.trim().equals(segment.text.trim())
                && (change.edit.speaker == null
                    || change.edit.speaker == Voices.key(segment)
                    || change.edit.speaker == segment.speaker)
        }
        is Change.Speaker -> {
            // Every segment with this voice key must carry the name.
            val segments = server.segments.filter { Voices.key(it) == change.voice }
            // A voice with no segments counts as shown. Otherwise every segment must carry the
            // name, and a single mismatch keeps the change pending.
            segments.isEmpty() || segments.all { it.speaker == change.name }
        }
        is Change.Merge -> server.segments.none { Voices.key(it) == change.from }
        is Change.Tags -> server.projects.toSet() == change.list.toSet()
        is Change.Title -> server.title == change.title
        is Change.Dismiss -> {
            // A hinted voice is done once its hint is gone; otherwise once the guess no longer names the dismissed person.
            val person = SpeakerHints.voiceOf(change.voice)
            // When there is no guess for the voice, the dismissal counts as shown. Names are
            // compared only after `Voices.normalized`.
            if (person != null) server.speakerHints[person] == null
            else server.speakerGuesses[change.voice]?.let { Voices.normalized(it.name) != Voices.normalized(change.name) } ?: true
        }
        is Change.Split -> {
            // Done once the line is missing or no longer belongs to the voice it was split from.
            val segment = server.segments.firstOrNull { it.index == change.split.line }
            // The split counts as shown once the line no longer belongs to the voice it was split
            // from, whatever voice it now has.
            segment == null || Voices.key(segment) != change.split.from
        }
        is Change.Rename -> RenameEverywhere.shown(server, change.from, change.to)
    }
}
