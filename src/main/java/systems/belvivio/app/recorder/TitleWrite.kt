/*
 * Decides whether a title-only save needs sending and whether it may be retried. plan compares the
 * current and wanted titles after whitespace normalization and does not consult seen. retry
 * permits exactly one repeat.
 */
package systems.belvivio.app.recorder

/**
 * Décision d'écriture du titre seul.
 */
object TitleWrite {
    sealed class Plan { object Write : Plan(); object AlreadyThere : Plan() }

    /**
     * Si la valeur actuelle porte déjà le titre voulu (espaces
     * normalisés), rien à écrire.
     */
    fun plan(
        @Suppress("UNUSED_PARAMETER") seen: String?,
        mine: String,
        current: String?,
    ): Plan = if (norm(current) == norm(mine)) Plan.AlreadyThere else Plan.Write

    /**
     * Null becomes empty, so a null current matches a blank wanted title. "  Réunion   hebdo "
     * equals "Réunion hebdo".
     */
    private fun norm(s: String?): String = s.orEmpty().replace(Regex("\\s+"), " ").trim()

    /**
     * Une seule reprise, sur conflit 409, pour un envoi du titre seul.
     */
    fun retry(code: Int, titleOnly: Boolean, attempt: Int): Boolean =
        titleOnly && code == 409 && attempt == 0
}
