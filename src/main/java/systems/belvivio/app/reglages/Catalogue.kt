/*
 * Holds a group's tags, editing rights and who enforces each managed field, and lookups fall back
 * instead of failing.
 */
package systems.belvivio.app.reglages

import systems.belvivio.app.L
import systems.belvivio.app.R

/** Le catalogue du groupe : ses tags, les droits gérés et qui les fait respecter. */
data class Catalogue(
    val tags: List<Tag>,
    val enforcement: Map<String, String>,
    val canEdit: Boolean,
    val seed: Boolean,
    val `protected`: Set<String>,
    /** Les couleurs proposées pour un tag. */
    val colors: List<String>,
    val general: String? = null,
    val generalAt: String? = null,
    /** Le partage automatique, `null` s'il n'est pas connu. */
    val autoShare: AutoShare.Setting? = null,
    val bases: List<TagBase> = emptyList(),
    /** Par défaut, on peut créer dès qu'on peut éditer. */
    val canCreate: Boolean = canEdit,
) {
    /**
     * Matches on id first, then treats the argument as a label, and returns null when neither
     * matches.
     */
    fun tag(id: String): Tag? = tags.firstOrNull { it.id == id } ?: tags.firstOrNull { it.label == id }
    /**
     * A field absent from enforcement yields the localized placeholder text, never null.
     */
    fun by(field: String): String = enforcement[field] ?: L.t(R.string.reglages_api_venir)
}
