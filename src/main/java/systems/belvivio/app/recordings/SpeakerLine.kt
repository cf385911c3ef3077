/*
 * Reduces speaker data to a Line of a total voice count and display names, either read from the
 * server's ready summary or derived from a full transcript. fit, text and spoken then render a
 * Line, each taking the total as at least the number of names. fit calls text with fewer and fewer
 * names until one fits, then shortens the first name by binary search using the caller's measure.
 */
package systems.belvivio.app.recordings

import android.icu.text.ListFormatter
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R
import java.text.Normalizer
import java.util.Locale
import kotlin.math.max

/**
 * The speaker line of a recording: how many voices were heard, and the names of
 * those that have one.
 */
object SpeakerLine {

    /**
     * count includes unnamed voices, so named may be shorter than count.
     */
    data class Line(val count: Int, val named: List<String>)

    /** Stop listing after this many names. */
    const val MAX_LISTED = 12

    /** The server's `speakers` object, or null when it is missing, malformed or counts no one. */
    fun parse(e: JsonElement?): Line? = try {
        val obj = e?.takeIf { it.isJsonObject }?.asJsonObject
        if (obj == null) null else {
            // Entries that are not primitives or are blank after trimming are dropped; no
            // MAX_LISTED cap applies here.
            val named = obj.get("named")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf(JsonElement::isJsonPrimitive)?.asString?.trim()?.takeIf(String::isNotEmpty) }
                ?: emptyList()
            // A missing count makes the whole result null even when names exist. Example: count 1
            // with three names becomes Line(3, names).
            val count = obj.get("count")?.takeIf { it.isJsonPrimitive }?.asInt ?: return null
            // The count is never below the names listed.
            Line(max(count, named.size), named).takeIf { it.count > 0 }
        }
    } catch (t: Throwable) {
        // Any exception while reading, such as asInt on a non-numeric count, yields null instead
        // of propagating.
        null
    }

    /**
     * The speaker line from a transcript: ambient voices are left out, each voice is
     * weighted by how long it speaks, and names that fold to the same key count once.
     */
    fun fromTranscript(t: JsonObject): Line? {
        // The transcript may be wrapped under "transcript" or be the object itself.
        val doc = t.get("transcript")?.takeIf { it.isJsonObject }?.asJsonObject ?: t
        val speakers = doc.get("speakers")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject } ?: emptyList()
        // Ids and names of ambient voices, left out of the count.
        val ambient = speakers.filter { it.bool("ambient") }
            .flatMap { listOfNotNull(it.str("id"), it.str("name")) }.toSet()
        // Both maps are keyed by speaker id; mutableMapOf keeps insertion order, which later
        // breaks ties in the stable sort.
        val duration = mutableMapOf<String, Double>()
        val names = mutableMapOf<String, String>()
        doc.get("segments")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { el ->
            val s = el.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return@forEach
            // speaker_id wins over speaker as the key; a segment with neither is skipped.
            val id = s.str("speaker_id") ?: s.str("speaker") ?: return@forEach
            if (id in ambient) return@forEach
            // The first segment seen for an id fixes its name; later labels do not rename it.
            names[id] = names[id] ?: (s.str("speaker") ?: id)
            val (start, end) = (s.num("start") ?: 0.0) to (s.num("end") ?: s.num("start") ?: 0.0)
            // A missing end uses start and a missing start is 0, and negative spans add nothing.
            // Example: spans 0–4 and 10–13 total 7.0.
            duration[id] = (duration[id] ?: 0.0) + max(0.0, end - start)
        }
        // Without segments, fall back to the speakers' own speech time.
        if (duration.isEmpty()) {
            for (s in speakers) {
                if (s.bool("ambient") || s.str("merged_into") != null) continue
                val d = s.str("id") ?: s.str("name") ?: continue
                // getOrPut keeps the first entry when ids repeat.
                names.getOrPut(d) { s.str("name") ?: d }
                duration.getOrPut(d) { s.num("speech_s") ?: 0.0 }
            }
        }
        // No usable segments and no usable speakers means no line at all.
        if (duration.isEmpty()) return null
        // Names that fold to the same key are counted once, under the first spelling.
        val byName = mutableMapOf<String, Pair<String, Double>>()
        // count first gathers only unnamed voices; named ones are added from byName at the end.
        var count = 0
        duration.forEach { (id, d) ->
            val name = names[id].orEmpty()
            // A voice answering for no name is not named; it still counts.
            if (name.isEmpty() || PLACEHOLDER.matches(name)) { count++; return@forEach }
            val key = fold(name)
            val prior = byName[key]
            // Example: "Élodie" and "elodie" both fold to "elodie", keep the spelling "Élodie" and
            // sum their durations.
            byName[key] = (prior?.first ?: name) to ((prior?.second ?: 0.0) + d)
        }
        val named = byName.values.sortedByDescending { it.second }.map { it.first }
        // Only the list is cut: 15 named and 2 unnamed voices give count 17 with 12 names.
        return Line(count + named.size, named.take(MAX_LISTED))
    }

    /**
     * The line for the width it has to sit in: as many names as fit, then a "+N"
     * for the rest. [measure] gives the drawn width of a text.
     */
    fun fit(line: Line, width: Float, measure: (String) -> Float): String {
        val size = line.named.size
        // Going from most names down, the first text that fits shows the most names possible.
        for (k in size downTo 1) {
            val s = text(line, k)
            if (measure(s) <= width) return s
        }
        // With no names the bare count is returned, fitting or not.
        if (size == 0) return text(line, 0)
        // Not even one name fits: shorten the first name, keeping the count and the "+N".
        val total = max(line.count, size)
        val prefix = "$total "
        val more = if (total > 1) " + ${total - 1}" else ""
        val first = line.named[0]
        // Binary search, so it measures a handful of times and not once per letter.
        var lo = 3
        var hi = first.length - 1
        var best: String? = null
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            // Example: total 4, first "Bernadette", mid 5 gives "4 Berna… + 3".
            val candidate = prefix + first.take(mid).trimEnd() + "…" + more
            if (measure(candidate) <= width) { best = candidate; lo = mid + 1 } else hi = mid - 1
        }
        return best ?: text(line, 0)
    }

    /** The count, then up to [k] names and "+ N" for the rest, or the bare count when no name is shown. */
    fun text(line: Line, k: Int): String {
        val total = max(line.count, line.named.size)
        val shown = line.named.take(k)
        if (shown.isEmpty()) return total.toString()
        // Example: count 5, names A, B, C and k 2 give "5 A, B + 3".
        val more = total - shown.size
        return total.toString() + " " + shown.joinToString(", ") + if (more > 0) " + $more" else ""
    }

    /** The line as read aloud, with every name. */
    fun spoken(line: Line): String {
        val total = max(line.count, line.named.size)
        val count = if (total == 1) L.t(R.string.access_events_1_personne)
        else L.t(R.string.access_events_personnes, total)
        if (line.named.isEmpty()) return count
        // Names are joined as the current language lists them, so A, B, C reads "A, B, and C";
        // when some voices are unnamed the dont wording frames the names as part of the count.
        val names = when (line.named.size) {
            1 -> line.named[0]
            else -> ListFormatter.getInstance(L.locale()).format(line.named)
        }
        // A speaker without a name still counts: the names say who is known.
        return if (total == line.named.size) "$count : $names"
        else L.t(R.string.speaker_line_dont, count, names)
    }

    // Generic labels and the server's placeholders, which name no one.
    private val PLACEHOLDER = Regex("""^(SPEAKER_\d+|(voix|intervenant|locuteur|speaker)( \d+)?)$""", RegexOption.IGNORE_CASE)

    /** One name lowercase and accentless, so the same name is counted once. */
    private fun fold(name: String): String = Normalizer.normalize(name, Normalizer.Form.NFKD)
        .replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9]+"), " ").trim().ifEmpty { name }

    /**
     * Values are trimmed, and blank ones become null.
     */
    private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
    private fun JsonObject.num(k: String) = try { get(k)?.takeIf { it.isJsonPrimitive }?.asDouble } catch (e: Throwable) { null }
    /**
     * Conversion errors give null, and a missing or unreadable flag counts as false.
     */
    private fun JsonObject.bool(k: String) = try { get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean } catch (e: Throwable) { null } ?: false
}
