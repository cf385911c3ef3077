/*
 * Builds the single list of recording rows from the server's records and the locally known
 * sessions, and classifies each row. merge walks the server records first and records which local
 * sessions they paired with. It then adds each unpaired local session in one of three shapes and
 * sorts everything newest first. Helpers such as waitingTitle, provisionalTitle, transcript,
 * modes, transcribing and sealedAway fill in each row's fields, while stages and split work on
 * finished entries. parseDate turns server date strings into epoch millis through a shared,
 * size-bounded cache.
 */
package systems.belvivio.app.recordings

import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recorder.ContextPass
import systems.belvivio.app.recorder.SensitivePassages

/**
 * Merges and classifies the recordings shown in the list: those on the server and those
 * known locally.
 */
object Recordings {
    /** Version mode of an imported transcript. */
    const val IMPORTED = "imported"

    /**
     * Uploads younger than this still show as pending.
     */
    const val FRESH_UPLOAD_MS = 24L * 60 * 60 * 1000

    /**
     * Merges the server's recordings with the local ones into one list, newest first.
     */
    fun merge(
        server: List<ServerApi.Recording>,
        local: List<Local>,
        untitled: (Long) -> String,
        sessions: ServerSessions.State = ServerSessions.State(),
        sealed: Map<String, SealedTitles.Known> = emptyMap(),
        now: Long = System.currentTimeMillis(),
        deciphering: (ServerApi.Recording, SealedTitles.Known?) -> Boolean = { _, _ -> false },
        unreadable: (ServerApi.Recording, SealedTitles.Known?, Boolean) -> String? = { _, _, _ -> null },
        themeKnown: (String) -> Boolean = { true },
    ): List<Entry> {
        // associateBy keeps the last local entry for a repeated session id, so duplicates collapse
        // to one.
        val mine = local.associateBy { it.sessionId }
        // The filter guarantees uploadId is non-null, so the non-null assertion cannot fail here.
        val mineByUpload = local.filter { it.uploadId != null }.associateBy { it.uploadId!! }
        // Holds the session ids of local recordings already matched by a server record, so that
        // the second loop does not list them a second time.
        val paired = mutableSetOf<Long>()
        val out = ArrayList<Entry>()

        for (r in server) {
            // The server id becomes both key and id of the row, so a record without one is
            // dropped.
            if (r.id.isBlank()) continue
            // Pair by the upload id first, then by the session.
            val m = mineByUpload[r.id] ?: r.sessionId?.let { mine[it] }
            // Only a paired local recording is marked; a server record with no local match still
            // yields a row.
            if (m != null) paired.add(m.sessionId)
            val sentinel = sealed[r.id]
            // The server's session wins; the paired local session is the fallback, and both may be
            // null.
            val session = r.sessionId ?: m?.sessionId
            // SealedTitles supplies the raw title, and waitingTitle then swaps a generic one for
            // the dated placeholder when the recording is house-made.
            val title = waitingTitle(SealedTitles.title(r, sentinel), r, m, untitled)
            val provisional = provisionalTitle(r, sentinel)
            val deciph = deciphering(r, sentinel)
            // startedAt prefers the parsed server date, else the session in seconds times 1000,
            // e.g. 1000 s gives 1000000 ms. A duration of 12.5 s becomes 12500 ms, with any
            // fraction of a millisecond truncated. Reported progress turns a NONE transcript into
            // PENDING, and a progress step overrides the version-based transcribing check.
            var entry = Entry(
                key = r.id,
                serverId = r.id,
                sessionId = session,
                title = title,
                provisionalTitle = provisional,
                deciphering = deciph,
                startedAt = parseDate(r.date) ?: session?.times(1000),
                durationMs = r.durationSeconds?.let { (it * 1000).toLong() } ?: m?.durationMs,
                bytes = m?.bytes,
                place = Place.SERVER,
                transcript = transcript(r).let { if (it == Transcript.NONE && r.progress != null) Transcript.PENDING else it },
                transcribing = r.progress?.let { it.step == "transcribing" } ?: transcribing(r),
                modes = modes(r),
                // A stale summary is not shown.
                summary = if (!r.summaryStale) r.summary ?: sentinel?.summary else null,
                localFile = m?.file,
                participants = m?.participants ?: emptyList(),
                recap = r.recap,
                projects = r.projects?.filter(themeKnown) ?: emptyList(),
                versions = r.versions,
                mine = isMine(r),
                ownerName = r.owner?.name,
                sharedConclave = r.sharing?.conclave ?: false,
                sharedWith = r.sharing?.members?.size ?: 0,
                sharedVia = r.shared?.via,
                // Only a reduced share comes with its own version.
                sharedVersion = r.shared?.version?.takeIf { r.shared?.reduced == true },
                canEdit = isMine(r) || r.shared?.let { it.edit && !it.reduced } == true,
                people = r.people ?: emptyList(),
                kept = r.keep == true,
                documents = r.documents ?: 0,
                origin = r.origin,
                queuePlace = r.queuePlace,
                progress = r.progress,
                waitingKey = r.waitingKey,
                unread = r.unread == true,
                // Sealed recordings fall back to the speakers known from the opened title.
                speakers = r.voices ?: sentinel?.speakers?.takeIf { r.sealed && it.count > 0 },
                toReview = if (isMine(r)) SensitivePassages.toReview(r.sensitivePassages) else 0,
            )
            // A shared version shows as a finished transcript.
            if (entry.sharedVersion != null) {
                // Replaces the transcript and modes computed from the record's own versions.
                entry = entry.copy(transcript = Transcript.DEEP, modes = listOf("shared"))
            }
            // Rows that cannot be read are sealed away.
            val seal = unreadable(r, sentinel, entry.deciphering)
            // A non-null cause from the unreadable callback replaces the row with its sealed copy;
            // with the default callback every row stays as built.
            out.add(if (seal != null) sealedAway(entry, seal) else entry)
        }

        // Second pass: only local recordings that no server record claimed.
        for (m in local) {
            // Skipping the paired ones keeps each session to a single row.
            if (m.sessionId in paired) continue
            when {
                // Uploaded, but not in the server's list.
                m.uploadId != null -> {
                    // resolved is the server id already known for this session, if any.
                    val resolved = sessions.known[m.sessionId]
                    // sessionId is in seconds, so it is scaled to millis first. If now minus that
                    // is 3600000 ms, an hour, it is under 86400000 and the upload is fresh, so
                    // with no resolved id the row shows PENDING.
                    val fresh = now - m.sessionId * 1000 < FRESH_UPLOAD_MS
                    out.add(
                        Entry(
                            key = resolved ?: m.uploadId,
                            serverId = resolved ?: m.uploadId,
                            sessionId = m.sessionId,
                            title = sessions.titles[m.sessionId]?.takeIf { !genericTitle(it) } ?: untitled(m.sessionId),
                            startedAt = m.sessionId * 1000,
                            durationMs = m.durationMs,
                            bytes = m.bytes,
                            place = Place.SERVER,
                            transcript = if (resolved != null || !fresh) Transcript.NONE else Transcript.PENDING,
                            localFile = m.file,
                            participants = m.participants,
                            serverCheck = when {
                                // Checked first, so a session whose server id is known reads as
                                // missing even if it is also listed as deleted.
                                resolved != null -> ServerCheck.MISSING
                                m.sessionId in sessions.deleted -> ServerCheck.DELETED
                                !sessions.checked(m.sessionId) -> ServerCheck.VERIFYING
                                else -> ServerCheck.MISSING
                            },
                        ),
                    )
                }
                // Still on the recorder, but the server already knows the session.
                m.place == Place.RECORDER && !m.recordingNow && sessions.known[m.sessionId] != null -> {
                    // Reached only when uploadId is null, since the branch before takes every
                    // uploaded recording. The server's known id then serves as key and id.
                    out.add(
                        Entry(
                            key = sessions.known[m.sessionId]!!,
                            serverId = sessions.known[m.sessionId]!!,
                            sessionId = m.sessionId,
                            title = sessions.titles[m.sessionId]?.takeIf { !genericTitle(it) } ?: untitled(m.sessionId),
                            startedAt = m.sessionId * 1000,
                            durationMs = m.durationMs,
                            bytes = m.bytes,
                            place = Place.SERVER,
                            transcript = Transcript.NONE,
                            participants = m.participants,
                        ),
                    )
                }
                else -> {
                    // Only a recorder's recording is checked against the server.
                    val onRecorder = m.place == Place.RECORDER
                    // With no server record, the key is built from the session id and id stays
                    // null.
                    out.add(
                        Entry(
                            key = "plaud:" + m.sessionId,
                            serverId = null,
                            sessionId = m.sessionId,
                            title = untitled(m.sessionId),
                            startedAt = m.sessionId * 1000,
                            durationMs = m.durationMs,
                            bytes = m.bytes,
                            place = m.place,
                            transcript = Transcript.NONE,
                            localFile = m.file,
                            participants = m.participants,
                            recordingNow = m.recordingNow,
                            serverCheck = when {
                                // Anything not on the recorder is marked missing at once, without
                                // looking at deleted or checked sessions.
                                !onRecorder -> ServerCheck.MISSING
                                m.sessionId in sessions.deleted -> ServerCheck.DELETED
                                !sessions.checked(m.sessionId) -> ServerCheck.VERIFYING
                                else -> ServerCheck.MISSING
                            },
                        ),
                    )
                }
            }
        }
        // Newest first, then by key.
        return out.sortedWith(compareByDescending<Entry> { it.startedAt ?: 0L }.thenBy { it.key })
    }

    /**
     * Hides everything on a row that could tell what an unreadable recording is about.
     */
    fun sealedAway(e: Entry, cause: String): Entry = e.copy(
        title = SealedTitles.UNREADABLE_TITLE,
        provisionalTitle = false,
        deciphering = false,
        durationMs = null,
        summary = null,
        recap = null,
        projects = emptyList(),
        people = emptyList(),
        speakers = null,
        transcribing = false,
        kept = false,
        documents = 0,
        origin = null,
        queuePlace = null,
        progress = null,
        waitingKey = false,
        unread = false,
        sealedCause = cause,
    )

    /** A title nobody chose: blank or one of the generic ones. */
    fun genericTitle(title: String?): Boolean =
        title.isNullOrBlank() || title.trim().lowercase() in GENERIC_TITLES

    /**
     * What to title a file with: the served title unless it is generic, else the listed
     * one unless it is generic, else null.
     */
    fun ficheTitle(served: String?, listed: String?): String? {
        // A generic or blank served title falls through to the listed one, so two generic titles
        // give null.
        val sep = served?.trim()?.takeIf { !genericTitle(it) }
        if (sep != null) return sep
        return listed?.trim()?.takeIf { !genericTitle(it) }
    }

    /**
     * A generic title becomes the dated placeholder for recordings that are ours or
     * came from the card, when a session time is known.
     */
    fun waitingTitle(title: String, r: ServerApi.Recording, mine: Local?, untitled: (Long) -> String): String {
        // A title someone chose is returned untouched.
        if (!genericTitle(title)) return title
        // House-made means paired with a local recording or having an origin in the card category.
        val houseMade = mine != null || Origin.category(r.origin) == Origin.CARD
        // The session comes from the record, then the local recording, then the parsed date
        // divided back into seconds.
        val sessionId = r.sessionId ?: mine?.sessionId ?: parseDate(r.date)?.div(1000)
        // A generic title stays as it is when the recording is not house-made or no session time
        // can be found.
        return if (houseMade && sessionId != null) untitled(sessionId) else title
    }

    /**
     * A title is provisional when it was made by the small model or marked so, and there
     * is a title at all.
     */
    fun provisionalTitle(r: ServerApi.Recording, opened: SealedTitles.Known?): Boolean {
        // With neither a displayed title nor an opened one there is nothing to mark provisional.
        if (r.displayTitle.isNullOrBlank() && opened?.title.isNullOrBlank()) return false
        return r.titleBy == "small" || r.titleProvisional
    }

    /** Mine when the server says so or names no owner. */
    fun isMine(r: ServerApi.Recording): Boolean = r.mine || r.owner == null

    /**
     * Splits entries into mine (with everything not on the server) and the shared ones
     * on the server.
     */
    fun split(entries: List<Entry>): Pair<List<Entry>, List<Entry>> {
        // Every local-only row lands in the first list whatever its mine flag.
        val mine = entries.filter { it.mine || it.place != Place.SERVER }
        // The lists are not exclusive: a server entry that is both mine and shared appears in
        // both, and one that is neither appears in neither.
        val shared = entries.filter { it.place == Place.SERVER && it.shared }
        return mine to shared
    }

    /**
     * The best finished transcript a recording has, or whether one is on its way.
     */
    fun transcript(r: ServerApi.Recording): Transcript {
        // Only finished versions count toward a ready transcript; their modes are compared below.
        val done = r.versions.filter { it.done }.map { it.mode }
        return when {
            // The order of the branches ranks the result: any finished deep-class mode beats a
            // finished fast one, which beats anything merely pending.
            done.any { it == "deep" || it == "retouched" || it == "context" || it == "corrected" || it == IMPORTED } -> Transcript.DEEP
            done.any { it == "fast" } -> Transcript.READY
            // Pending is checked on every version, finished or not, and on the recording's own
            // status.
            r.versions.any { it.status in PENDING } || r.status in PENDING -> Transcript.PENDING
            else -> Transcript.NONE
        }
    }

    /**
     * The stages of a server entry and how far each one is; empty for anything else and
     * for shared versions.
     */
    fun stages(e: Entry): List<Pair<Stage, StageState>> {
        // Local rows and shared versions have no ladder, so callers get an empty list.
        if (e.place != Place.SERVER || e.sharedVersion != null) return emptyList()
        val out = mutableListOf<Pair<Stage, StageState>>()
        // Every server entry starts with the received stage done.
        out.add(Stage.RECEIVED to StageState.DONE) // always, within this path
        fun pass(mode: String): StageState {
            val v = e.versions.firstOrNull { it.mode == mode }
            return when {
                // A mode listed among the entry's finished modes counts as done even without a
                // matching version; only the first version with that mode is consulted.
                v?.done == true || mode in e.modes -> StageState.DONE
                v?.status in PENDING -> StageState.ACTIVE
                else -> StageState.TODO
            }
        }
        // The three transcription stages are always listed, in this fixed order.
        out.add(Stage.FAST to pass("fast"))
        out.add(Stage.DEEP to pass("deep"))
        out.add(Stage.RETOUCHED to pass("retouched"))
        // A recap that is neither done nor busy adds no stage at all.
        e.recap?.let {
            when {
                it.done -> out.add(Stage.RECAP to StageState.DONE)
                it.busy -> out.add(Stage.RECAP to StageState.ACTIVE)
            }
        }
        // Documents appear only when at least one exists, and then always as done.
        if (e.documents > 0) out.add(Stage.DOCS to StageState.DONE)
        return out
    }

    /** The ladder of an entry. */
    enum class Stage(val label: String) {
        /**
         * Each label is looked up once, when the enum is first initialized.
         */
        RECEIVED(L.t(R.string.recordings_recu)),
        FAST(L.t(R.string.sealed_text_transcription_rapide)),
        DEEP(L.t(R.string.recordings_transcription_profonde)),
        RETOUCHED(L.t(R.string.recordings_transcription_retouchee)),
        RECAP(L.t(R.string.document_activity_compte_rendu)),
        DOCS(L.t(R.string.recordings_documents_lies)),
    }

    enum class StageState { DONE, ACTIVE, TODO }

    /** Modes best-first, as the context pass ranks them. */
    internal val MODE_ORDER: List<String> = ContextPass.BEST_FIRST

    /** The finished modes of a recording, best-first. */
    fun modes(r: ServerApi.Recording): List<String> =
        r.versions.filter { it.done && it.mode in MODE_ORDER }.map { it.mode }.sortedBy { MODE_ORDER.indexOf(it) }

    /** Any version running, or the recording itself. */
    fun transcribing(r: ServerApi.Recording): Boolean =
        r.versions.any { it.status in RUNNING } || r.status in RUNNING

    /**
     * Compared after trimming and lowercasing, so case and surrounding spaces do not matter.
     */
    private val GENERIC_TITLES = setOf("enregistrement", "(untitled recording)")
    /**
     * A version with any of these statuses makes its transcript pending.
     */
    private val PENDING = setOf("pending", "queued", "running", "processing", "uploaded", "claimed")
    /**
     * A subset of PENDING; only these statuses count as actively transcribing.
     */
    private val RUNNING = setOf("running", "processing", "claimed")

    /**
     * Parses a server date to epoch millis, cached per text and zone.
     */
    fun parseDate(raw: String?, zone: TimeZone = TimeZone.getDefault()): Long? {
        // Null and whitespace-only text both become empty and give null without touching the
        // cache.
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        // The zone's id and raw offset are part of the key because a text without an offset parses
        // differently in another zone.
        val key = "$text|${zone.id}|${zone.rawOffset}"
        // NO_DATE marks a cached failure, so text that did not parse is not tried again.
        cache[key]?.let { return if (it == NO_DATE) null else it }
        // Keep the cache bounded.
        if (cache.size > 4096) cache.clear()
        // A failed parse is stored as NO_DATE, because the map cannot hold null values.
        return parseDateUncached(text, zone).also { cache[key] = it ?: NO_DATE }
    }

    // Cached for a text that parses to no date.
    private val NO_DATE = Long.MIN_VALUE
    /**
     * A ConcurrentHashMap, so it can be read and written from several threads.
     */
    private val cache = ConcurrentHashMap<String, Long>()

    /**
     * A trailing Z becomes +00:00, and then the colon in a trailing offset is removed. So "…Z"
     * ends as "…+0000" and "…+02:00" as "…+0200", the form the Z pattern letter reads.
     */
    private fun parseDateUncached(text: String, zone: TimeZone): Long? {
        val withOffset = text.replace(Regex("Z$"), "+00:00").replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ" to true,
            "yyyy-MM-dd'T'HH:mm:ssZ" to true,
            "yyyy-MM-dd'T'HH:mm:ss.SSS" to false,
            "yyyy-MM-dd'T'HH:mm:ss" to false,
            "yyyy-MM-dd HH:mm:ss" to false,
            "yyyy-MM-dd'T'HH:mm" to false,
            "yyyy-MM-dd" to false,
        )
        // Patterns are tried from most to least detailed, and the first one that consumes the
        // whole text wins.
        for ((pattern, withZone) in patterns) {
            // A new strict formatter per attempt, set to the requested zone, which applies only to
            // the patterns without an offset.
            val fmt = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false; timeZone = zone }
            // Only the patterns with Z see the offset-rewritten text; the others get the trimmed
            // original.
            val candidate = if (withZone) withOffset else text
            val pos = ParsePosition(0)
            val date: java.util.Date? = try {
                fmt.parse(candidate, pos)
            } catch (_: ParseException) {
                null
            }
            // Requiring the parse position at the end rejects partial matches, e.g. "yyyy-MM-dd"
            // would otherwise accept the start of a full timestamp.
            if (date != null && pos.index == candidate.length) return date.time
        }
        // No pattern matched the whole text.
        return null
    }
}
