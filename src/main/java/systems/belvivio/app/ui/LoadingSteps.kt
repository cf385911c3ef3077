/*
 * Supplies the ordered localized labels shown while loading: four fixed connection phases,
 * optionally followed by one screen-specific final step.
 */
package systems.belvivio.app.ui

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * The localized steps shown while loading: the fixed CONNECTION phases, optionally
 * followed by a screen-specific final step.
 */
internal object LoadingSteps {
    /**
     * Resolved on every read, so the steps follow the current language.
     */
    val CONNECTION get() = listOf(
        L.t(R.string.motion_connexion_reseau_prive_votre_conclave),
        L.t(R.string.motion_verification_certificat_conclave),
        L.t(R.string.motion_session_chiffree_bout_bout),
        L.t(R.string.motion_verification_vos_droits_sur_conclave),
    )

    /** The full chain for a screen that also waits on [step], with trailing ellipsis,
     * dots and spaces trimmed. */
    fun of(step: String): List<String> = step.trimEnd('…', '.', ' ').let { if (it.isEmpty()) CONNECTION else CONNECTION + it }
}
