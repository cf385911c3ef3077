/*
 * Groups themes by the base they resolve to; a theme with no base of its own inherits the first
 * base found along its chain of parent links. Callers pass accessor lambdas, so any item type
 * works. routedTo is the shared resolver that tree and linkable both filter by, and each builds an
 * id lookup map first.
 */
package systems.belvivio.app.notes

import systems.belvivio.app.L

/**
 * One base's world: the themes placed in it, and their place in the theme tree.
 *
 * There is no theme-to-theme parent field; [parent] resolves the theme a theme links up toward,
 * and the tree is derived from that chain.
 */
object BaseThemes {

    /** Themes placed directly in this base, sorted by path. */
    fun <T : Any> linked(items: List<T>, baseId: String, baseOf: (T) -> String?, path: (T) -> String): List<T> {
        // A blank base id returns an empty list at once instead of filtering for matching ids.
        if (baseId.isBlank()) return emptyList()
        return items.filter { baseOf(it) == baseId }.sortedBy { path(it).lowercase() }
    }

    /**
     * Which base a theme lands in: its own base, or the first one found up its chain of `up` links.
     * Cycle-guarded; null when it resolves to no base.
     */
    fun <T : Any> routedTo(theme: T?, byId: Map<String, T>, parent: (T) -> String?, baseOf: (T) -> String?): String? {
        val seen = HashSet<T>()
        var node: T? = theme
        // seen.add returns false on a revisit, so a looping chain such as A up to B up to A ends
        // with null.
        while (node != null && seen.add(node)) {
            baseOf(node)?.let { return it }
            node = parent(node)?.let { byId[it] }
        }
        return null
    }

    /**
     * One theme in the tree: its sub-theme depth, whether it is placed in the base itself, and
     * otherwise the nearest ancestor through which it reaches the base.
     */
    data class Node<T>(val item: T, val depth: Int, val own: Boolean, val via: T?)

    /** Themes routed to this base, threaded into an indented tree with siblings sorted by label. */
    fun <T : Any> tree(items: List<T>, baseId: String, id: (T) -> String, parent: (T) -> String?, baseOf: (T) -> String?, label: (T) -> String): List<Node<T>> {
        if (baseId.isBlank()) return emptyList()
        val byId = items.associateBy(id)
        val placed = items.filter { routedTo(it, byId, parent, baseOf) == baseId }
        val inSet = placed.map(id).toSet()
        val byName = compareBy<T> { label(it).lowercase(L.locale()) }
        /**
         * Themes whose parent is missing or routed elsewhere are keyed under null and become
         * roots; e.g. B with its own base, linked up to A in another base, roots a tree here.
         */
        val childrenByParent = placed.groupBy { p -> p.let(parent)?.takeIf { it in inSet } }
        val out = mutableListOf<Node<T>>()
        fun walk(item: T, depth: Int) {
            // Stops descending once the output is longer than the input list, which bounds the
            // walk if parent links loop.
            if (out.size > items.size) return
            val own = baseOf(item) == baseId
            // For an inherited theme, via is the nearest ancestor placed directly in this base.
            val via = if (own) null else generateSequence(parent(item)?.let { byId[it] }) { p -> parent(p)?.let { byId[it] } }
                .firstOrNull { baseOf(it) == baseId }
            out += Node(item, depth, own, via)
            for (child in childrenByParent[id(item)].orEmpty().sortedWith(byName)) walk(child, depth + 1)
        }
        for (root in childrenByParent[null].orEmpty().sortedWith(byName)) walk(root, 0)
        return out
    }

    /** Themes that are not routed to this base, so they can still be linked up to it. */
    fun <T : Any> linkable(items: List<T>, baseId: String, id: (T) -> String, parent: (T) -> String?, baseOf: (T) -> String?): List<T> {
        val byId = items.associateBy(id)
        // Themes routed to no base at all are included too.
        return items.filterNot { routedTo(it, byId, parent, baseOf) == baseId }
    }
}
