/*
 * Sorts a recording's raw origin tags into one of a few fixed categories and turns that into a row
 * label. `Origin` only holds the optional tags. The companion's `category` reads them; `label`
 * builds on it and swaps in a recorder nickname for card rows; `CATEGORIES` feeds the filter.
 * `IMPORT` and `MAC` are constants, while the other names are looked up through `L.t` on every
 * read.
 */
package systems.belvivio.app.recordings

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Where a recording came from.
 *
 * Category and label are separate: the category is the fixed, translatable bucket; the label is
 * the user's nickname for a physical recorder when one is known.
 */
data class Origin(
    val source: String? = null,
    val via: String? = null,
    val kind: String? = null,
    val serialTail: String? = null,
    val demo: Boolean = false,
) {
    companion object {
        /** Fixed, untranslated category names. */
        const val IMPORT = "Import"
        const val MAC = "Mac"

        /**
         * Bucket a row's origin into one fixed category; `null` is an untagged row.
         *
         * `kind` decides whenever it is present. Only when it is missing does the lowercased
         * `source` decide.
         */
        fun category(o: Origin?): String? {
            if (o == null) return null
            // A demo row is a tutorial no matter what kind or source says.
            if (o.demo) return TUTORIAL
            val kind = o.kind?.lowercase()
            return when {
                kind == "wireless_mic" || kind == "pin" -> WIRELESS_MICS
                // Example: kind null, source "Plaud" lowercases to "plaud", which is in
                // CARD_SOURCES, so CARD; with kind "phone" the same source gives PHONE instead.
                kind == "card" || (kind == null && o.source?.lowercase() in CARD_SOURCES) -> CARD
                kind == "computer" || (kind == null && o.source?.lowercase() == "mac") -> MAC
                kind == "phone" || (kind == null && o.source?.lowercase() == "phone") -> PHONE
                // A present but unrecognised kind such as "tablet" yields null even when source is
                // "mac", because every source check needs kind to be null.
                kind == "import" || (kind == null && (o.source?.lowercase() == "upload" || o.source?.lowercase() == "mcp")) -> IMPORT
                else -> null
            }
        }

        /** Source values that count as a card, matched case-insensitively. */
        private val CARD_SOURCES = setOf(
            "enregistreur",
            "plaud"
        )

        val CARD: String
            get() = L.t(R.string.admin_activity_carte)
        val WIRELESS_MICS: String
            get() = L.t(R.string.origin_micros_sans_fil)
        val PHONE: String
            get() = L.t(R.string.main_activity_telephone)
        val TUTORIAL: String
            get() = L.t(R.string.origin_tutoriel)

        /**
         * Display label for the row: the nickname for a card's serial tail when there is one,
         * otherwise the category itself.
         */
        fun label(o: Origin?, nickname: (String) -> String? = { null }): String? {
            val key = category(o) ?: return null
            // Compares against a fresh lookup of CARD, so this matches the string `category`
            // returned only by value.
            if (key == CARD) {
                val serial = o?.serialTail?.takeIf { it.isNotBlank() }
                // The nickname callback runs only for a non-blank serial tail; a blank or null
                // nickname falls back to the category name.
                val nick = serial?.let { nickname(it) }?.takeIf { it.isNotBlank() }
                return nick ?: CARD
            }
            return key
        }

        /** Every category the filter can show. */
        val CATEGORIES: List<String>
            get() = listOf(CARD, MAC, WIRELESS_MICS, PHONE, IMPORT, TUTORIAL)
    }
}
