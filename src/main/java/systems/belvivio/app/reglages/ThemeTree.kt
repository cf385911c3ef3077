/*
 * Projects a flat list of tags, each with an optional parent id, into tree order with full paths
 * and depths. It also answers tree queries over that list: descendants, valid parents, visibility
 * under folding and reparenting. It parses typed paths and reads counts and ids from JSON
 * responses. Nothing is kept between calls, and moved re-runs arranged so paths and depths stay in
 * step after a change.
 */
package systems.belvivio.app.reglages

import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R

/** Arborescence avec repliage : projection pure et helpers (pas d'état). */
internal object ThemeTree {
    /** Séparateur des segments d'un chemin complet (`Rose/recette`). */
    const val SEP = "/"

    /** Étiquettes dans l'ordre de l'arbre (parents puis enfants), chacune avec son chemin complet
     *  et sa profondeur. Les étiquettes prises dans un cycle sont ajoutées ensuite comme racines. */
    fun arranged(tags: List<Tag>): List<Tag> {
        val ids = tags.map { it.id }.toSet()
        val out = ArrayList<Tag>(tags.size)
        val seen = HashSet<String>()

        // Chemin complet en remontant les parents ; s'arrête sur un cycle.
        fun path(tag: Tag): String {
            val labels = ArrayList<String>()
            val visited = HashSet<String>()
            var current: Tag? = tag
            // visited.add returns false on a repeated id, so a parent loop ends the climb instead
            // of spinning forever. Labels are collected leaf first and then reversed, e.g. C under
            // B under A gives A/B/C.
            while (current != null && visited.add(current.id)) {
                labels.add(current.label)
                val parent = current.parent
                current = if (parent != null) tags.firstOrNull { it.id == parent } else null
            }
            return labels.asReversed().joinToString(SEP)
        }

        // Racines (parent absent ou inconnu) quand `parent` est null, sinon les enfants de `parent`.
        fun walk(parent: String?, depth: Int) {
            for (t in tags) {
                val p = t.parent
                val root = p == null || p !in ids
                // A tag whose parent id is not in the list counts as a root. The seen set stops
                // any tag from being emitted twice.
                if (t.id !in seen && (parent == null && root || parent != null && t.parent == parent)) {
                    seen.add(t.id)
                    out.add(t.copy(path = path(t), depth = depth))
                    walk(t.id, depth + 1)
                }
            }
        }

        walk(null, 0)
        // Tags still unseen here can only be reached through a cycle. Each one is emitted as a
        // root, with its own label as its path, and then its subtree is walked at depth 1.
        for (t in tags) {
            if (t.id !in seen) {
                seen.add(t.id)
                out.add(t.copy(path = t.label, depth = 0))
                walk(t.id, 1)
            }
        }
        return out
    }

    /** Identifiants de tous les descendants de `id` (sans `id` lui-même). */
    fun descendants(tags: List<Tag>, id: String): Set<String> {
        val out = LinkedHashSet<String>()
        var frontier = setOf(id)
        while (frontier.isNotEmpty()) {
            // This walks breadth-first over parent links. out.add is false for ids already
            // collected, and id itself is excluded, so a cycle back to the start still ends the
            // loop.
            frontier = tags.filter { it.parent in frontier && it.id != id && out.add(it.id) }.map { it.id }.toSet()
        }
        return out
    }

    fun hasChildren(tags: List<Tag>, id: String): Boolean = tags.any { it.parent == id }

    /** Parents possibles de `id` : tout sauf lui-même et ses descendants. */
    fun parentChoices(tags: List<Tag>, id: String): List<Tag> {
        val excluded = descendants(tags, id) + id
        return tags.filter { it.id !in excluded }
    }

    /** Étiquettes visibles : les descendants des étiquettes repliées sont masqués. */
    fun visible(tags: List<Tag>, folded: Set<String>): List<Tag> {
        if (folded.isEmpty()) return tags
        // Folded tags stay visible; only their descendants are hidden.
        val hidden = folded.flatMap { descendants(tags, it) }.toSet()
        return tags.filter { it.id !in hidden }
    }

    /** Catalogue où `id` est rattaché à `parent` (ou mis à la racine), puis réordonné. */
    fun moved(cat: Catalogue, id: String, parent: String?): Catalogue =
        cat.copy(tags = arranged(cat.tags.map { if (it.id == id) it.copy(parent = parent) else it }))

    /** Sépare un libellé tapé en chemin parent (segments vides retirés) et nom final. */
    fun split(typed: String): Pair<String?, String> {
        val s = typed.trim().replace(Regex("\\s+"), " ")
        if (!s.contains(SEP)) return null to s
        // e.g. " a / /b/c " gives parent a/b and name c.
        val parent = s.substringBeforeLast(SEP).split(SEP).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(SEP)
        return parent to s.substringAfterLast(SEP).trim()
    }

    /** Étiquette dont le chemin, sinon le libellé, correspond au texte tapé (casse et espaces ignorés). */
    fun find(tags: List<Tag>, typed: String): Tag? {
        fun norm(s: String) = s.trim().replace(Regex("\\s*$SEP\\s*"), SEP).replace(Regex("\\s+"), " ").lowercase()
        val key = norm(typed)
        // Full paths are matched before labels, so a path wins over a bare label that several tags
        // share.
        return tags.firstOrNull { norm(it.path) == key } ?: tags.firstOrNull { norm(it.label) == key }
    }

    fun inherited(raw: String?): Int = number(raw, "inherited")

    /** Identifiant `created.id` d'une réponse JSON, ou `null` si absent ou illisible. */
    fun created(raw: String?): String? =
        raw?.let {
            runCatching {
                JsonParser.parseString(it).asJsonObject.getAsJsonObject("created")?.get("id")?.asString
            }.getOrNull()
        }

    // Entier primitif sous `key` d'une réponse JSON, 0 si absent ou illisible.
    private fun number(raw: String?, key: String): Int {
        if (raw != null) {
            val n = runCatching {
                // A missing key, a non-primitive value or non-numeric text yields null or throws
                // inside runCatching, and either way the result falls back to 0.
                JsonParser.parseString(raw).asJsonObject.get(key)?.takeIf { it.isJsonPrimitive }?.asInt
            }.getOrNull()
            if (n != null) return n
        }
        return 0
    }

    /**
     * A count of zero or less gives no message; one and many use separate strings.
     */
    fun inheritedMessage(n: Int, parent: String): String? = when {
        n <= 0 -> null
        n == 1 -> L.t(R.string.theme_tree_1_enregistrement_recu, parent)
        else -> L.t(R.string.theme_tree_enregistrements_ont_recu, n, parent)
    }
}
