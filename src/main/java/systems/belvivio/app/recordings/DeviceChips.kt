/*
 * Builds filter chips from recording entries, grouped by origin category and then by device. key
 * maps an entry to a device id, and label turns that id into display text. chips walks
 * Origin.CATEGORIES in order, counts the device ids in each category, adds the category chip when
 * needed and then the device chips by count. Selected devices that got no chip are added at the
 * end. Last, card chips that share a title have their serial tail appended.
 */
package systems.belvivio.app.recordings

import systems.belvivio.app.L
import systems.belvivio.app.R

/** Filter chips: one per origin category, followed by chips for the single devices within it. */
object DeviceChips {
    data class Chip(val id: String, val label: String, val specific: Boolean)

    /** The device a clip came from as a chip id ("card:<serial tail>", "mac:me" or "mac:<owner>"),
     *  or null when it can't be told. */
    fun key(e: Entry): String? {
        /**
         * A server entry with no origin stays unassigned, while any other entry without an origin
         * is treated as coming from a card.
         */
        val origin = if (e.place == Place.SERVER && e.origin == null)
            null
        else
            e.origin ?: Origin(kind = "card")
        return when (Origin.category(origin)) {
            // A card needs a non-blank serial tail; a Mac uses "mac:me" for mine entries or else
            // the trimmed owner name. A null result marks the clip as having no knowable device.
            Origin.CARD -> origin?.serialTail?.takeIf { it.isNotBlank() }?.let { "card:$it" }
            "Mac" -> if (e.mine) "mac:me" else e.ownerName?.trim()?.takeIf { it.isNotEmpty() }?.let { "mac:$it" }
            else -> null
        }
    }

    /** The title shown for a device chip id; a card falls back to the card category's name. */
    fun label(key: String, entries: List<Entry> = emptyList(), cardName: (String) -> String? = { null }): String {
        if (key == "mac:me") return L.t(R.string.device_chips_mon_mac)
        // Only the first word of the owner name is passed to of.
        if (key.startsWith("mac:")) return "Mac ${of(firstName(key.removePrefix("mac:")))}"
        if (key.startsWith("card:")) {
            val serial = key.removePrefix("card:")
            // A blank or missing card name falls back to the category name, and chips later tells
            // these apart by serial tail.
            cardName(serial)?.takeIf { it.isNotBlank() }?.let { return it }
            return Origin.CARD
        }
        return key
    }

    /** The chips for [entries]: each category's chip followed by its devices, most clips first,
     *  then selected [devices] that have no chip yet. Card chips sharing a title get their serial
     *  tail appended. */
    fun chips(
        entries: List<Entry>,
        categories: Set<String>,
        devices: Set<String>,
        cardName: (String) -> String? = { null }
    ): List<Chip> {
        val out = mutableListOf<Chip>()
        val byCategory = entries.groupBy(ListFilter::origin)
        for (category in Origin.CATEGORIES) {
            val group = byCategory[category] ?: emptyList()
            val sublabels = linkedMapOf<String, Int>()
            var unknowable = false
            for (e in group) {
                val key = key(e)
                if (key == null) unknowable = true else sublabels[key] = (sublabels[key] ?: 0) + 1
            }
            // Sorting is by clip count descending, with ties broken by id, so equal counts keep a
            // fixed order.
            val keys = sublabels.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).map { it.key }
            // The category chip shows when some clip has no device, when it is selected, or when
            // it has clips but no device chips.
            if (unknowable || category in categories || (keys.isEmpty() && group.isNotEmpty())) {
                out += Chip(category, category, specific = false)
            }
            for (key in keys) out += Chip(key, label(key, group, cardName), specific = true)
        }
        // A selected device with no matching entries still gets a chip, labelled from all entries.
        for (key in devices) {
            if (out.none { it.id == key }) out += Chip(key, label(key, entries, cardName), specific = true)
        }
        // Labels are counted across all categories, but only card chips are renamed. Two cards
        // that both fall back to the category name would become "<name> <tail1>" and "<name>
        // <tail2>".
        val counts = out.groupingBy { it.label }.eachCount()
        return out.map { chip ->
            if ((counts[chip.label] ?: 0) > 1 && chip.id.startsWith("card:"))
                chip.copy(label = "${chip.label} ${chip.id.removePrefix("card:")}")
            else chip
        }
    }

    /**
     * Trims the name and splits it on runs of whitespace; a blank name gives an empty string.
     */
    private fun firstName(name: String) = name.trim().split(Regex("\\s+")).firstOrNull().orEmpty()

    /** "de" before the name, elided to "d'" before a vowel or h. */
    private fun of(name: String): String {
        // The initial goes through Search.fold before the vowel check, and an empty name always
        // takes "de".
        val initial = Search.fold(name.take(1))
        return if (initial.isNotEmpty() && initial[0] in "aeiouyh") "d'$name" else "de $name"
    }
}
