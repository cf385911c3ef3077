/*
 * Decides how a list changes between two key lists without touching the screen. It works out which
 * keys stay, arrive or leave, and which key to keep as the scroll anchor. It also holds a small
 * LRU memory of server answers keyed by normalized query.
 */
package systems.belvivio.app.recordings

import kotlin.text.Regex

/** Le raccord de la liste après un jeu de lignes frais, décidé sans l'écran. */
object ListReconcile {
    /** Les clés gardées et ajoutées (dans l'ordre frais) et les clés retirées. */
    data class Plan(val kept: List<String>, val added: List<String>, val removed: List<String>) {
        val unchanged get() = added.isEmpty() && removed.isEmpty()
    }

    fun plan(before: List<String>, after: List<String>): Plan {
        val old = before.toHashSet()
        val fresh = after.toHashSet()
        // kept and added follow the order of after, removed follows before; with before [a,b] and
        // after [b,c] it gives kept [b], added [c], removed [a].
        return Plan(
            kept = after.filter { it in old },
            added = after.filter { it !in old },
            removed = before.filter { it !in fresh },
        )
    }

    /**
     * Le repère à garder: [top] s'il est encore là, sinon la première clé
     * restante qui le suivait, sinon la dernière qui le précédait.
     */
    fun anchor(before: List<String>, after: List<String>, top: String?): String? {
        if (top == null) return null
        val fresh = after.toHashSet()
        if (top in fresh) return top
        val at = before.indexOf(top)
        if (at < 0) return null
        // For before [a,b,c,d], after [a,d] and top b, the first later survivor is d; if none
        // followed, the last earlier one is taken.
        return before.drop(at + 1).firstOrNull { it in fresh }
            ?: before.take(at).lastOrNull { it in fresh }
    }

    /** La mémoire des réponses du serveur par requête, bornée à [max] entrées (LRU). */
    class ServerAnswers<T>(private val max: Int = 16) {
        // Ordre d'accès: la première clé est la moins récemment utilisée.
        private val answers = LinkedHashMap<String, T>(16, 0.75f, true)
        /** Clef = la requête pliée, trimée, espaces réduits à un seul. */
        fun key(text: String) = Search.fold(text).trim().replace(Regex("\\s+"), " ")
        fun get(text: String): T? = answers[key(text)]
        fun set(text: String, answer: T) {
            answers[key(text)] = answer
            // Removing the first key evicts the least recently used entry, because get also
            // refreshes access order.
            while (answers.size > max) answers.remove(answers.keys.first())
        }
        fun clear() = answers.clear()
    }
}
