/*
 * Builds the explorer items for one level of the Notes tree by wrapping the rows from Notes.level
 * as Dir or File items. Levels other than root pass straight through. The root level adds the
 * Templates, Lexicon and Home items and passes the home, lexicon and templates paths to
 * Notes.level as reserved. The empty check ignores the items that root always holds.
 */
package systems.belvivio.app.notes

/**
 * The Notes tree as explorer items: plain directories, plain files, plus the reserved
 * positions a base marks by role.
 */
object BaseExplorer {

    sealed class Item {
        abstract val folder: Boolean

        /** A real directory. */
        data class Dir(val row: Notes.Row.Dir) : Item() {
            override val folder get() = true
        }

        /** A draft or a note. */
        data class File(val row: Notes.Row.File) : Item() {
            /** True when the file's entry is a note. */
            val isNote get() = row.entry.isNote
            override val folder get() = false
        }

        /** The templates folder, shown with its member count. */
        data class Templates(val count: Int) : Item() {
            override val folder get() = true
        }

        /** The base-level lexicon note. */
        data class Lexicon(val note: String?) : Item() {
            override val folder get() = false
        }

        /** The base's home note. */
        data class Home(val path: String, val updated: Notes.Change?) : Item() {
            override val folder get() = false
        }
    }

    /**
     * One folder level. Root puts the templates folder first, then directories, the lexicon,
     * the home note when there is one, and files.
     */
    fun items(tree: Notes.Tree, dir: String, drafts: List<String> = emptyList()): List<Item> {
        // A non-empty dir never gets the templates, lexicon or home items.
        if (dir.isNotEmpty()) return Notes.level(tree, dir, drafts).map(::wrap)
        val home = Notes.home(tree)
        val lexicon = Notes.lexiconNote(tree)
        // Templates counted across tree and drafts, each path once
        val tCount = (tree.entries.map { it.path } + drafts).distinct().count(Templates::isTemplate)
        val reserved = setOfNotNull(home, lexicon) + tree.entries.map { it.path }.filter(Templates::inFolder)
        // Templates-folder drafts are dropped here, and the templates directory row is removed
        // next, because Item.Templates stands in for both.
        val (dirs, files) = Notes.level(tree, "", drafts.filterNot(Templates::inFolder), reserved)
            .filterNot { it is Notes.Row.Dir && it.path == Templates.FOLDER }
            .map(::wrap).partition { it.folder }
        return buildList {
            add(Item.Templates(tCount))
            addAll(dirs)
            // Lexicon then Home
            add(Item.Lexicon(lexicon))
            if (home != null) {
                add(Item.Home(home, tree.entries.firstOrNull { it.path == home }?.updated))
            }
            addAll(files)
        }
    }

    /** True when the items hold no directory, file or home note. */
    fun empty(items: List<Item>): Boolean = items.none {
        it is Item.Dir || it is Item.File || it is Item.Home
    }

    /**
     * With no else branch, every Notes.Row subtype must be matched here.
     */
    private fun wrap(r: Notes.Row): Item = when (r) {
        is Notes.Row.Dir -> Item.Dir(r)
        is Notes.Row.File -> Item.File(r)
    }
}
