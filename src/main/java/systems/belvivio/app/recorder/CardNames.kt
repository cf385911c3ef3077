/*
 * Builds the label shown for a recorder card in English or French. shown prefers a name rebuilt
 * from an older generated nickname, then any nickname that is not generic, then a default built
 * from the owner's first name.
 */
package systems.belvivio.app.recorder

/**
 * Display names for recorder cards, including nicknames in older generated formats.
 */
object CardNames {

    /**
     * Both patterns are anchored and capture a single non-space token, and they accept a straight
     * or curly apostrophe. "Bob's Recorder" matches, but "Mary Ann's Recorder" does not.
     */
    private val LEGACY = listOf(
        Regex("""^(\S+)['’]s [Rr]ecorder$"""),
        Regex("""^[Ee]nregistreur (?:de |d['’])(\S+)$"""),
    )

    /**
     * The generated name for a card whose owner's first name is [first];
     * a plain "Card" / "Carte" without one.
     */
    fun default(first: String?, english: Boolean): String {
        val name = first?.trim()?.takeIf { it.isNotEmpty() }
            ?: return if (english) "Card" else "Carte"
        // For example, "Alice" gives "Carte d’Alice", "Bob" gives "Carte de Bob", and in English
        // "Bob’s Card".
        return if (english) "$name’s Card"
        else if (elides(name)) "Carte d’$name" else "Carte de $name"
    }

    /** True for no name, a blank one, or one of the generic words. */
    fun isGeneric(name: String?): Boolean =
        name.isNullOrBlank() || name.trim().lowercase() in GENERIC

    /**
     * The first name in an older generated nickname (`<First>’s Recorder`,
     * `Enregistreur de <First>`), or null.
     */
    fun legacyFirst(name: String?): String? {
        val n = name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        for (regex in LEGACY) {
            // The first pattern that matches wins, and its captured name is returned.
            regex.find(n)?.groupValues?.get(1)?.let { return it }
        }
        return null
    }

    /** What a label shows for a card. */
    fun shown(nickname: String?, ownerFirst: String?, english: Boolean): String {
        // For example, shown("Bob's Recorder", "Alice", true) gives "Bob’s Card" and ignores the
        // owner's name.
        legacyFirst(nickname)?.let { return default(it, english) }
        if (!nickname.isNullOrBlank() && !isGeneric(nickname)) {
            return nickname.trim()
        }
        return default(ownerFirst, english)
    }

    /** A display name's forename. */
    fun firstName(name: String?): String? =
        name?.trim()?.split(Regex("""\s+"""))?.firstOrNull()?.takeIf { it.isNotEmpty() }

    /** True when French elides "de" before [name]: `Carte d’Alice`, but `Carte de Bob`. */
    private fun elides(name: String): Boolean =
        name.first().lowercaseChar() in "aeiouyhàâäéèêëîïôöùûüœæ"

    /** Words that name no particular card, lowercased. */
    private val GENERIC = setOf("carte", "card", "recorder", "enregistreur")
}
