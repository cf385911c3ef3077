/*
 * Edits a catalogue held in memory and returns a new copy without changing the one passed in;
 * callers store or send the result themselves.
 */
package systems.belvivio.app.reglages

/**
 * Pure transformations of a catalogue, without touching the network.
 */
object ThemeEdits {

    /** [cat] with one tag's shape changed. Other tags, and order, are untouched. */
    fun edit(cat: Catalogue, id: String, change: (Tag) -> Tag): Catalogue {
        return cat.copy(tags = cat.tags.map { if (it.id == id) change(it) else it })
    }

    /**
     * A tag with its name typed as a path. Without a parent part the tag keeps its parent;
     * an empty parent part puts it at the top. A parent path that names no tag that may be
     * chosen as parent leaves the parent as it was, but the leaf name is still taken.
     */
    fun renamed(cat: Catalogue, id: String, typed: String): Catalogue {
        val (parentPath, leaf) = ThemeTree.split(typed)
        val tag = cat.tags.find { it.id == id } ?: return cat
        val parent = when {
            parentPath == null -> tag.parent
            parentPath.isEmpty() -> null
            else -> {
                val found = ThemeTree.find(cat.tags, parentPath)?.id
                // A null find, or an id that parentChoices does not offer for this tag, fails the
                // match and falls back to the current parent.
                ThemeTree.parentChoices(cat.tags, id)
                    .map { it.id }
                    .firstOrNull { it == found }
                    ?: tag.parent
            }
        }
        // Unlike edit, the whole mapped list is passed through ThemeTree.arranged before it is
        // stored in the copy.
        return cat.copy(
            tags = ThemeTree.arranged(
                cat.tags.map { if (it.id == id) it.copy(label = leaf, parent = parent) else it },
            ),
        )
    }
}
