/*
 * Turns a detected language and its confidence level into a signed weight, positive for French and
 * negative for English, and adds the text-based margin.
 */
package systems.belvivio.app.record

/**
 * Le score de langue d'un passage : +français/-anglais, somme de la
 * détection et de la lecture du texte.
 */
object LanguageScore {

    /** Niveaux de confiance de la détection. */
    const val UNKNOWN = 0
    const val NOT_CONFIDENT = 1
    const val CONFIDENT = 2
    const val HIGHLY_CONFIDENT = 3

    /** Poids de la détection selon son niveau de confiance. */
    fun detection(language: LiveLanguage?, level: Int): Double {
        val force = when (level) {
            NOT_CONFIDENT -> 0.15
            CONFIDENT -> 0.6
            HIGHLY_CONFIDENT -> 1.0
            // UNKNOWN et tout autre niveau.
            else -> 0.3
        }
        // A null or other language contributes 0.0, leaving only the text to decide; for example,
        // ENGLISH at CONFIDENT gives -0.6.
        return when (language) {
            LiveLanguage.FRENCH -> force
            LiveLanguage.ENGLISH -> -force
            else -> 0.0
        }
    }

    /** La détection plus [TextLanguage.margin] du texte. */
    fun margin(text: String, detected: LiveLanguage?, level: Int): Double =
        detection(detected, level) + TextLanguage.margin(text)
}
