/*
 * Ranks themes into three groups for display and sorts ids by group, then by TagChoices.key of
 * their label.
 */
package systems.belvivio.app.reglages

import systems.belvivio.app.recordings.TagChoices

/**
 * Where a theme stands among its peers: conclave themes first, shared themes second and
 * one's own third.
 */
object ThemeOrder {

    /** Conclave themes, listed first. */
    const val CONCLAVE = 0
    /** Shared themes: with members, or not one's own. */
    const val SHARED = 1
    /** One's own themes, shared with nobody. */
    const val INDIVIDUAL = 2

    fun group(t: Tag?): Int = when {
        // An unknown tag, or an id the catalogue cannot resolve, ranks as INDIVIDUAL, so it sorts
        // last.
        t == null -> INDIVIDUAL
        // Support themes and themes that are not personal go with the conclave.
        t.support || !PersonalThemes.personal(t) -> CONCLAVE
        // For example, a personal tag of mine with no members is INDIVIDUAL; the same tag with one
        // member, or one that is not mine, is SHARED.
        t.members.isNotEmpty() || !t.mine -> SHARED
        else -> INDIVIDUAL
    }

    fun group(cat: Catalogue?, idOrLabel: String): Int = group(cat?.tag(idOrLabel))

    /**
     * [ids] by group first ([group]), then by the sort key of their label.
     */
    fun sorted(ids: List<String>, cat: Catalogue?, label: (String) -> String): List<String> =
        ids.sortedWith(compareBy({ group(cat, it) }, { TagChoices.key(label(it)) }))
}
