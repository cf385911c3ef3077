/*
 * Turns a recordings snapshot into notification events by comparing each recording with what was
 * already notified for it on the previous tick. `parse` pulls the recording objects out of a
 * response body. `diff` walks them against the `Seen` map from the last run and returns new
 * events, the state to persist, and per-recording display facts and settled, running and idle
 * sets. Callers run `decode` on the stored text, then `diff`, then `encode` on `Result.state`, so
 * the next tick compares against this one. A null previous state seeds state without posting
 * anything.
 */
package systems.belvivio.app.sync

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Locale
import systems.belvivio.app.recorder.ContextPass

/**
 * Diffs two recordings snapshots to surface *new* milestones — the things worth a
 * notification.
 *
 * A notification fires the first time a condition appears and never re-fires while
 * it holds.
 */
object RecordingsDiff {

    /**
     * `diff` emits at most one of `SHARED_WITH_ME`, `DEEP_READY` or `TRANSCRIPT_READY` per
     * recording per tick, in that order of precedence; the other kinds are independent.
     */
    enum class Kind {
        /** A transcript became available (done). */
        TRANSCRIPT_READY,

        /** A deep (or later) transcript pass became available. */
        DEEP_READY,

        /** The recording was flagged. */
        LOW_QUALITY,

        /** Audio expires soon and has not been kept. */
        AUDIO_EXPIRING,

        /** A recording that is not mine appeared. */
        SHARED_WITH_ME,

        /**
         * A requested recap finished. [Event.docId] + [Event.format] identify the
         * document when known; null on the fallback without per-document ids.
         */
        RECAP_READY,

        /**
         * A requested recap failed. Same per-document dedup as [RECAP_READY] via
         * [Seen.recapFailedDocs].
         */
        RECAP_FAILED,
    }

    /** One notification worth posting. [format] is the document format, if known. */
    data class Event(
        val kind: Kind,
        val id: String,
        val title: String,
        val docId: String? = null,
        val format: String? = null,
        /** Set for auto-summaries built on a corrected transcript. */
        val corrected: Boolean = false,
    )

    /**
     * What was already notified for one recording, so the next tick only fires for
     * genuinely new conditions. The nullable fields are null when the persisted state
     * did not carry them.
     */
    data class Seen(
        val done: Boolean,
        val flagged: Boolean,
        val expiryWarned: Boolean,
        val deepDone: Boolean? = false,
        val recapDone: Boolean? = null,
        val recapFailed: Boolean? = null,
        val recapDocs: Set<String>? = null,
        val recapFailedDocs: Set<String>? = null,
        /** Ids of done, non-provisional auto-summary documents already seen. */
        val recapCorrected: Set<String>? = null,
    )

    /**
     * The [events] for brand-new conditions plus the [state] to persist for the next
     * tick. [titles], [settled], [running] and [idle] describe the current snapshot
     * per recording id.
     */
    data class Result(
        val events: List<Event>,
        val state: Map<String, Seen>,
        val titles: Map<String, TitleInfo> = emptyMap(),
        val settled: Set<String> = emptySet(),
        val running: Set<String> = emptySet(),
        val idle: Set<String> = emptySet(),
    )

    /**
     * Display-relevant facts per recording. [sealedSignature] is non-null exactly when
     * the recording has a sealed, done transcript pass — "pass:plain_sha256" of the
     * first such pass in [ContextPass.BEST_FIRST] order.
     */
    data class TitleInfo(
        val displayTitle: String?,
        val sealedSignature: String?,
    )

    /**
     * `running` treats these statuses as active when no progress object is present.
     */
    private val ACTIVE = setOf("running", "processing", "claimed")
    /**
     * Any of these statuses stops `settled` from reporting a failure. "pending", "queued" and
     * "uploaded" wait without being active, so such a recording is idle but not settled.
     */
    private val WAITING = setOf("pending", "queued", "running", "processing", "uploaded", "claimed")

    /**
     * Accepts a bare array or an object holding one under "recordings". Any other shape, including
     * a non-array "recordings", gives an empty list. Malformed JSON is not caught here, so the
     * parser's exception reaches the caller.
     */
    fun parse(body: String): List<JsonObject> {
        val root = JsonParser.parseString(body)
        val list = when {
            root.isJsonArray -> root.asJsonArray
            root.isJsonObject && root.asJsonObject.get("recordings")?.isJsonArray == true ->
                root.asJsonObject.getAsJsonArray("recordings")
            else -> return emptyList()
        }
        /**
         * Non-object elements are dropped without error.
         */
        return list.filter { it.isJsonObject }.map { it.asJsonObject }
    }

    /**
     * The default warning window of 86_400_000 ms is 24 hours.
     */
    fun diff(
        recordings: List<JsonObject>,
        previous: Map<String, Seen>?,
        now: Long,
        expiryWarningMs: Long = 86_400_000L,
    ): Result {
        val events = mutableListOf<Event>()
        val state = mutableMapOf<String, Seen>()
        val titles = mutableMapOf<String, TitleInfo>()
        val settled = mutableSetOf<String>()
        val running = mutableSetOf<String>()
        val idle = mutableSetOf<String>()
        // Whether the previous state already tracked recap status; only then do
        // recordings missing from it produce events.
        val recapFeatureSeen = previous?.values?.any { it.recapDone != null } == true

        for (rec in recordings) {
            // A recording without a readable id gets no state, title or set membership, so it also
            // drops out of the persisted state.
            val id = string(rec, "id") ?: continue
            if (settled(rec)) settled += id
            // Every recording with an id lands in exactly one of running or idle. Settled is
            // tracked separately, so a recording can be both settled and idle.
            if (running(rec)) running += id else idle += id
            // A blank display_title is stored as null.
            titles[id] = TitleInfo(
                displayTitle = string(rec, "display_title")?.ifBlank { null },
                sealedSignature = sealedSignature(rec),
            )
            // The notification title falls back from display_title to title to the id itself.
            val title = string(rec, "display_title")?.ifBlank { null } ?: string(rec, "title") ?: id
            val done = transcriptDone(rec)
            val deepDone = deepDone(rec)
            // Only an explicit true counts. A missing or non-primitive "flagged" reads as not
            // flagged.
            val flagged = rec.get("flagged")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
            val expiresSoon = expiresSoon(rec, now, expiryWarningMs)
            val prev = previous?.get(id)
            // Only an explicit false counts as not mine; a missing "mine" is treated as mine.
            val notMine = rec.get("mine")?.takeIf { it.isJsonPrimitive }?.asBoolean == false

            // Only a requested (non-auto) recap counts for the idless recap events.
            val recap = rec.get("recap")?.takeIf { it.isJsonObject }?.asJsonObject
                ?.takeIf { r -> r.get("auto")?.takeIf { it.isJsonPrimitive }?.asBoolean != true }
            // An absent or auto recap leaves the status null, so both `recapDone` and
            // `recapFailed` are false.
            val recapStatus = recap?.let { string(it, "status") }
            val recapDone = recapStatus == "done"
            val recapFailed = recapStatus == "failed"

            // A missing or non-array "recaps" makes this null, and the null carries into `docIds`,
            // `failedDocIds` and `correctedDocs`. That selects the idless recap fallback and keeps
            // the previous corrected set.
            val recaps = rec.get("recaps")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.filter { it.isJsonObject }?.map { it.asJsonObject }
            // Requested recap documents, transcription exports excluded.
            val manualRecaps = recaps
                ?.filter { r -> r.get("auto")?.takeIf { it.isJsonPrimitive }?.asBoolean != true }
                ?.filter { string(it, "format") != "transcription" }
            // Document ids of done requested recaps; entries without a readable id are dropped.
            val docIds = manualRecaps
                ?.filter { string(it, "status") == "done" }
                ?.mapNotNull { string(it, "id") }
                ?.toSet()
            // Maps document id to format for the event payload. With duplicate ids, the later
            // entry wins.
            val formats = manualRecaps?.associate { string(it, "id") to string(it, "format") } ?: emptyMap()
            // Auto-summaries that are done and explicitly not provisional.
            val correctedDocs = recaps
                ?.filter { r ->
                    r.get("auto")?.takeIf { it.isJsonPrimitive }?.asBoolean == true &&
                        string(r, "format") != "transcription"
                }
                ?.filter { r ->
                    string(r, "status") == "done" &&
                        r.get("provisional")?.takeIf { it.isJsonPrimitive }?.asBoolean == false
                }
                ?.mapNotNull { string(it, "id") }
                ?.toSet()
            // Same filter as `docIds` but for failed documents. Both are null or both non-null,
            // because both come from `manualRecaps`.
            val failedDocIds = manualRecaps
                ?.filter { string(it, "status") == "failed" }
                ?.mapNotNull { string(it, "id") }
                ?.toSet()

            // Events need a prior state, and either this recording in it or a prior state that
            // tracked recap status. Example: an empty previous map gives `recapFeatureSeen` false,
            // so every recording is seeded silently.
            if (previous != null && (prev != null || recapFeatureSeen)) {
                // Precedence keeps a newly shared recording with a deep transcript to one event.
                // Only an explicit false `prev.deepDone` fires `DEEP_READY`. With a null one,
                // deepDone and done true and prev.done false, the chain falls through to
                // `TRANSCRIPT_READY`.
                if (notMine && prev == null) {
                    events += Event(Kind.SHARED_WITH_ME, id, title)
                } else if (deepDone && (prev == null || prev.deepDone == false)) {
                    events += Event(Kind.DEEP_READY, id, title)
                } else if (done && (prev == null || !prev.done)) {
                    events += Event(Kind.TRANSCRIPT_READY, id, title)
                }
                // Flag and expiry checks run regardless of which transcript event fired above.
                if (flagged && (prev == null || !prev.flagged)) {
                    events += Event(Kind.LOW_QUALITY, id, title)
                }
                // Because `expiryWarned` stays set, audio that lingers in the window or leaves it
                // never warns again.
                if (expiresSoon && (prev == null || !prev.expiryWarned)) {
                    events += Event(Kind.AUDIO_EXPIRING, id, title)
                }
                // Per-document recap events when both snapshots carry document ids,
                // otherwise one idless event when the recap status flips.
                val prevDocs = prev?.recapDocs
                // Example: prevDocs {a} and docIds {a, b} post one `RECAP_READY` for b, carrying
                // `formats[b]`.
                if (docIds != null && failedDocIds != null && prevDocs != null) {
                    for (docId in docIds - prevDocs) {
                        events += Event(Kind.RECAP_READY, id, title, docId, formats[docId])
                    }
                    // A prior state without failed ids treats every currently failed document as
                    // new.
                    val prevFailed = prev?.recapFailedDocs ?: emptySet()
                    for (docId in failedDocIds - prevFailed) {
                        events += Event(Kind.RECAP_FAILED, id, title, docId, formats[docId])
                    }
                } else {
                    // This fallback fires only on a flip from an explicit false. A null
                    // `prev.recapDone`, from older state or an unknown recording, never fires it.
                    if (recapDone && prev?.recapDone == false) {
                        events += Event(Kind.RECAP_READY, id, title)
                    }
                    if (recapFailed && prev?.recapFailed == false) {
                        events += Event(Kind.RECAP_FAILED, id, title)
                    }
                }
                // A new recording compares against an empty set, so each done, non-provisional
                // auto-summary fires. A known recording with a null set only seeds it this tick.
                val prevCorrected = if (prev == null) emptySet() else prev.recapCorrected
                // Skipped for shared recordings. The events carry the fixed format "cr" and set
                // `corrected`.
                if (!notMine && correctedDocs != null && prevCorrected != null) {
                    for (docId in correctedDocs - prevCorrected) {
                        events += Event(Kind.RECAP_READY, id, title, docId, "cr", corrected = true)
                    }
                }
            }

            // The expiry warning stays set once given.
            state[id] = Seen(
                done = done,
                flagged = flagged,
                expiryWarned = expiresSoon || prev?.expiryWarned == true,
                deepDone = deepDone,
                recapDone = recapDone,
                recapFailed = recapFailed,
                recapDocs = docIds,
                recapFailedDocs = failedDocIds,
                recapCorrected = correctedDocs ?: prev?.recapCorrected,
            )
        }
        // State holds only recordings in this snapshot. One that disappears and returns later has
        // no prev and is treated as new.
        return Result(events, state, titles, settled, running, idle)
    }

    /**
     * The recording's sealed best-available signature, or null when no done pass is
     * sealed.
     */
    fun sealedSignature(rec: JsonObject): String? {
        // No readable "transcripts" object means no signature.
        val transcripts = rec.get("transcripts")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // `BEST_FIRST` order decides the winner. A better pass that is done but unsealed is
        // skipped in favour of a sealed one later in the order.
        for (pass in ContextPass.BEST_FIRST) {
            val t = transcripts.get(pass)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            if (string(t, "status") != "done") continue
            if (t.get("sealed")?.takeIf { it.isJsonPrimitive }?.asBoolean != true) continue
            return "$pass:${string(t, "plain_sha256").orEmpty()}"
        }
        return null
    }

    /**
     * Processing settled one way or the other: a done transcript, or — with nothing
     * still waiting — a failed or errored status.
     */
    fun settled(rec: JsonObject): Boolean {
        // A done transcript settles the recording even while other levels still wait. Fast done
        // with deep running is settled, and without a progress object also running.
        if (transcriptDone(rec)) return true
        val statuses = statuses(rec)
        // Example: status "failed" with deep "queued" is not settled yet.
        if (statuses.any { it in WAITING }) return false
        // With nothing waiting, any "failed" or "error" settles. No statuses at all means not
        // settled.
        return statuses.any { it == "failed" || it == "error" }
    }

    /**
     * Audio is transcribing right now: the progress step when present, otherwise any
     * active status.
     */
    fun running(rec: JsonObject): Boolean {
        val progress = rec.get("progress")?.takeIf { it.isJsonObject }?.asJsonObject
        // A progress object overrides statuses entirely. A step other than "transcribing" means
        // idle even when the status is "processing".
        if (progress != null) return string(progress, "step") == "transcribing"
        return statuses(rec).any { it in ACTIVE }
    }

    private fun statuses(rec: JsonObject): List<String> {
        val transcripts = rec.get("transcripts")?.takeIf { it.isJsonObject }?.asJsonObject
        fun level(level: String): String? =
            transcripts?.get(level)?.takeIf { it.isJsonObject }?.asJsonObject?.let { string(it, "status") }
        // The top-level status comes first, then the fast, deep, retouched and context levels. The
        // "corrected" level counts for the done checks but not here.
        return listOfNotNull(string(rec, "status")) + listOf("fast", "deep", "retouched", "context").mapNotNull(::level)
    }

    /**
     * True when any listed level reports "done".
     */
    private fun transcriptDone(rec: JsonObject): Boolean =
        rec.get("transcripts")?.takeIf { it.isJsonObject }?.asJsonObject?.let { transcripts ->
            listOf("fast", "deep", "retouched", "context", "corrected").any { level ->
                transcripts.get(level)?.takeIf { it.isJsonObject }?.asJsonObject?.let { string(it, "status") } == "done"
            }
        } ?: false

    /**
     * Leaves out "fast", so a recording with only a fast pass done is done but not deep-done.
     */
    private fun deepDone(rec: JsonObject): Boolean =
        rec.get("transcripts")?.takeIf { it.isJsonObject }?.asJsonObject?.let { transcripts ->
            listOf("deep", "retouched", "context", "corrected").any { level ->
                transcripts.get(level)?.takeIf { it.isJsonObject }?.asJsonObject?.let { string(it, "status") } == "done"
            }
        } ?: false

    /** Audio that is not kept and expires after [now] but within [window]. */
    private fun expiresSoon(rec: JsonObject, now: Long, window: Long): Boolean {
        if (rec.get("keep")?.takeIf { it.isJsonPrimitive }?.asBoolean == true) return false
        val expiresAt = string(rec, "audio_expires_at") ?: return false
        val at = parseIso(expiresAt) ?: return false
        // The window is half-open. Expiry exactly at now is not soon, but now plus window is. With
        // the 24-hour default, 23 hours ahead warns, while 25 hours ahead or already past does
        // not.
        return at > now && at - now <= window
    }

    fun parseIso(text: String): Long? {
        // Tries ISO-8601 with milliseconds, then without. XXX accepts "Z" or an offset such as
        // "+02:00". A formatter is built per attempt, so no instance is shared between threads.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
            val format = SimpleDateFormat(pattern, Locale.US)
            // Non-lenient parsing makes out-of-range fields, such as month 13, fail instead of
            // rolling over.
            format.isLenient = false
            val date = runCatching { format.parse(text) }.getOrNull()
            if (date != null) return date.time
        }
        return null
    }

    fun encode(state: Map<String, Seen>): String {
        val root = JsonObject()
        for ((id, seen) in state) {
            val entry = JsonObject()
            // Keys are short to keep the stored text small. d, f and e are always written.
            entry.addProperty("d", seen.done)
            entry.addProperty("f", seen.flagged)
            entry.addProperty("e", seen.expiryWarned)
            // Null fields are omitted, so `decode` reads them back as null. That keeps the "not
            // tracked" distinction that `recapFeatureSeen`, `prevDocs` and `prevCorrected` rely
            // on.
            seen.deepDone?.let { entry.addProperty("p", it) }
            seen.recapDone?.let { entry.addProperty("r", it) }
            seen.recapFailed?.let { entry.addProperty("x", it) }
            seen.recapDocs?.let { docs -> entry.add("rd", JsonArray().apply { docs.forEach { add(it) } }) }
            seen.recapFailedDocs?.let { docs -> entry.add("rf", JsonArray().apply { docs.forEach { add(it) } }) }
            seen.recapCorrected?.let { docs -> entry.add("rk", JsonArray().apply { docs.forEach { add(it) } }) }
            root.add(id, entry)
        }
        return root.toString()
    }

    /** Null for blank or unreadable state. */
    fun decode(text: String?): Map<String, Seen>? {
        // Any failure discards all state: a non-object root or entry, a missing d, f or e, or a
        // non-string id element. The next `diff` then posts nothing and reseeds.
        if (text.isNullOrBlank()) return null
        return runCatching {
            JsonParser.parseString(text).asJsonObject.entrySet().associate { (id, value) ->
                val entry = value.asJsonObject
                fun ids(name: String): Set<String>? =
                    entry.get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }?.toSet()
                id to Seen(
                    done = entry.get("d").asBoolean,
                    flagged = entry.get("f").asBoolean,
                    expiryWarned = entry.get("e").asBoolean,
                    deepDone = entry.get("p")?.asBoolean,
                    recapDone = entry.get("r")?.asBoolean,
                    recapFailed = entry.get("x")?.asBoolean,
                    recapDocs = ids("rd"),
                    recapFailedDocs = ids("rf"),
                    recapCorrected = ids("rk"),
                )
            }
        }.getOrNull()
    }

    /**
     * Objects, arrays and JSON null give null. Numbers and booleans come back as text, so an id of
     * 42 reads as "42".
     */
    private fun string(obj: JsonObject, name: String): String? =
        obj.get(name)?.takeIf { it.isJsonPrimitive }?.asString
}
