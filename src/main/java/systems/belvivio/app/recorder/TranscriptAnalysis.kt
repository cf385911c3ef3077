/*
 * Supplies the localized waiting text for a transcript analysis and checks that an artifact mode
 * is one of four accepted strings.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Politique pure de l'analyse d'une transcription : texte d'attente et modes
 * d'artefact admis.
 */
object TranscriptAnalysis {
    val WAITING: String
        get() = L.t(R.string.transcript_analysis_resume_to_dos_analyse_disponibles)

    /**
     * Null, or any other string, gives false.
     */
    fun allowed(mode: String?): Boolean = mode == "deep" || mode == "retouched" || mode == "context" || mode == "corrected"
}
