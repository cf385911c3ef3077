/*
 * Turns a ThemeSpaces.Sharing value into settings text. It gives a joined description of what is
 * shared, a label and a detail line for each timing choice, and the deduplicated recipient ids.
 * Every method is stateless and only reads its arguments.
 */
package systems.belvivio.app.reglages

import systems.belvivio.app.L
import systems.belvivio.app.R

/** Etat de partage d'une matière avec ses membres : libellés et détail pour les réglages. */
internal object ThemeSharing {
    /** Nature du transcrit partagé, en paroles. */
    fun what(s: ThemeSpaces.Sharing): String {
        // The transcript part is always present, so the joined result is never empty. Summary and
        // documents are appended only when their flags are true.
        val transcript = if (s.pseudonymise)
            R.string.theme_sharing_transcript_pseudo else R.string.theme_sharing_transcript_complete
        val parts = listOfNotNull(
            L.t(transcript),
            L.t(R.string.theme_sharing_summary).takeIf { s.summary },
            L.t(R.string.theme_sharing_documents).takeIf { s.documents },
        )
        return parts.joinToString(" · ")
    }

    /** Libellé d'un choix de moment. */
    fun label(s: ThemeSpaces.Sharing, w: String) = when (w) {
        "ask" -> L.t(R.string.theme_sharing_ask)
        "delay" -> L.t(R.string.theme_sharing_delay, s.delayHours)
        else -> L.t(R.string.theme_sharing_now)
    }

    /** Détail d'un moment : « fermé » s'il n'est pas proposé, sinon ses marques (demande, défaut),
     *  ou `null` s'il n'en a aucune. */
    fun detail(s: ThemeSpaces.Sharing, w: String): String? {
        // A timing missing from options reads as closed, before any marker is checked.
        if (w !in s.options) return L.t(R.string.theme_sharing_closed)
        // With no marker the empty join becomes null rather than an empty string, e.g. an offered
        // "now" that is not the default.
        return listOfNotNull(
            L.t(R.string.theme_sharing_ask_detail).takeIf { w == "ask" },
            L.t(R.string.theme_sharing_default).takeIf { w == s.timingDefault },
        ).joinToString(" · ").takeIf { it.isNotEmpty() }
    }

    /** Identifiants des destinataires d'un partage : les membres, sans le propriétaire, sans doublon. */
    fun memberIds(people: List<ThemeSpaces.Person>) =
        people.filter { !it.owner }.map { it.id }.distinct()
}
