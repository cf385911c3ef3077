/*
 * Wording of a refused edit on a sealed (end-to-end encrypted) text: the server refuses plain
 * edits of a sealed transcript; such a refusal is told in one readable sentence.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.ErrorText

/** Les refus d'une modification sur un texte scellé, dits lisiblement. */
object SealedEdits {
    private val SEALED = Regex("sealed|scell", RegexOption.IGNORE_CASE)

    /** La phrase montrée quand le serveur refuse une modification d'un texte scellé. */
    val READABLE: String get() = L.t(R.string.sealed_edits_readable)

    /** L'erreur est-elle un refus du serveur lié au sceau ? */
    fun isRefusal(err: String?): Boolean = err != null && (err == READABLE || SEALED.containsMatchIn(err))

    /** L'erreur telle qu'on la montre : la phrase du refus, sinon le texte lisible. */
    fun readable(err: String?): String =
        if (isRefusal(err)) READABLE else ErrorText.shown(err).ifEmpty { ErrorText.failed(null) }
}
