/*
 * Carries speaker names from a fast-pass transcript onto the unnamed raw labels of a target
 * transcript. plan reads both JSON transcripts' segments, notes the names the target already has,
 * groups fast-pass names by folded form and drops those matching an existing target name. It then
 * assigns labels first by cosine similarity of reference prints, then by time overlap for the
 * names and labels still free. The object keeps no mutable state. due is a separate pure gate that
 * decides whether a carry should run at all.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import java.text.Normalizer
import java.util.Locale
import kotlin.math.sqrt

/** Carries the names of the fast pass onto this pass's raw labels.
 *
 *  Two signals: an **acoustic recognition** as lead and a time **overlap**
 *  for what is left. The acoustic decision is cosine-based, **never**
 *  argmax: if nothing reaches [SAME_VOICE] or the lead over the second
 *  candidate is below [MARGIN], the name is not assigned — between two
 *  candidates, no choice. The time overlap [TIME_SHARE] then covers the
 *  names that were not recognised: a label is picked only if its turns
 *  cover enough of the turns of that name. */
object CarryNames {

    /** Minimum cosine similarity for the acoustic recognition. */
    const val SAME_VOICE = 0.70

    /** …and the minimum lead over the second best: too close, neither one. */
    const val MARGIN = 0.05

    /** Time overlap required (share of the name's turns covered) for names
     *  the acoustic recognition did not assign. */
    const val TIME_SHARE = 0.30

    /** Neutral placeholders (SPEAKER_0, "Intervenant 2"…) — not names,
     *  nothing to carry. */
    private val PLACEHOLDER = Regex(
        "^(SPEAKER_\\d+|(voix|intervenant|locuteur|speaker)( \\d+)?)$", RegexOption.IGNORE_CASE,
    )

    /** Pure rule for triggering the fast→target carry: sealed, by the author,
     *  not carried yet, the fast pass done, and this pass (not the fast one)
     *  being the correction base. */
    fun due(
        sealed: Boolean, author: Boolean, mode: String,
        versions: Map<String, String>, done: Boolean,
    ): Boolean =
        sealed && author && !done && mode != "fast" &&
            versions["fast"] == "done" &&
            mode == PassSteps.correctionBase(versions)

    /** Neutral placeholder (diarisation label not exposed) — absence of
     *  name, not a name. */
    fun isPlaceholder(name: String?): Boolean =
        name == null || name.isBlank() || PLACEHOLDER.matches(name.trim())

    /** Decides the carry. [fast] and [target] are transcripts (speaker_id/speaker
     *  segments, "speakers" entries with their ambient flag).
     *  [fastPrints]/[targetPrints] label → reference embedding (acoustic
     *  recognition); absent, only the time overlap is used. Returns only the
     *  gap-filling names: target label → name, for labels that have no name
     *  yet and are not ambient. */
    fun plan(
        fast: JsonObject, target: JsonObject,
        fastPrints: Map<String, FloatArray>? = null,
        targetPrints: Map<String, FloatArray>? = null,
    ): Map<String, String> {
        val targetSegs = segs(target)
        val ambient = ambient(target)
        // distinct keeps first-appearance order, which sets both the order of the overlap search
        // and the iteration order of the returned map.
        val targetLabels = targetSegs.mapNotNull { labelOf(it) }.distinct()

        // Names the target already has, per label.
        val remembered = HashMap<String, String>()
        targetSegs.forEach { s ->
            val l = labelOf(s) ?: return@forEach
            // putIfAbsent keeps the first name seen for a label; later, different names on the
            // same label are ignored.
            nameOf(s, l)?.let { remembered.putIfAbsent(l, it) }
        }
        // Used only to exclude candidates through samePerson, so a target "Jean" excludes a fast
        // "Jean Dupont".
        val rememberedNames = remembered.values.toList()

        // Candidates: fast labels carrying a clean name, grouped by folded
        // name — except names matching one the target already has.
        // Spans are pooled; the print is the first label's that has one.
        data class Entry(val name: String, val spans: List<DoubleArray>, val print: FloatArray?)

        val fastSegs = segs(fast)
        // Keyed by the folded name, so "José" and "Jose" pool their labels; the displayed name is
        // the first spelling met. A name that folds to nothing is keyed by itself.
        val byName = LinkedHashMap<String, Pair<String, MutableList<String>>>() // folded name → name, its labels
        for (s in fastSegs) {
            val l = labelOf(s) ?: continue
            val name = nameOf(s, l) ?: continue
            val group = byName.getOrPut(fold(name).ifEmpty { name }) { name to mutableListOf() }
            // Skipping a label already in the group keeps its spans from being pooled twice.
            if (l !in group.second) group.second += l
        }
        // An entry's index in this filtered list is the identity that used and pairs refer to.
        val entries = byName.values
            .filter { (name, _) -> rememberedNames.none { samePerson(it, name) } }
            .map { (name, labels) ->
                Entry(
                    name,
                    labels.flatMap { spansOf(fastSegs, it) },
                    labels.firstNotNullOfOrNull { fastPrints?.get(it) },
                )
            }

        val assigned = LinkedHashMap<String, String>() // target label → name
        val used = HashSet<Int>() // candidate indices already assigned

        // First line — acoustic recognition: mutually-exclusive assignment,
        // strongest scores first. A name without a print does not recognise
        // itself here and waits for the overlap.
        if (targetPrints != null) {
            val pairs = entries.mapIndexedNotNull { i, e ->
                val fp = e.print ?: return@mapIndexedNotNull null
                // A print whose dimension differs from the target's gets null from cosine and
                // scores -1.0, so it can never win.
                val scored = targetLabels.mapNotNull { l ->
                    val tp = targetPrints[l] ?: return@mapNotNull null
                    (cosine(fp, tp) ?: -1.0) to l
                }.sortedByDescending { it.first }
                if (scored.isEmpty()) return@mapIndexedNotNull null
                val top = scored[0].first
                val second = scored.getOrNull(1)?.first ?: -1.0
                // Example: top 0.82 and second 0.79 give a lead of 0.03, below MARGIN, so no pair
                // is made. With a single scored label the second is -1.0, and only SAME_VOICE
                // decides.
                if (top < SAME_VOICE || top - second < MARGIN) null
                else Triple(top, i, scored[0].second)
            }.sortedWith(compareByDescending<Triple<Double, Int, String>> { it.first }
                .thenByDescending { it.second }.thenByDescending { it.third })
            // Pairs come strongest first, with ties ordered by higher index and then label. Each
            // entry takes at most one label and each label one name. An entry whose best label is
            // already taken does not fall back to its runner-up; it waits for the overlap step.
            for ((_, i, label) in pairs) {
                if (i in used || label in assigned) continue
                assigned[label] = entries[i].name
                used += i
            }
        }

        // Second line — time overlap for the names that have not recognised themselves,
        // against the labels still free (one-to-one, largest overlap wins, backed by
        // TIME_SHARE).
        val targetSpans = targetLabels.associateWith { l -> spansOf(targetSegs, l) }
        // Entries are visited in list order, so earlier names get first pick of the labels still
        // free.
        entries.forEachIndexed { i, e ->
            if (i in used || e.spans.isEmpty()) return@forEachIndexed
            // Spans with negative length add nothing to the total.
            val total = e.spans.sumOf { maxOf(0.0, it[1] - it[0]) }
            if (total <= 0.0) return@forEachIndexed
            var bestLabel: String? = null
            var bestShared = 0.0
            for (l in targetLabels) {
                if (l in assigned) continue
                val sh = shared(e.spans, targetSpans[l] ?: emptyList())
                // The strict comparison keeps the earlier label on a tie, and a label with zero
                // overlap is never chosen.
                if (sh > bestShared) { bestShared = sh; bestLabel = l }
            }
            // Example: spans totalling 20 s that share 7 s give 0.35 and are assigned; 5 s gives
            // 0.25 and leaves the name out. A label that already has a name, or is ambient, can
            // still take an entry here and use it up; it is only dropped from the result.
            if (bestLabel != null && bestShared / total >= TIME_SHARE) {
                assigned[bestLabel] = e.name
                used += i
            }
        }

        // Only name labels that have no name yet and are not ambient.
        return targetLabels.filter { it in assigned && it !in remembered && it !in ambient }
            .associateWith { assigned.getValue(it) }
    }

    // ----- transcript helpers -----

    private fun segs(t: JsonObject): List<JsonObject> =
        t.getAsJsonArray("segments")?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()

    /**
     * Objects and arrays give null, an empty string gives null, and a number comes back as its
     * text.
     */
    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.ifEmpty { null }

    /**
     * Only JSON numbers count; a numeric string is ignored.
     */
    private fun num(o: JsonObject, k: String): Double? =
        o.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

    /**
     * When speaker_id is absent, the speaker text becomes the label, and nameOf then rejects it as
     * equal to the label.
     */
    private fun labelOf(s: JsonObject): String? = str(s, "speaker_id") ?: str(s, "speaker")

    /** Segment name usable for a carry: present, trimmed, not a raw
     *  diarization placeholder, and not just the label itself. */
    private fun nameOf(s: JsonObject, label: String): String? {
        // Inner whitespace is collapsed so "Jean  Dupont" and "Jean Dupont" are the same string.
        val n = str(s, "speaker")?.trim()?.replace(Regex("\\s+"), " ")
            ?: return null
        if (n == label || isPlaceholder(n)) return null
        return n
    }

    /** Ids and names of the "speakers" entries flagged ambient. A name does
     *  not spread there. */
    private fun ambient(t: JsonObject): Set<String> =
        t.getAsJsonArray("speakers")?.filter { it.isJsonObject }?.map { it.asJsonObject }
            ?.filter { it.get("ambient")?.takeIf { v -> v.isJsonPrimitive }?.asBoolean == true }
            ?.flatMap { listOfNotNull(str(it, "id"), str(it, "name")) }
            ?.toSet() ?: emptySet()

    /** Turns of a label, merged when less than 0.5 s apart: start and end
     *  when present, otherwise the end is taken from the next segment. */
    internal fun spansOf(segs: List<JsonObject>, label: String): List<DoubleArray> {
        val out = ArrayList<DoubleArray>()
        segs.forEachIndexed { i, s ->
            if (labelOf(s) != label) return@forEachIndexed
            // A missing start is taken as 0.0.
            val start = num(s, "start") ?: 0.0
            // A missing end becomes -1.0, which forces the fallback below.
            var end = num(s, "end") ?: -1.0
            // Example: start 10 with no end and a next segment starting at 12.4 gives the span
            // 10–12.4. If that next segment has no start, the end becomes 0.0 and the segment is
            // dropped.
            if (end <= start) {
                // No end: runs to the next segment, or 5s by default (last).
                end = if (i + 1 < segs.size) num(segs[i + 1], "start") ?: 0.0
                else start + 5.0
            }
            if (end <= start) return@forEachIndexed
            val last = out.lastOrNull()
            // Only the previous span is compared, so merging assumes the segments are in time
            // order. Example: a span ending at 12.4 and a new start at 12.8 is a gap of 0.4, so
            // the span is extended; overlapping turns merge too.
            if (last != null && start - last[1] <= 0.5) last[1] = maxOf(last[1], round2(end))
            else out += doubleArrayOf(round2(start), round2(end))
        }
        // Only the first MAX_SPANS turns are kept, so later turns play no part in the overlap.
        return out.take(MAX_SPANS)
    }

    /**
     * Rounds to hundredths; Math.round rounds halves upward.
     */
    private fun round2(x: Double): Double = Math.round(x * 100.0) / 100.0

    /** Duration (s) covered by intersection of two span sets. */
    private fun shared(a: List<DoubleArray>, b: List<DoubleArray>): Double =
        a.sumOf { x -> b.sumOf { y -> maxOf(0.0, minOf(x[1], y[1]) - maxOf(x[0], y[0])) } }

    /**
     * Caps both sides of shared, whose pairwise sum then makes at most 400 × 400 intersections.
     */
    private const val MAX_SPANS = 400

    // ----- acoustic print and recognition -----

    /** Cosine similarity. null: empty print or dimensions that do not fit.
     *  Vectors are not assumed normalised: normalisation is done here. */
    internal fun cosine(a: FloatArray, b: FloatArray): Double? {
        // An empty print or mismatched dimensions yields null, which plan scores as -1.0.
        if (a.isEmpty() || a.size != b.size) return null
        var na = 0.0
        for (x in a) na += x.toDouble() * x
        // A zero vector divides by 1 rather than 0, so its cosine is 0 instead of NaN and stays
        // below SAME_VOICE.
        na = sqrt(na).takeIf { it > 0.0 } ?: 1.0
        var nb = 0.0
        for (x in b) nb += x.toDouble() * x
        nb = sqrt(nb).takeIf { it > 0.0 } ?: 1.0
        var s = 0.0
        // Each component is normalised before the product, so the result stays within -1 to 1, up
        // to float rounding.
        for (i in a.indices) s += (a[i] / na) * (b[i] / nb)
        return s
    }

    /** Folded version of a name (lowercase, without accents, alphanumerical,
     *  single spaces): what we compare and what we group, so that
     *  "José" == "Jose". */
    internal fun fold(name: String): String {
        // NFKD splits accented letters into a base letter plus a combining mark, and the ASCII
        // filter then drops the mark, so "José" becomes "jose". Characters with no ASCII
        // decomposition vanish, so a name made only of them folds to an empty string.
        val n = Normalizer.normalize(name, Normalizer.Form.NFKD)
            .replace(Regex("[^\\p{ASCII}]"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
        // Splitting and rejoining leaves exactly one space between words.
        return n.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Same person if identical once folded, or if the shorter one is a single
     *  word equal to the first word of the other ("Jean" / "Jean Dupont").
     *  Two different full names never match. */
    internal fun samePerson(a: String, b: String): Boolean {
        val fa = fold(a); val fb = fold(b)
        // An empty fold matches nothing, not even another empty fold.
        if (fa.isEmpty() || fb.isEmpty()) return false
        if (fa == fb) return true
        // With equal word counts the second name is taken as the shorter one, so two multi-word
        // names reach the final check with more than one short token and fail.
        val (short, long) = if (fa.split(" ").size < fb.split(" ").size) fa to fb else fb to fa
        val shortToks = short.split(" ")
        val longToks = long.split(" ")
        // Example: "Jean" and "Jean Dupont" match, but "Dupont" and "Jean Dupont" do not, nor do
        // "Jean Pierre" and "Jean Dupont".
        return shortToks.size == 1 && longToks[0] == shortToks[0]
    }
}
