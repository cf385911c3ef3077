/*
 * Holds multi-selection keys as an immutable value, and every change returns a new instance
 * through copy.
 */
package systems.belvivio.app.recordings

import systems.belvivio.app.L
import systems.belvivio.app.R

/** L'état de la sélection multiple: les clés choisies. */
data class ListSelection(val keys: Set<String> = emptySet()) {
    val active: Boolean get() = keys.isNotEmpty()

    val count: Int get() = keys.size

    fun contains(key: String): Boolean = key in keys

    /** Démarre une sélection en ajoutant la clé d'amorce. */
    fun start(key: String): ListSelection = copy(keys = keys + key)

    /** Bascule l'appartenance d'une clé. */
    fun toggle(key: String): ListSelection =
        copy(keys = if (key in keys) keys - key else keys + key)

    /** Vide la sélection. */
    fun clear(): ListSelection = ListSelection()

    /** Retire les clés qui ne sont plus visibles. */
    fun keepOnly(visible: Collection<String>): ListSelection {
        val kept = keys.filterTo(LinkedHashSet()) { it in visible }
        // When every key is still visible, nothing changes and the same instance is returned.
        return if (kept.size == keys.size) this else copy(keys = kept)
    }

    /** Sélectionne tout le visible (déduplique). */
    fun all(visible: Collection<String>): ListSelection = copy(keys = visible.toSet())

    companion object {
        /** L'en-tête « N sélectionné(s) », au pluriel au-delà de 1. */
        fun label(count: Int): String = if (count > 1)
            // A count of 0 or 1 uses the singular string.
            L.t(R.string.list_selection_selectionnes, count) else L.t(R.string.list_selection_selectionne, count)
    }
}
