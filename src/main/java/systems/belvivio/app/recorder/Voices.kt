/*
 * Works out which voice each transcript line belongs to and what name it shows, from three maps:
 * per-line edits, renames and merges. Nearly every query goes through shownKey, which takes a
 * line's edited speaker or its own key and then follows the merge chain, so the three maps must be
 * read together. mergePlan and splitPlan only compute previews. stageMerge writes into the
 * caller's mutable maps, and withSplits turns staged splits into edits. The remaining functions
 * build picker lists, talk-time figures, display blocks and the payloads sent back to the server.
 */
package systems.belvivio.app.recorder

import java.text.Normalizer
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.analyse.Analysis

/** Pure voice-naming logic, detached from the screen.
 *
 *  Voices are keyed by the diarization id (or the original display name on
 *  imported transcripts):
 *    - `renamed`: voice key -> display name
 *    - `merges`: voice key -> the voice it was folded into
 *    - `edit.speaker`: a per-line attribution, cleared whenever it becomes a no-op */
object Voices {

    /**
     * Matches the default diarization ids such as "SPEAKER_07". A label that matches it counts as
     * unnamed.
     */
    private val SPEAKER = Regex("^SPEAKER_\\d+$")

    /** Voice identity of a segment: its diarization id, else the label. */
    fun key(seg: ServerApi.Segment): String? = seg.speakerId ?: seg.speaker

    /** Where a voice's lines now speak, following merges transitively. The
     *  seen set only guards against a cycle. */
    fun merged(key: String?, merges: Map<String, String>): String? {
        // Example: with merges {A→B, B→C}, key A visits A and then B, and returns C when C has no
        // entry. With the cycle {A→B, B→A} the loop stops on the repeated A and returns it.
        val seen = HashSet<String>()
        var k = key
        while (k != null && seen.add(k)) {
            // A key with no merge entry is the final voice, so it returns at once.
            k = merges[k] ?: return k
        }
        return k
    }

    /** The voice a segment is shown under: its edit's speaker if any, else its
     *  own key, followed through the merges. */
    fun shownKey(
        seg: ServerApi.Segment,
        edits: Map<Int, ServerApi.Edit>,
        merges: Map<String, String> = emptyMap()
    ): String? {
        // An edit's speaker wins over the segment's own key, and either one is then resolved
        // through the merges.
        val own = edits[seg.index]?.speaker ?: key(seg)
        return merged(own, merges)
    }

    /**
     * Null, blank or "SPEAKER_n" labels count as unnamed.
     */
    private fun named(name: String?): Boolean =
        !name.isNullOrBlank() && !SPEAKER.matches(name)

    /** The name to show for a voice: the user's rename if they made one, else
     *  the voice's speaker label — or, when that is unnamed, the name of a
     *  voice merged into it — passed through the analysis's voice naming. */
    fun name(
        key: String,
        segments: List<ServerApi.Segment>,
        renamed: Map<String, String>,
        merges: Map<String, String> = emptyMap(),
        language: String? = null,
    ): String {
        // A rename always wins, even over merged voices.
        renamed[key]?.let { return it }
        // Takes the label of the first segment with this key. A key that only appears in edits
        // falls back to the key itself.
        var label = segments.find { key(it) == key }?.speaker ?: key
        // An unnamed label borrows the name of a named voice merged into it.
        if (!named(label)) {
            // Only the first matching merged voice in the merges' key order is used. Example: the
            // label is SPEAKER_00 and merges holds {"Alice"→"SPEAKER_00"}, so the label becomes
            // "Alice".
            merges.keys.find { merged(it, merges) == key && named(speaker(it, segments)) }?.let {
                label = speaker(it, segments)
            }
        }
        return Analysis.voiceName(label, language)
    }

    /** A voice's own speaker label, or [key] itself when it has none. */
    fun speaker(key: String, segments: List<ServerApi.Segment>): String =
        segments.find { key(it) == key }?.speaker ?: key

    /** Every voice for the picker: keys of the segments plus anyone newly
     *  pointed to by an edit, in appearance order. Voices already folded into
     *  another are kept out. */
    fun choices(
        segments: List<ServerApi.Segment>,
        edits: Map<Int, ServerApi.Edit>,
        renamed: Map<String, String>,
        merges: Map<String, String> = emptyMap(),
    ): List<Voice> =
        (segments.mapNotNull(::key) + edits.values.mapNotNull { it.speaker })
            .distinct()
            .filterNot { merges.containsKey(it) }
            .map { Voice(it, name(it, segments, renamed, merges)) }

    /** Candidates to fold [from] into: every other voice of the segments that
     *  is not itself merged away. Empty when [from] has no segment. */
    fun mergeTargets(
        from: String,
        segments: List<ServerApi.Segment>,
        renamed: Map<String, String>,
        merges: Map<String, String>,
    ): List<Voice> {
        // A voice that exists only in edits cannot start a merge.
        if (segments.none { key(it) == from }) return emptyList()
        // Targets come from segment keys only, in order of first appearance, without duplicates.
        return segments.mapNotNull(::key).distinct()
            .filter { it != from && !merges.containsKey(it) }
            .map { Voice(it, name(it, segments, renamed, merges)) }
    }

    /** Comparison form for name uniqueness: case, accents and stray
     *  whitespace are not identity — "écouteur" and "ecouteur" are the same
     *  name. */
    fun normalized(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .trim()
            .replace(Regex("\\s+"), " ")

    /** The voice other than [from] already answering to [name], if any. */
    fun sameName(
        name: String,
        from: String,
        segments: List<ServerApi.Segment>,
        renamed: Map<String, String>,
        merges: Map<String, String>,
    ): Voice? {
        // Example: "  Écouteur   Deux " becomes "ecouteur deux".
        val wanted = normalized(name)
        // A name that is empty after normalizing never clashes with anything.
        if (wanted.isEmpty()) return null
        // Edits are passed as empty, so only voices that own segments can clash.
        return choices(segments, emptyMap(), renamed, merges).firstOrNull {
            it.key != from && normalized(it.name) == wanted
        }
    }

    /** [name] with the first free " (n)" suffix from 2 on, compared in
     *  [normalized] form. */
    fun numbered(name: String, taken: Collection<String>): String {
        // Normalizing both sides lets "alice (2)" block "Alice (2)".
        val used = taken.map(::normalized).toSet()
        var n = 2
        // Example: with "Alice (2)" taken, n moves to 3 and the result is "Alice (3)". The bare
        // name itself is not checked.
        while (normalized("$name ($n)") in used) n += 1
        return "$name ($n)"
    }

    /** What merging [from] into [into] will do: how many lines move, the
     *  resulting name, and whether [into] takes [from]'s name. */
    fun mergePlan(
        from: String, into: String,
        segments: List<ServerApi.Segment>,
        edits: Map<Int, ServerApi.Edit>,
        renamed: Map<String, String>,
        merges: Map<String, String>,
    ): Merge {
        // Counts lines currently shown under from, through the existing merges, before the new
        // merge is recorded.
        val lines = segments.count { shownKey(it, edits, merges) == from }
        val fromName = renamed[from] ?: speaker(from, segments)
        // [into] takes [from]'s name only when it has none of its own.
        val takesName = into !in renamed && !named(speaker(into, segments)) && named(fromName)
        return Merge(lines, if (takesName) fromName else name(into, segments, renamed, merges), takesName)
    }

    /** Stages the merge in the edits, renames and merges maps, mutating them. */
    fun stageMerge(
        from: String, into: String,
        segments: List<ServerApi.Segment>,
        edits: MutableMap<Int, ServerApi.Edit>,
        renamed: MutableMap<String, String>,
        merges: MutableMap<String, String>,
    ) {
        // This is recorded first so that the merged() calls in the loop below already resolve from
        // to into.
        merges[from] = into
        // from's rename is always removed. It moves to into only when into has neither a rename
        // nor a named label, and is otherwise dropped.
        val fromName = renamed.remove(from)
        if (fromName != null && into !in renamed && !named(speaker(into, segments))) {
            renamed[into] = fromName
        }
        // Re-point line attributions from [from] to [into], and drop those
        // that now match the line's own merged voice.
        for ((i, edit) in edits.toList()) {
            // Iterates over a snapshot, because the map is changed inside the loop.
            val sp = edit.speaker ?: continue
            // An edit whose segment is not in the list is left as it is.
            val seg = segments.find { it.index == i } ?: continue
            val shows = if (sp == from) into else sp
            // Example: a segment keyed SPEAKER_01 that is now merged into SPEAKER_02, with an edit
            // naming SPEAKER_02, resolves to the same voice on both sides, so the label is
            // redundant.
            if (merged(key(seg), merges) == merged(shows, merges)) {
                // The explicit label is redundant: remove the edit when the
                // text is unchanged too, else clear only its speaker.
                if (edit.text.trim() == seg.text.trim()) edits.remove(i)
                else edits[i] = edit.copy(speaker = null)
            } else if (sp != shows) {
                // Only edits that pointed at from are rewritten. Other speakers stay unchanged.
                edits[i] = edit.copy(speaker = shows)
            }
        }
    }

    /** A diarization id unused anywhere in this document: segment ids and
     *  labels, edit speakers, merges and staged splits all count. */
    fun nextId(
        segments: List<ServerApi.Segment>,
        edits: Map<Int, ServerApi.Edit>,
        merges: Map<String, String>,
        splits: Collection<Split>,
    ): String {
        // Labels count as well as ids, because an imported label can itself look like "SPEAKER_n".
        val taken = segments.flatMap { listOfNotNull(it.speakerId, it.speaker) } +
            edits.values.mapNotNull { it.speaker } +
            merges.keys + merges.values + splits.flatMap { listOf(it.from, it.into) }
        // Only SPEAKER-shaped values add to the maximum. With none taken, top stays at -1.
        val top = taken
            .filter(SPEAKER::matches)
            .map { it.substringAfter('_').toInt() }
            .maxOrNull() ?: -1
        // Example: the highest taken is SPEAKER_03, so this returns "SPEAKER_04". With nothing
        // taken it returns "SPEAKER_00". Past 99 the number simply grows to three digits and still
        // matches SPEAKER.
        return "SPEAKER_%02d".format(top + 1)
    }

    /** Plans the split triggered from [seg]: the lines from [seg] to the end
     *  of its voice's run move to a new voice. Null when nothing would be left
     *  on the original voice.
     *
     *  [single] bounds the plan to the one line. */
    fun splitPlan(
        seg: ServerApi.Segment,
        segments: List<ServerApi.Segment>,
        edits: Map<Int, ServerApi.Edit>,
        merges: Map<String, String>,
        splits: Collection<Split>,
        single: Boolean = false,
    ): Split? {
        // A line with no voice at all cannot be split.
        val from = shownKey(seg, edits, merges) ?: return null
        val at = segments.indexOfFirst { it.index == seg.index }
        if (at < 0) return null
        var end = at
        // The run is the block of consecutive list positions that show the same voice as seg,
        // starting at seg.
        while (end < segments.size && shownKey(segments[end], edits, merges) == from) end++
        val moving = segments.subList(at, if (single) at + 1 else end).map { it.index }
        // Refuses a split that would move every line of the voice, since that would only rename
        // it.
        if (segments.none { shownKey(it, edits, merges) == from && it.index !in moving }) return null
        // until is set only for single-line splits.
        val until = if (single) seg.index else null
        // Passing the staged splits to nextId keeps several pending splits from getting the same
        // new id.
        return Split(seg.index, from, nextId(segments, edits, merges, splits), moving, until)
    }

    /** The edits with each staged split's lines assigned to its new voice. */
    fun withSplits(
        edits: Map<Int, ServerApi.Edit>,
        splits: Collection<Split>,
        segments: List<ServerApi.Segment>,
    ): Map<Int, ServerApi.Edit> {
        // With no splits the caller's own map comes back, not a copy.
        if (splits.isEmpty()) return edits
        val out = edits.toMutableMap()
        for (split in splits) for (i in split.lines) {
            val seg = segments.find { it.index == i } ?: continue
            // A line without an edit gets one whose text and original text are both the segment
            // text, so only its speaker differs.
            val base = out[i] ?: ServerApi.Edit(i, seg.text, seg.text, null)
            // When splits overlap, the later split in iteration order takes the line.
            out[i] = base.copy(speaker = split.into)
        }
        return out
    }

    /** Talk time per displayed voice, in order of appearance, keyed by the
     *  shown voice key, merges included. */
    fun speaking(
        segments: List<ServerApi.Segment>,
        edits: Map<Int, ServerApi.Edit>,
        renamed: Map<String, String>,
        merges: Map<String, String> = emptyMap(),
    ): List<Pair<String, Analysis.Speaker>> {
        // Records the first voice key seen for each display name, so each talk-time entry, which
        // is identified by name, can be mapped back to a key.
        val keyFor = LinkedHashMap<String, String>()
        val lines = segments.mapIndexed { i, s ->
            val k = shownKey(s, edits, merges) ?: L.t(R.string.analysis_voix_2)
            // The display name becomes the grouping label handed to Analysis, with the key carried
            // alongside it.
            val n = name(k, segments, renamed, merges)
            keyFor.putIfAbsent(n, k)
            // A segment without an end runs until the next segment starts. The last one then gets
            // zero length, because its end falls back to its own start.
            Analysis.Segment(s.start, s.end ?: segments.getOrNull(i + 1)?.start ?: s.start, n, s.text, k)
        }
        // A name that is missing from keyFor is used as its own key.
        return Analysis.speakingTime(lines).map { (keyFor[it.name] ?: it.name) to it }
    }

    /** Consecutive segments grouped by voice, in order — drawn as one block. */
    fun groups(
        segments: List<ServerApi.Segment>,
        edits: Map<Int, ServerApi.Edit>,
        merges: Map<String, String> = emptyMap(),
    ): List<Pair<String?, List<ServerApi.Segment>>> {
        val out = mutableListOf<Pair<String?, MutableList<ServerApi.Segment>>>()
        for (seg in segments) {
            val k = shownKey(seg, edits, merges)
            // Only consecutive lines merge into one block, so a voice that returns later opens a
            // new group. Lines with a null key also group together.
            if (out.isNotEmpty() && out.last().first == k) out.last().second += seg
            else out += k to mutableListOf(seg)
        }
        return out
    }

    /** Indices that open a new paragraph within a voice's group. The first
     *  segment's flag is ignored: it already opens the group. */
    fun paragraphStarts(group: List<ServerApi.Segment>): Set<Int> =
        group.drop(1).filter { it.paraBreak }.mapTo(mutableSetOf()) { it.index }

    /** Wire form of a voice: a diarization id as is, any other key replaced by
     *  its display name when renamed. */
    fun wire(key: String, renamed: Map<String, String>): String =
        if (SPEAKER.matches(key)) key else (renamed[key] ?: key)

    /** The edit to send: text + voice, or null if nothing changed at all. */
    fun edit(
        seg: ServerApi.Segment,
        text: String,
        voice: String?,
        merges: Map<String, String> = emptyMap(),
    ): ServerApi.Edit? {
        // A voice equal to the line's own merged key is not sent. This mirrors the clearing rule
        // in stageMerge.
        val speaker = voice?.takeIf { it.isNotBlank() && it != merged(key(seg), merges) }
        // Text is compared trimmed, so an edit that only adds spaces at either end, with no voice
        // change, yields null.
        if (text.trim() == seg.text.trim() && speaker == null) return null
        return ServerApi.Edit(seg.index, text, seg.text, speaker)
    }

    /** What a merge will do: lines moved, resulting name, and whether the
     *  target takes the merged voice's name. */
    data class Merge(val lines: Int, val name: String, val takesName: Boolean)

    /** A break in one voice's run: [line] starts a new voice named [into].
     *  [lines] are the indices moved from [from]; [until] bounds the break to
     *  one line, null meaning to the end of the run. */
    data class Split(val line: Int, val from: String, val into: String, val lines: List<Int>, val until: Int? = null)

    /** A voice as shown on screen: its [key] and display [name]. */
    data class Voice(val key: String, val name: String)
}
