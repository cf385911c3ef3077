/*
 * Maps tag ids to one of 20 colour slots (10 hues, each with a base and an alt bank) or a separate
 * Support slot, and turns a slot into a hue name and colour values. assign ranks tags by usage and
 * hands out slots, preferring each tag's previous slot. Memory.update passes the stored map to
 * assign as the previous slots, merges the result back in, and saves it as JSON in private
 * preferences. slot reads that stored map, falling back to the hash slot for unseen ids, and text
 * and tint resolve a slot to colours through hue and variant.
 */
package systems.belvivio.app.ui

import systems.belvivio.app.L
import systems.belvivio.app.R
import java.util.concurrent.ConcurrentHashMap

/**
 * The tag colour system: a fixed 20-slot palette (10 hues × base/soutenu).
 *
 * Slots are assigned from usage: the most used tags take the base slots,
 * the next ones the alt bank, and a tag keeps its previous slot where it
 * is still free. Conclave Support has its own distinguished slot.
 *
 * The map lives in device preferences (`tag_palette`).
 */
object TagPalette {
    const val VARIANTS = 10          // hues
    const val ALL = VARIANTS * 2     // 20 slots
    const val SIZE = 10              // base slots

    val NAMES = listOf(
        "rouge", "orange", "ocre", "olive", "vert",
        "canard", "azur", "bleu", "violet", "rose",
    )

    /** Base colour values, one per hue. */
    private val TEXT = intArrayOf(
        R.color.tag_1, R.color.tag_2, R.color.tag_3, R.color.tag_4, R.color.tag_5,
        R.color.tag_6, R.color.tag_7, R.color.tag_8, R.color.tag_9, R.color.tag_10,
    )
    private val TINT = intArrayOf(
        R.color.tag_1_tint, R.color.tag_2_tint, R.color.tag_3_tint, R.color.tag_4_tint,
        R.color.tag_5_tint, R.color.tag_6_tint, R.color.tag_7_tint, R.color.tag_8_tint,
        R.color.tag_9_tint, R.color.tag_10_tint,
    )

    /** The alt bank, one per hue. */
    private val ALT_TEXT = intArrayOf(
        R.color.tag_1_alt, R.color.tag_2_alt, R.color.tag_3_alt, R.color.tag_4_alt, R.color.tag_5_alt,
        R.color.tag_6_alt, R.color.tag_7_alt, R.color.tag_8_alt, R.color.tag_9_alt, R.color.tag_10_alt,
    )
    private val ALT_TINT = intArrayOf(
        R.color.tag_1_alt_tint, R.color.tag_2_alt_tint, R.color.tag_3_alt_tint, R.color.tag_4_alt_tint,
        R.color.tag_5_alt_tint, R.color.tag_6_alt_tint, R.color.tag_7_alt_tint, R.color.tag_8_alt_tint,
        R.color.tag_9_alt_tint, R.color.tag_10_alt_tint,
    )

    /** The distinguished slot of «Conclave Support». */
    const val SUPPORT = -1000

    /** Tags known to be Conclave Support. */
    const val SUPPORT_LABEL = "Conclave Support"
    /**
     * A concurrent set, so ids can be added from any thread while isSupport reads it.
     */
    val supportIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    fun isSupport(id: String): Boolean = id in supportIds || id == SUPPORT_LABEL

    /** Hue 0..9 of a slot. */
    fun hue(slot: Int): Int = if (slot == SUPPORT) 0 else Math.floorMod(slot, ALL) % VARIANTS

    /** Whether the slot is in the alt («soutenu») bank. */
    fun variant(slot: Int): Boolean = slot != SUPPORT && Math.floorMod(slot, ALL) >= VARIANTS

    fun name(slot: Int): String =
        NAMES[hue(slot)] + if (variant(slot)) L.t(R.string.tag_palette_soutenu) else ""

    /** FNV-1a hash of the id, folded to a base slot 0..9. */
    fun hashSlot(id: String): Int {
        var h = 0x811c9dc5.toInt()
        for (b in id.toByteArray(Charsets.UTF_8)) h = (h xor (b.toInt() and 0xff)) * 0x01000193
        // Masking with 0xffffffffL reads the signed 32-bit hash as unsigned, so the remainder is
        // never negative and the result stays in 0..9.
        return ((h.toLong() and 0xffffffffL) % SIZE).toInt()
    }

    /**
     * Usage → slots. The 10 most used tags fill the base slots, the next
     * 10 take alt slots, and the rest keep their previous slot or fall to
     * the alt of their hash hue. Previous slots are kept where still free.
     */
    fun assign(usage: Map<String, Int>, previous: Map<String, Int> = emptyMap()): Map<String, Int> {
        // Sorted by descending usage with ties broken by id, so equal counts give the same order
        // on every call.
        val ranked = usage.keys
            .sortedWith(compareByDescending<String> { usage[it] ?: 0 }.thenBy { it })
        val top = ranked.take(VARIANTS)
        val out = linkedMapOf<String, Int>()
        val taken = BooleanArray(SIZE)
        for (tag in top) {                               // hysteresis pass
            val s = previous[tag]
            // Only base slots 0..9 are kept here, and the first tag in rank order to claim a slot
            // wins it.
            if (s != null && s in 0 until VARIANTS && !taken[s]) {
                out[tag] = s
                taken[s] = true
            }
        }
        for (tag in top) if (tag !in out) {
            var s = hashSlot(tag)
            // Linear probing wraps at 10, and top holds at most 10 tags, so a free base slot
            // always exists; a hash of 4 with slots 4 and 5 taken lands on 6.
            while (taken[s]) s = (s + 1) % VARIANTS
            out[tag] = s
            taken[s] = true
        }
        // les 10 suivantes : soutenu de leur hue si libre (même hysteresis)
        for (tag in ranked.drop(VARIANTS).take(VARIANTS)) {
            val s = previous[tag]
            // takenAlt scans every value assigned so far, so an alt slot already held by an
            // earlier tag is refused.
            if (s != null && s in VARIANTS until ALL && !out.takenAlt(s)) out[tag] = s
        }
        for (tag in ranked.drop(VARIANTS).take(VARIANTS)) if (tag !in out) {
            var s = hashSlot(tag)
            // Probes the alt slots 10..19 starting from the hash hue; at most 10 tags reach this
            // pass, so a free one is always found.
            while (out.takenAlt(VARIANTS + s)) s = (s + 1) % VARIANTS
            out[tag] = VARIANTS + s
        }
        // Tags past the first 20 get no collision check, so several of them may share a slot.
        for (tag in ranked.drop(ALL)) out[tag] = previous[tag]?.takeIf { it in 0 until ALL }
            ?: hashSlot(tag) + VARIANTS
        return out
    }

    private fun Map<String, Int>.takenAlt(slot: Int) = values.any { it == slot }

    /** The tag's slot: Support distinguished, else the device-local map, else hash. */
    fun slot(context: android.content.Context, id: String): Int = when {
        isSupport(id) -> SUPPORT
        else -> Memory.read(context)[id] ?: hashSlot(id)
    }

    /**
     * The Support slot takes the cardinal colour instead of a hue entry.
     */
    fun text(context: android.content.Context, slot: Int): Int =
        if (slot == SUPPORT) context.getColor(R.color.cardinal)
        else context.getColor((if (variant(slot)) ALT_TEXT else TEXT)[hue(slot)])

    fun tint(context: android.content.Context, slot: Int): Int =
        context.getColor(
            if (slot == SUPPORT) TINT[0]
            else (if (variant(slot)) ALT_TINT else TINT)[hue(slot)]
        )

    /** The device-local slot memory. */
    object Memory {
        private const val PREFS = "tag_palette"
        private const val KEY = "slots"
        @Volatile private var cache: Map<String, Int>? = null

        // The first read is cached, whether it succeeds or fails, and later calls never go back to
        // preferences. A missing or malformed string gives an empty map, which is cached as well.
        fun read(context: android.content.Context): Map<String, Int> = cache ?: run {
            val s = runCatching {
                context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
                    .getString(KEY, null)
            }.getOrNull()
            val map = runCatching {
                val obj = org.json.JSONObject(s ?: "{}")
                obj.keys().asSequence().associateWith { obj.getInt(it) }
            }.getOrDefault(emptyMap())
            cache = map
            map
        }

        /**
         * Assigns from current usage; returns true when any slot changed,
         * false when the stored map stays as it is.
         */
        fun update(context: android.content.Context, usage: Map<String, Int>): Boolean {
            val before = read(context)
            // Adding assign's result onto before keeps entries for tags absent from usage, while
            // assigned tags overwrite their old slot.
            val after = before + assign(usage, previous = before)
            if (after == before) return false
            // The cache is set before the write, so reads see the new map even if saving throws;
            // apply() writes asynchronously.
            cache = after
            runCatching {
                context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
                    .edit().putString(KEY, org.json.JSONObject(after as Map<*, *>).toString()).apply()
            }
            return true
        }
    }
}
