package systems.belvivio.app.document

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Nommage du fichier PDF d'un document à partir de son titre et de son type.
 */
object DocumentNames {
    private const val MAX = 150

    /** Le type tient au format : transcription ou compte rendu. */
    fun kindOf(format: String?): String =
        if (format == RecapDocument.Format.TRANSCRIPTION.id) L.t(R.string.key_release_transcription)
        else L.t(R.string.document_activity_compte_rendu)

    /**
     * Nom du fichier : le type, puis le titre nettoyé et tronqué à [MAX] caractères.
     */
    fun fileName(title: String, kind: String = L.t(R.string.document_activity_compte_rendu)): String {
        val clean = title.replace(Regex(""), " ").replace(Regex(""), " ").trim().trim(*charArrayOf())

        // Coupe au dernier espace, tant qu'il reste au moins la moitié de la longueur permise.
        val body = if (clean.length <= MAX) clean else {
            val cut = clean.take(MAX)
            cut.substringBeforeLast(' ', cut).takeIf { it.length >= MAX / 2 } ?: cut
        }
        val name = if (clean.isEmpty()) kind else "$kind - ${body.trim().trimEnd(*charArrayOf())}"
        return "$name.pdf"
    }
}
