/*
 * Brings the on-device Ask index up to date with the server's recordings in one time-limited pass.
 * run reads the full recording list, drops entries that can no longer be used, and asks Ask.plan
 * which ids to forget and which to index. Each id to index is then fetched by index, which prefers
 * a saved transcript, and is turned into passages, encodings and terms in AskStore. Progress is
 * stored in the "ask_index" preferences during the pass so other screens can read it. The same
 * preferences file holds the one-time purge flag.
 */
package systems.belvivio.app.ask

import android.content.Context
import android.content.SharedPreferences
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.HubJson
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.recorder.RecorderTimeline
import systems.belvivio.app.recordings.OfflineStore
import systems.belvivio.app.recordings.Pages
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.app.vault.Vault

/**
 * Builds the Ask index on the phone. Recordings whose stored signature
 * still matches are not read again; the rest are fetched, cut into
 * passages, encoded and stored.
 */
object AskIndexer {

    /** Default time budget for one pass. */
    const val BUDGET_MS = 7 * 60 * 1000L

    /** Set once the one-time purge of entries without any passage has run. */
    private const val PURGED = "purged_empty_v1"

    /**
     * Result of a pass. Callers run the pass again on More and stop on Done.
     */
    sealed class Outcome {
        /** Caught up, or indexing is off, or this device cannot, or storage is low. */
        object Done : Outcome()

        /** Time ran out, the pass was stopped, or the server could not be read; run again later. */
        object More : Outcome()
    }

    /**
     * Time and stop checks happen only before each recording, so a recording already being indexed
     * always finishes even after the budget runs out.
     */
    fun run(context: Context, budgetMs: Long = BUDGET_MS, stopped: () -> Boolean = { false }): Outcome {
        val appContext = context.applicationContext
        val start = System.currentTimeMillis()
        val settings = AppSettings(appContext)
        if (!settings.isConfigured || !AskSettings.enabled(appContext)) return Outcome.Done
        if (!AskStore.supported) return Outcome.Done
        val api = ServerApi(settings.baseUrl, settings.deviceToken)

        // A failed or partial server read ends the pass before anything is forgotten, so a bad
        // read never clears the index.
        val recordings = readAll(api) ?: return Outcome.More
        val byId = recordings.associateBy { it.id }

        val stored = AskStore.signatures(appContext).toMutableMap()

        // Without the audio key, forget stored entries of recordings that have a fiche.
        val vault = AudioKeyVault(appContext)
        if (!vault.hasKey) {
            val rejected = recordings.filter { it.ficheSha256 != null && stored.containsKey(it.id) }.map { it.id }
            for (id in rejected) AskStore.forget(appContext, id)
            // clear returns Unit, so also only sequences the reload. The map is refilled from
            // AskStore so the plan sees what is actually left after the forgets.
            if (rejected.isNotEmpty()) stored.clear().also { stored.putAll(AskStore.signatures(appContext)) }
        }

        // Re-read every fiche that stored no sentence, once. See PURGED.
        if (purgeEmpty(appContext)) stored.clear().also { stored.putAll(AskStore.signatures(appContext)) }

        val rows = recordings.map {
            row(it, Vault.isConfidential(appContext, it.id, it.projects, RecorderTimeline.parseIso(it.date)))
        }

        // The plan compares each row's signature with the stored one. Ids it puts in forget are
        // removed here, before the low-storage check, so removals still happen when fetching is
        // skipped.
        val plan = Ask.plan(rows, stored)
        plan.forget.forEach { AskStore.forget(appContext, it) }

        // Nothing new is fetched while storage is low.
        if (OfflineStore.lowStorage(appContext)) return Outcome.Done

        // The total counts only rows that have a signature, since Ask.signature returns null for
        // the rest.
        val total = rows.count { Ask.signature(it) != null }
        val sealedTitles = try {
            SealedTitles.load(appContext)
        } catch (_: Throwable) {
            emptyMap()
        }
        val pending = plan.index
        var remaining = pending.size
        // Ids already stored count as indexed at the start. For example, a total of 50 with 12
        // pending writes 38 of 50.
        Progress.write(appContext, (total - remaining).coerceAtLeast(0), total)

        var locked = 0
        for (id in pending) {
            // Returning More leaves the ids not yet reached for the next pass.
            if (stopped() || System.currentTimeMillis() - start > budgetMs) return Outcome.More
            val recording = byId[id] ?: continue
            val row = row(recording, confidential = false)
            val signature = Ask.signature(row) ?: continue
            when (index(appContext, api, recording, signature, sealedTitles[id]?.title)) {
                // The pre-decrement writes the new count. With remaining at 12, it becomes 11 and
                // 39 of 50 is written.
                Fetch.OK -> Progress.write(appContext, total - --remaining, total)
                Fetch.GONE -> Progress.write(appContext, total - --remaining, total)
                Fetch.NETWORK -> {
                    AppLog.append("Ask: index stopped on $id (${Fetch.NETWORK})")
                    return Outcome.More
                }
                // A locked fiche does not lower remaining, so progress stays below total until the
                // fiche is opened.
                Fetch.LOCKED -> locked++
            }
        }
        if (locked > 0) AppLog.append("Ask: $locked sealed fiche(s) not opened yet, retried next pass")
        return Outcome.Done
    }

    /** Builds the plan for [list] against the [stored] signatures. */
    fun plan(
        list: List<ServerApi.Recording>,
        stored: Map<String, String>,
        confidential: (ServerApi.Recording) -> Boolean = { false },
    ): Ask.Plan = Ask.plan(list.map { row(it, confidential(it)) }, stored)

    /** Run once per install. True when anything was dropped. */
    private fun purgeEmpty(ctx: Context): Boolean {
        // This is the same file Progress uses, so Progress.clear also removes the flag and lets
        // the purge run again.
        val prefs = ctx.getSharedPreferences("ask_index", Context.MODE_PRIVATE)
        if (prefs.getBoolean(PURGED, false)) return false
        val empty = AskStore.ids(ctx).filter { (AskStore.get(ctx, it)?.passages ?: emptyList()).isEmpty() }
        empty.forEach { AskStore.forget(ctx, it) }
        prefs.edit().putBoolean(PURGED, true).apply()
        if (empty.isNotEmpty()) AppLog.append("Ask: ${empty.size} empty fiche(s) left the index, read again")
        return empty.isNotEmpty()
    }

    /**
     * The confidential flag is true when either the server or the caller marks the recording.
     * modeUpdatedAt keeps only versions that have an updatedAt. When two versions share a mode,
     * toMap keeps the last one.
     */
    fun row(r: ServerApi.Recording, confidential: Boolean): Ask.Row = Ask.Row(
        id = r.id,
        date = RecorderTimeline.parseIso(r.date),
        confidential = r.confidential || confidential,
        doneModes = r.versions.filter { it.done }.map { it.mode },
        ficheSha256 = r.ficheSha256,
        versionTimes = r.versions.mapNotNull { v -> v.updatedAt?.let { v.mode to it } }.toMap(),
    )

    /**
     * OK means stored. GONE means there is no finished version. LOCKED means the fiche is sealed
     * and cannot be opened yet. NETWORK covers a failed fetch and an unsealed reply that has no
     * transcript.
     */
    private enum class Fetch { OK, GONE, LOCKED, NETWORK }

    /**
     * @param sealedTitle Title written in the cleartext of the sealed
     *   fiche, used before the transcript's own title.
     */
    private fun index(
        ctx: Context,
        api: ServerApi,
        r: ServerApi.Recording,
        signature: String,
        sealedTitle: String?,
    ): Fetch {
        // The row carries only the finished modes, which is all that bestMode reads here.
        val row = Ask.Row(
            id = r.id,
            date = null,
            confidential = false,
            doneModes = r.versions.filter { it.done }.map { it.mode },
        )
        // GONE still counts as handled in run, so a recording without a finished version does not
        // hold back progress.
        val mode = row.bestMode ?: return Fetch.GONE
        val updatedAt = RecorderTimeline.parseIso(r.versions.firstOrNull { it.mode == mode }?.updatedAt)
        // A saved transcript is used only for recordings without a fiche, and
        // only when it is not older than the version it was saved from.
        val cachedTranscript = OfflineStore.transcript(ctx, r.id, mode)
            ?.takeUnless { r.ficheSha256 != null || updatedAt == null || it.at < updatedAt }
        val transcript = run {
            if (cachedTranscript != null) {
                // A saved transcript that fails to parse falls through to the server fetch and is
                // not treated as an error.
                runCatching { HubJson.parseTranscript(cachedTranscript.value) }.getOrNull()?.let { return@run it }
            }
            val vault = AudioKeyVault(ctx)
            // An exception and a null result both map to NETWORK, which ends the whole pass.
            val result = runCatching { api.fetchTranscript(r.id, mode) { vault.privateKey() } }
                .getOrNull() ?: return Fetch.NETWORK
            result.transcript ?: return if (result.sealed) {
                // Sealed and not opened yet: drop what was stored for it.
                AskStore.forget(ctx, r.id)
                Fetch.LOCKED
            } else Fetch.NETWORK
        }
        val meta = meta(r, sealedTitle ?: transcript.title)
        // Each passage gets a quantized encoding, a float norm at the same position and its own
        // term list. All lists passed to AskStore.Record share the same order.
        val passages = Ask.passages(fiche(r, meta, transcript))
        val blobs = ArrayList<ByteArray>(passages.size)
        val norms = FloatArray(passages.size)
        for ((at, passage) in passages.withIndex()) {
            val (blob, norm) = Ask.quantize(AskEncoder.passage(ctx, meta.title, passage.text))
            blobs.add(blob)
            norms[at] = norm.toFloat()
        }
        AskStore.put(ctx, AskStore.Record(r.id, meta, signature, mode, passages, passages.map { Ask.terms(it.text) }, blobs, norms))
        return Fetch.OK
    }

    private fun meta(r: ServerApi.Recording, opened: String?): Ask.Meta {
        // The order of preference is the opened sealed title, then the display title, then a title
        // that is not provisional. If all are blank, the title is the empty string.
        val title = sequenceOf(opened, r.displayTitle, r.title.takeUnless(RecorderTimeline::provisional))
            .firstOrNull { !it.isNullOrBlank() }.orEmpty()
        return Ask.Meta(title, RecorderTimeline.parseIso(r.date), r.people, r.projects)
    }

    /**
     * The fiche read from the transcript: one turn per segment index, with
     * missing and redacted segments left empty.
     */
    private fun fiche(r: ServerApi.Recording, meta: Ask.Meta, transcript: ServerApi.Transcript): Ask.Fiche {
        val segments = transcript.segments
        val byIndex = segments.associateBy { it.index }
        // One turn is made per index up to the highest one. Indices 0, 1 and 3 give four turns,
        // and turn 2 is empty with a null start. With no segments, count is 0 and there are no
        // turns.
        val count = (segments.maxOfOrNull { it.index } ?: -1) + 1
        val spoken = (0 until count).map { i ->
            val segment = byIndex[i]
            if (segment == null || segment.redacted) Ask.Turn(segment?.start, null, "")
            else Ask.Turn(segment.start, speaker(transcript, segment), segment.text)
        }
        return Ask.Fiche(r.id, meta.title, meta.date, meta.participants, meta.themes, spoken, transcript.summary)
    }

    private fun speaker(t: ServerApi.Transcript, s: ServerApi.Segment): String? {
        // A voice name is looked up by speakerId first and then by the raw speaker label. If no
        // name is found, the label is used. A blank label or one starting with "SPEAKER_" gives no
        // speaker.
        val id = s.speakerId ?: s.speaker
        val name = if (id != null) t.voiceNames[id]?.name ?: s.speaker else s.speaker
        return name?.takeIf { it.isNotBlank() && !it.startsWith("SPEAKER_") }
    }

    private fun readAll(api: ServerApi): List<ServerApi.Recording>? {
        val all = LinkedHashMap<String, ServerApi.Recording>()
        // Pages hold 200 rows, and the loop reads at most 100 pages.
        var cursor: String? = Pages.first(200)
        var loaded = 0
        var pages = 0
        while (cursor != null && pages++ < 100) {
            val result = api.fetchRecordings(cursor)
            val page = result.page ?: return null
            if (result.error != null) return null
            loaded += page.rows.size
            val before = all.size
            // A recording seen again replaces the earlier copy but keeps its first position in the
            // LinkedHashMap.
            for (recording in result.recordings) all[recording.id] = recording
            cursor = Pages.after(page, loaded, 200)
            // If a page adds no new id, the loop stops instead of following a cursor that may
            // repeat.
            if (cursor != null && all.size == before) break
        }
        return all.values.toList()
    }

    /**
     * Progress of the current or last pass, persisted so any screen can
     * read it while the pass runs.
     */
    object Progress {
        private const val PREFS = "ask_index"

        data class State(val indexed: Int, val total: Int, val running: Boolean, val at: Long)

        private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Missing keys read as zero or false, so a device that never ran a pass reports 0 of 0 and
         * not running.
         */
        fun read(c: Context): State = prefs(c).let {
            State(
                indexed = it.getInt("indexed", 0),
                total = it.getInt("total", 0),
                running = it.getBoolean("running", false),
                at = it.getLong("at", 0L),
            )
        }

        /**
         * The timestamp is updated on every write. It records when progress last moved, not when
         * the pass started.
         */
        fun write(c: Context, indexed: Int, total: Int) {
            prefs(c).edit()
                .putInt("indexed", indexed)
                .putInt("total", total)
                .putLong("at", System.currentTimeMillis())
                .apply()
        }

        fun running(c: Context, on: Boolean) {
            prefs(c).edit().putBoolean("running", on).apply()
        }
        fun clear(c: Context) {
            // This removes every key in the shared file, including the purge flag.
            prefs(c).edit().clear().apply()
        }
    }

}
