/*
 * Folds the trimmed query and each text, then finds the query's ranges in each folded text.
 */
package systems.belvivio.app.recorder

import kotlin.ranges.IntRange

/**
 * Plie la requête et les textes (en reprenant les plis déjà connus), puis renvoie les textes
 * pliés avec les plages trouvées dans chacun.
 */
internal fun runFindFolding(
    query: String,
    texts: List<String>,
    known: List<String?>,
): Pair<List<String>, List<List<IntRange>>> {
    val needle = FindInText.fold(query.trim())
    // known must be at least as long as texts. A non-null known[i] is used in place of folding
    // texts[i].
    val haystacks = texts.mapIndexed { i, t -> known[i] ?: FindInText.fold(t) }
    val matches = haystacks.map { FindInText.matchesFolded(it, needle) }
    return haystacks to matches
}
