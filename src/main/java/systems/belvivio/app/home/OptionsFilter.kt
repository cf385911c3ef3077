/*
 * Filters entries by a free-text query, where each folded query word must appear as a substring
 * somewhere in the joined, folded texts.
 */
package systems.belvivio.app.home

import systems.belvivio.app.recordings.Search

/**
 * Chaque mot de la requête (après [Search.fold]) doit se trouver dans les textes réunis, dans
 * n'importe quel ordre : « serv ma » trouve « serveur de la maison ». Requête sans mot : tout passe.
 */
object OptionsFilter {
    fun matches(query: String, vararg texts: String?): Boolean {
        // Words are runs of a-z and 0-9, so a query like " - " yields no words. Null texts are
        // skipped.
        val words = Search.fold(query).split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        val hay = texts.filterNotNull().joinToString(" ") { Search.fold(it) }
        return words.all { hay.contains(it) }
    }
}
