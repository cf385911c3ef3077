/*
 * Holds the caps on theme counts and description length and the localized refusal texts, with the
 * checks that screens call before allowing an add or a save.
 */
package systems.belvivio.app.reglages

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Limits on the number of themes and the length of descriptions, and how a refusal is
 * explained.
 */
object ThemeLimits {

    const val CONCLAVE = 20
    const val PERSONAL = 20
    const val DESCRIPTION = 300

    val THEMES_REFUSED: String get() =
        L.t(R.string.theme_limits_themes)

    val DESCRIPTION_REFUSED: String get() =
        L.t(R.string.theme_limits_description)

    /** Whether one more of that kind would be refused. */
    fun full(tags: List<Tag>, personal: Boolean): Boolean =
        if (personal) {
            // Personal tags with mine false are not counted toward this cap.
            tags.count { it.scope == "personal" && it.mine } >= PERSONAL
        } else {
            tags.count { it.scope != "personal" } >= CONCLAVE
        }

    /**
     * Whether a description would be refused as typed. A long description that is unchanged
     * from the saved one is not refused.
     */
    fun descriptionRefused(new: String, old: String): Boolean {
        // Runs of whitespace collapse to one space before measuring, so "a  b" counts as three
        // characters; the saved text is normalised the same way for the comparison.
        val n = new.trim().split("\\s+".toRegex()).joinToString(" ")
        if (n.length <= DESCRIPTION) return false
        return n != old.trim().split("\\s+".toRegex()).joinToString(" ")
    }
}
