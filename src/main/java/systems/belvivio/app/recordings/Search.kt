/*
 * Filters and ranks recorded meetings against a Query, with every text source passed in as a
 * function so the search reads no storage itself. Strings are compared only after fold, and
 * Query.words holds the folded search terms. run applies the hard filters first. With no terms it
 * lists every remaining meeting unscored. Otherwise it keeps meetings matched locally or by a
 * server hit and sorts them by capped occurrence counts plus field bonuses. peopleGroups and
 * countLabel build the people filter and the badge text from the same helpers.
 */
package systems.belvivio.app.recordings

import java.text.Normalizer
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Corpus search. Pure: text is injected as lambdas.
 *
 * **Folding:** lowercase, without diacritics (café ≡ cafe), œ/æ spelled out.
 *
 * **People:** the caller's speaker list, plus the owner (unless the meeting is mine) and
 * `entry.participants`.
 */
object Search {
    /** Structured filters combined with the free text. */
    data class Query(
        val text: String = "",
        /** Project names selected as filters: the meeting must belong to one of them. */
        val themes: Set<String> = emptySet(),
        /** Date range (epoch millis); null = no bound. */
        val from: Long? = null,
        val to: Long? = null,
        /** People selected as filters: the meeting must include one of them. */
        val people: Set<String> = emptySet(),
        /** true = locked (confidential) meetings are included; false = they are skipped. */
        val confidential: Boolean = false,
        /** true = ONLY confidential (locked) meetings. */
        val onlyConfidential: Boolean = false,
    ) {
        /**
         * Single-letter fragments are dropped: "a café" folds to "a cafe", splits into
         * ["a","cafe"], and only "cafe" remains. Text with no letters or digits gives an empty
         * list.
         */
        val words: List<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
            fold(text).split(NOT_WORD).filter { it.length > 1 }
        }

        /** True when any search word or filter is set. */
        val active: Boolean by lazy(LazyThreadSafetyMode.PUBLICATION) {
            // The confidential flag alone does not count, since it only widens the results.
            // onlyConfidential narrows them, so it does count.
            words.isNotEmpty() || themes.isNotEmpty() || from != null || to != null ||
                people.isNotEmpty() || onlyConfidential
        }
    }

    data class Hit(val entry: systems.belvivio.app.recordings.Entry, val snippet: String, val score: Int, val count: Int = 0)

    // Compiled once and shared: folding and splitting run on every meeting.
    private val NOT_WORD = Regex("[^a-z0-9]+")
    /**
     * Matches the combining marks that NFD splits off accented letters: é becomes e plus a mark,
     * and the mark is then removed.
     */
    private val MARKS = Regex("\\p{Mn}+")

    /**
     * Null folds to the empty string. Lowercasing runs before decomposition, so É ends up as e.
     */
    fun fold(s: String?): String =
        Normalizer.normalize((s ?: "").lowercase(), Normalizer.Form.NFD)
            .replace(MARKS, "")
            .replace("œ", "oe").replace("æ", "ae")

    /** All the names of a meeting, wherever they come from, trimmed and without repetitions. */
    fun people(
        entry: systems.belvivio.app.recordings.Entry,
        speakers: List<String>,
    ): List<String> =
        (listOfNotNull(if (entry.mine) null else entry.ownerName) + speakers + entry.participants)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    /**
     * People of the corpus for the filters, split in two: “frequent” on top and “others”
     * below. A person is *rare* if they have a single meeting, or if their last
     * one is older than `staleDays`. If no one is frequent, everyone
     * goes to “frequent” as a flat list.
     */
    fun peopleGroups(
        entries: List<Entry>,
        now: Long,
        staleDays: Int = 90,
    ): PeopleGroups {
        // Per-person tally of meetings and the latest start time seen; 0 stands for no known
        // start.
        class Seen(var count: Int = 0, var last: Long = 0)

        // Insertion-ordered, and sortedWith is stable, so people with equal count and last date
        // keep the order in which they first appeared.
        val agg = linkedMapOf<String, Seen>()
        entries.forEach { e ->
            people(e, e.people).forEach { p ->
                val s = agg.getOrPut(p) { Seen() }
                s.count++
                s.last = maxOf(s.last, e.startedAt ?: 0L)
            }
        }
        val sorted = agg.entries.sortedWith(compareByDescending<MutableMap.MutableEntry<String, Seen>> { it.value.count }.thenByDescending { it.value.last })
        // Long arithmetic keeps this from overflowing Int: the default 90 days gives 7,776,000,000
        // ms.
        val staleMs = staleDays * 86_400_000L
        // A person whose meetings have no start time (last 0) is rare only by count. Two meetings,
        // the latest 100 days before now, are rare with the default 90.
        fun rare(s: Seen) = s.count <= 1 || (s.last > 0 && now - s.last > staleMs)
        val frequent = sorted.filterNot { rare(it.value) }.map { it.key }
        val others = sorted.filter { rare(it.value) }.map { it.key }
        // When everyone is rare, the UI gets one flat list instead of an empty top group.
        return if (frequent.isEmpty()) PeopleGroups(frequent = others, others = emptyList()) else PeopleGroups(frequent = frequent, others = others)
    }

    data class PeopleGroups(val frequent: List<String>, val others: List<String>)

    /**
     * @param entries All candidate entries.
     * @param textOf Local transcription in plain text, or null if not available.
     * @param speakersOf Speaker names of each entry.
     * @param serverHits `serverId → snippet` of the remote search.
     * @param foldedOf Folded `textOf`, or null to fold it here.
     * @param serverCounts `serverId → occurrence count` of the remote search.
     */
    fun run(
        entries: List<Entry>,
        q: Query,
        textOf: (Entry) -> String? = { null },
        speakersOf: (Entry) -> List<String> = { emptyList() },
        serverHits: Map<String, String> = emptyMap(),
        foldedOf: (Entry) -> String? = { e -> textOf(e)?.let(::fold) },
        serverCounts: Map<String, Int> = emptyMap(),
    ): List<Hit> {
        val words = q.words
        // Selected names are folded so that a selection of "Café" matches a speaker written
        // "cafe".
        val wantedPeople = q.people.map(::fold).toSet()
        val out = mutableListOf<Hit>()
        for (e in entries) {
            // Confidential ones only appear if the query is with them.
            if (e.locked && !q.confidential) continue
            // With the line above, onlyConfidential keeps locked meetings only when confidential
            // is also true.
            if (q.onlyConfidential && !e.locked) continue
            // Filters that EXCLUDE even a plain “list”.
            if (q.themes.isNotEmpty() && q.themes.none { e.projects.contains(it) }) continue
            val started = e.startedAt
            // Any date bound drops meetings with no start time; both bounds are inclusive.
            if (q.from != null && (started == null || started < q.from)) continue
            if (q.to != null && (started == null || started > q.to)) continue
            // Owner, speakers and participants together, used by the people filter and as
            // searchable text in resume below.
            val speakers = people(e, speakersOf(e))
            if (wantedPeople.isNotEmpty() && speakers.none { fold(it) in wantedPeople }) continue

            // No free-text search term → all remaining meetings.
            if (words.isEmpty()) {
                // Without terms the results keep the input order and get score 0.
                out.add(Hit(e, "", 0))
                continue
            }

            val title = fold(e.title)
            val theme = fold(e.projects.joinToString(" "))
            val resume = fold(listOfNotNull(e.summary, speakers.joinToString(" ")).joinToString(" "))
            val raw = textOf(e)
            // Folding the whole transcript is the expensive part: hence the folded text from `foldedOf`.
            val transcript = raw?.let { foldedOf(e) ?: fold(it) } ?: ""
            // Fields are joined with spaces, and terms never contain spaces, so a term cannot
            // match across two fields.
            val hay = "$title $theme $resume $transcript"
            // Local finding: all the words appear somewhere, not necessarily in the same place.
            val local = words.all { it in hay }
            // Server snippets are ignored for meetings with a sealedCause, so those meetings need
            // a local match.
            val srv = e.serverId?.takeIf { e.sealedCause == null }?.let { serverHits[it] }
            if (!local && srv == null) continue
            // RANKED BY RELEVANCE: how many times the words appear (saturating at 99),
            // +10,000 if one is in the projects and +1,000 if in title/summary/people.
            // Ties → the most recent on top.
            val occ = if (raw != null) words.sumOf { count(transcript, it) } else 0
            // Displayed count: the larger of the local and the server count.
            val n = maxOf(occ, e.serverId?.let { serverCounts[it] } ?: 0)
            // Example: two terms found 60 times each give n = 120. The score part is capped at 99,
            // while the badge keeps 120.
            var score = n.coerceAtMost(MAX_COUNT)
            // Each bonus outweighs any capped count, so a title match with one occurrence (1,001)
            // beats 99 occurrences that are only in the transcript.
            if (words.any { it in theme }) score += 10_000
            if (words.any { it in title || it in resume }) score += 1_000
            // Only for display.
            val snippet = snippet(raw, transcript, words.first()) ?: srv ?: ""
            // The snippet is taken from the local transcript around the first term; the server
            // snippet is used only when that fails.
            out.add(Hit(e, snippet, score, n))
        }
        return if (words.isEmpty()) {
            out
        } else {
            // Equal scores go to the most recent start; meetings with no start time sort last.
            out.sortedWith(
                compareByDescending<Hit> { it.score }
                    .thenByDescending { it.entry.startedAt ?: 0L },
            )
        }
    }

    // SATURATING count: it counts up to MAX_COUNT and stops; the exact number beyond that
    // is not needed.
    private const val MAX_COUNT = 99

    private fun count(text: String, word: String): Int {
        // Each search resumes after the end of the previous match, so overlapping matches are not
        // counted: "aa" in "aaaa" counts 2.
        var i = text.indexOf(word)
        var n = 0
        while (i >= 0 && n < MAX_COUNT) {
            n++; i = text.indexOf(word, i + word.length)
        }
        return n
    }

    /**
     * “N occurrences” badge text.
     * null = don't show any badge (one or no occurrence).
     */
    fun countLabel(n: Int): String? =
        when {
            n <= 1 -> null
            // Counts at the cap are shown as "99+" because count stops there.
            n >= MAX_COUNT -> "$MAX_COUNT+ occurrences"
            else -> L.t(R.string.search_occurrences, n)
        }

    /**
     * ~160-character context around the first occurrence (50 before, 110 after); null if there is
     * no transcription or the word is not in it.
     */
    fun snippet(
        raw: String?,
        folded: String,
        word: String,
    ): String? {
        if (raw == null) return null
        // Folding can change the length, so the folded index is mapped back onto the raw text.
        val i = folded.indexOf(word).let { if (it < 0) it else rawIndex(raw, it) }
        if (i < 0) return null
        // The window starts 50 characters before the match, clamped to the text.
        val a = (i - 50).coerceIn(0, raw.length)
        // Clamping to a keeps the range ordered even when i lies past the end of raw.
        val b = (i + 110).coerceIn(a, raw.length)
        val s =
            buildString {
                if (a > 0) append("…")
                // Runs of whitespace, including line breaks, collapse to single spaces for a
                // one-line preview. The ellipses mark the cut ends.
                append(raw.substring(a, b).replace(Regex("\\s+"), " ").trim())
                if (b < raw.length) append("…")
            }
        return s
    }

    /** Position in raw whose folded prefix reaches foldedIndex characters. */
    private fun rawIndex(raw: String, foldedIndex: Int): Int {
        var n = 0
        var j = 0
        while (j < raw.length && n < foldedIndex) {
            n += fold(raw[j].toString()).length
            j++
        }
        return j
    }
}
