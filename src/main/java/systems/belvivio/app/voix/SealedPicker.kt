/*
 * Turns sealed recordings into what the voice pickers show, working per recording and per speaker.
 * voices() reduces one transcript to a LocalVoice for each speaker: a name and its origin, or else
 * a guess and a hint, plus a segment count and a few timed excerpts. local() reads only titles and
 * offline transcripts already on the device. open() decrypts pending titles and fetches missing
 * transcripts in parallel, storing each fetched body offline. Results travel as Local values that
 * merge with plus, and open() takes a Local of what is already held so toOpen() picks only the
 * rest.
 */
package systems.belvivio.app.voix

import android.content.Context
import kotlin.math.ceil
import kotlin.math.min
import systems.belvivio.app.AppSettings
import systems.belvivio.app.HubJson
import systems.belvivio.app.MainActivity
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.recorder.ContextPass
import systems.belvivio.app.recordings.OfflineStore
import systems.belvivio.app.recordings.SealedTitles
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Reads what the voice pickers need from sealed recordings.
 *
 * [local] reads only what this device already holds: stored titles and transcripts
 * kept offline. [open] opens the sealed titles and fetches from the hub the
 * transcripts whose voices are still missing.
 */
object SealedPicker {
    /** The named voices of one transcript, by voice id. */
    fun names(t: ServerApi.Transcript): Map<String, String> =
        voices(t).mapNotNull { (id, v) -> v.name?.let { id to it } }.toMap()

    /** Every voice in the transcript: its name and [LocalVoice.origin] when one holds,
     * otherwise the guessed suggestion and the hint, how many non-empty segments it
     * has, and its excerpts. */
    fun voices(t: ServerApi.Transcript): Map<String, LocalVoice> {
        val segs = t.segments
        val out = mutableMapOf<String, LocalVoice>()
        // Ids keep the order of first appearance, and segments with neither a speaker id nor a
        // non-blank label belong to no voice.
        for (id in segs.mapNotNull { it.idOf() }.distinct()) {
            // Redacted segments never feed the name, count or excerpts, but the full list is still
            // passed to excerpts() for end times.
            val mine = segs.filter { it.idOf() == id && !it.redacted }
            val named = t.voiceNames[id]
            // The voice name wins, then the first usable inline label. A recognised
            // name that still matches is a profile match, any other voice name a
            // manual one; a name from a label alone has no origin.
            val name = VoicePicker.realName(named?.name)
                ?: mine.firstNotNullOfOrNull { VoicePicker.realName(it.speaker) }
            val origin = when {
                name == null -> null
                // PROFILE needs a "recognised" state and a voice name that survives realName() and
                // is the chosen name. Any other entry in voiceNames gives MANUAL, even when the
                // name came from an inline label.
                named != null && named.state == "recognised" && VoicePicker.realName(named.name) == name ->
                    VoicePicker.Origin.PROFILE
                named != null -> VoicePicker.Origin.MANUAL
                else -> null
            }
            // The guess and, below, the hint are only kept for a voice that has no name.
            val guess = if (name == null) VoicePicker.realName(t.speakerGuesses[id]?.name) else null
            // Text is whitespace-normalised, so "  hi \n there " becomes "hi there". Segments that
            // end up empty are dropped and do not count toward the segment total.
            val texts = mine.map { it.text.join(" ") to it }.filter { it.first.isNotEmpty() }
            val hint = t.speakerHints[id].takeIf { name == null }
            out[id] = LocalVoice(name, origin, guess, hint, texts.size, excerpts(segs, texts))
        }
        return out
    }

    /** A voice's id: the segment's speaker id, else its trimmed, non-empty label. */
    private fun ServerApi.Segment.idOf(): String? = speakerId ?: speaker?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Leading whitespace makes split() yield an empty first token, which the filter removes.
     */
    private fun String.join(sep: String) = split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(sep)

    private const val EXCERPTS_PER_VOICE = 3
    private const val EXCERPT_CHARS = 140
    private const val MIN_EXCERPT_CHARS = 25

    /** What one voice sounds like: a handful of whole lines, each short enough to read at
     * a glance and tagged with its time, in time order. Prefers the longest lines of at
     * least [MIN_EXCERPT_CHARS] and falls back to the longest lines outright when the
     * voice never speaks at that length. A segment without a usable end ends where the
     * next segment in [all] starts. */
    private fun excerpts(
        all: List<ServerApi.Segment>,
        texts: List<Pair<String, ServerApi.Segment>>,
    ): List<VoicePicker.Excerpt> {
        // Length is capped at EXCERPT_CHARS before ranking, so lines of 300 and 150 chars tie at
        // 140 and the earlier start goes first.
        val ranked = texts.sortedWith(
            compareBy<Pair<String, ServerApi.Segment>>({ -min(it.first.length, EXCERPT_CHARS) }, { it.second.start }),
        )
        // With lines of only 10 and 20 chars, none reaches 25, so both are taken through the
        // fallback.
        val chosen = ranked.filter { it.first.length >= MIN_EXCERPT_CHARS }
            .take(EXCERPTS_PER_VOICE)
            .ifEmpty { ranked.take(EXCERPTS_PER_VOICE) }
            .sortedBy { it.second.start }
        return chosen.map { (text, segment) ->
            // The start rounds down and the end up, so the excerpt only ever widens.
            val end = segment.end?.takeIf { it > segment.start }
                ?: all.map { it.start }.filter { it > segment.start }.minOrNull()
                ?: segment.start
            // Only the start is clamped at zero; the end is rounded up as it stands.
            VoicePicker.Excerpt(segment.start.toInt().coerceAtLeast(0), trim(text), ceil(end).toInt())
        }
    }

    /** A screen-sized line: cut at a word boundary and marked with an ellipsis. */
    fun trim(text: String, limit: Int = EXCERPT_CHARS): String {
        // A text exactly at the limit is returned untouched, with no ellipsis.
        if (text.length <= limit) return text
        // Whole words, marked as cut; a single unbroken word longer than the limit is
        // allowed one frank truncation rather than no line at all.
        val atWord = text.take(limit).substringBeforeLast(' ', text.take(limit))
        // The fallback covers a cut that starts with a space. Trailing punctuation is stripped so
        // the ellipsis does not follow a period or comma.
        return (atWord.ifEmpty { text.take(limit) }).trimEnd(' ', ',', ';', ':', '.') + "…"
    }

    /** The sealed recordings whose voices [have] does not hold yet, in listing order. */
    fun toOpen(recordings: List<VoixApi.PickerRecording>, have: Local): List<String> =
        recordings.filter { it.sealed && it.recording !in have.voices }.map { it.recording }

    /** Titles and voices read for sealed recordings, by recording id. */
    data class Local(
        val titles: Map<String, String> = emptyMap(),
        val voices: Map<String, Map<String, LocalVoice>> = emptyMap(),
    ) {
        val isEmpty get() = titles.isEmpty() && voices.isEmpty()
        /**
         * Titles from o replace equal keys. Voices merge per recording with o's speakers replacing
         * same ids, and recordings only in this value are kept.
         */
        operator fun plus(o: Local) = Local(
            titles + o.titles,
            voices + o.voices.mapValues { (id, v) -> voices[id].orEmpty() + v },
        )
    }

    /** One speaker from a sealed transcript: its [name] and the rule that produced it
     * ([origin]) when one holds, the guessed [suggestion] and the [hint] when none does,
     * how many non-empty segments it has and its [excerpts]. */
    data class LocalVoice(
        val name: String?,
        val origin: VoicePicker.Origin?,
        val suggestion: String?,
        val hint: String?,
        val segments: Int,
        val excerpts: List<VoicePicker.Excerpt>,
    )

    /** Reads the sealed [recordings] from this device alone: their stored titles and the
     * voices of the best transcript kept offline for each. */
    fun local(context: Context, recordings: List<VoixApi.PickerRecording>): Local {
        val sealed = recordings.filter { it.sealed }
        /**
         * A failed load leaves no titles but does not stop the transcript reads.
         */
        val stored = runCatching { SealedTitles.load(context) }.getOrDefault(emptyMap())
        val titles = sealed.mapNotNull { rec ->
            stored[rec.recording]?.title?.takeIf { it.isNotBlank() }?.let { rec.recording to it }
        }.toMap()
        /**
         * A recording with no stored mode, an unparsable transcript or no voices is left out, so
         * toOpen() will still count it as missing.
         */
        val held = sealed.mapNotNull { rec ->
            val modes = OfflineStore.transcriptModes(context, rec.recording)
            // The best stored mode in BEST_FIRST order, else whichever one is held.
            val mode = ContextPass.BEST_FIRST.firstOrNull { it in modes }
                ?: modes.firstOrNull()
                ?: return@mapNotNull null
            val transcript = runCatching {
                OfflineStore.transcript(context, rec.recording, mode)?.value?.let { HubJson.parseTranscript(it) }
            }.getOrNull()
            transcript?.let { voices(it) }?.takeIf { it.isNotEmpty() }?.let { rec.recording to it }
        }.toMap()
        return Local(titles, held)
    }

    /**
     * Opens the sealed titles of [recordings] (only those in [only], when given) and
     * fetches up to [limit] transcripts whose voices [have] does not hold yet, keeping
     * each fetched body offline.
     */
    fun open(
        context: Context,
        recordings: List<VoixApi.PickerRecording>,
        have: Local,
        only: Set<String>? = null,
        limit: Int = OPEN_LIMIT,
    ): Local {
        // Sealed recordings absent from this cache get no title opened and no profile of their own
        // in the fetch order.
        val cached = MainActivity.cachedRecordings(context).associateBy { it.id }
        val sealed = recordings.filter { it.sealed && (only == null || it.recording in only) }
        val known = sealed.mapNotNull { cached[it.recording] }
        val stored = runCatching { SealedTitles.load(context) }.getOrDefault(emptyMap())
        // SealedTitles.pending() picks which titles still need opening from the cached entries and
        // those already stored. A failure yields no titles.
        val opened = runCatching { SealedTitles.open(context, SealedTitles.pending(known, stored)) }
            .getOrDefault(emptyMap())
        val titles = opened.mapNotNull { (id, title) ->
            title.title?.takeIf { it.isNotBlank() }?.let { id to it }
        }.toMap()
        // toOpen() runs on the recordings already narrowed by only, and limit caps how many are
        // fetched in this pass.
        val todo = toOpen(sealed, have).take(limit)
        if (todo.isEmpty()) return Local(titles)
        // Without a private key nothing can be fetched; the titles above still hold.
        // The key read here is only a check, so it is wiped at once.
        val vault = AudioKeyVault(context)
        vault.privateKey()?.fill(0) ?: return Local(titles)
        val settings = AppSettings(context)
        val server = ServerApi(settings.baseUrl, settings.deviceToken)
        val pool = Executors.newFixedThreadPool(4)
        try {
            val work = todo.map { id ->
                pool.submit(Callable {
                    // The recording's own profile first, then the rest in BEST_FIRST order.
                    val proper = cached[id]?.let { SealedTitles.signature(it) }?.substringBefore(':')
                    // Filtering proper out of BEST_FIRST keeps it from being tried twice.
                    val order = listOfNotNull(proper) + ContextPass.BEST_FIRST.filter { it != proper }
                    for (profile in order) {
                        // The key is read anew for each fetch.
                        val result = runCatching {
                            server.fetchTranscript(id, profile) { vault.privateKey() }
                        }.getOrNull() ?: continue
                        val transcript = result.transcript ?: continue
                        // Keep the fetched body offline so later reads need no fetch.
                        result.body?.let { OfflineStore.putTranscript(context, id, profile, it) }
                        // The first profile that yields a transcript ends the search, so a
                        // transcript with no voices gives null without trying later profiles.
                        return@Callable voices(transcript).takeIf { it.isNotEmpty() }?.let { id to it }
                    }
                    null
                })
            }
            // Tasks that threw or returned null are dropped. The titles here are only those opened
            // in this call, not ones stored earlier.
            return Local(titles, work.mapNotNull { runCatching { it.get() }.getOrNull() }.toMap())
        } finally {
            // Every task has already been awaited by get(), so shutdown() just lets the idle
            // threads end.
            pool.shutdown()
        }
    }

    /** How many transcripts one [open] pass fetches by default. */
    private const val OPEN_LIMIT = 16
}
