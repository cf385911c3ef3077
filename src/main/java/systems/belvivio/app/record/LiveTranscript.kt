/*
 * Maps a phone's SDK level and on-device dictation availability to a support state, and supplies
 * the localized strings the record screen shows for the live engine. support() decides the state,
 * unavailable() gives the reason with an optional fix, and detail() turns a state into a status
 * line. Every label is a getter over L.t, so it is looked up again on each read rather than
 * captured once.
 */
package systems.belvivio.app.record

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Unavailable

/**
 * The live (on-device) transcriber, as an object the screen can reason about without touching
 * the Android speech stack.
 */
object LiveTranscript {
    /** Whether the live engine is built; when it is not, [support] reports [Support.COMING]. */
    const val READY: Boolean = true

    /** The picker/status label of the live engine. */
    val NAME: String get() = L.t(R.string.record_session_temps_reel)

    /** The live engine's standing, as a pure function of conditions. */
    enum class Support {
        /** Not built yet (see [READY]) — say so rather than disable the option in silence. */
        COMING,

        /** Built, but this phone cannot run it (pre-API-33, or no on-device dictation model). */
        UNAVAILABLE,

        AVAILABLE,
    }

    /** The standing on a phone at [sdk], with or without on-device dictation. */
    fun support(sdk: Int, onDevice: Boolean, ready: Boolean = READY): Support = when {
        // Checked first, so an unbuilt engine reports COMING even on a capable phone, for example
        // sdk 34 with dictation and ready false.
        !ready -> Support.COMING
        // Both conditions must hold: sdk 33 without on-device dictation, or sdk 32 with it, both
        // fall through to UNAVAILABLE.
        sdk >= 33 && onDevice -> Support.AVAILABLE
        else -> Support.UNAVAILABLE
    }

    /** The generic label for a phone that cannot run the live engine. */
    val UNAVAILABLE: String get() = L.t(R.string.record_session_indisponible_sur_ce_telephone)

    /** Why this phone cannot run the live engine, or `null` on a supported phone. */
    fun unavailable(sdk: Int, onDevice: Boolean): Unavailable? = when {
        // The API check comes first, so a pre-33 phone gets the Android 13 reason even when it
        // also lacks dictation.
        sdk < 33 -> Unavailable.device(L.t(R.string.live_unavailable_android13))
        // Only this branch carries a Fix; it is reachable only on sdk 33 or later.
        !onDevice ->
            Unavailable.device(
                L.t(R.string.live_unavailable_no_dictation),
                Unavailable.Fix(L.t(R.string.live_unavailable_no_dictation_fix)),
            )

        else -> null
    }

    /** Pure string selection, structural params only. */
    fun detail(support: Support, recording: Boolean = false): String = when (support) {
        // Gives the generic label, not the specific reason that unavailable() builds.
        Support.UNAVAILABLE -> UNAVAILABLE
        Support.COMING -> L.t(R.string.record_session_texte_mesure_sur_telephone)
        Support.AVAILABLE -> L.t(
            if (recording) {
                R.string.record_session_texte_premiere_parole
            } else {
                R.string.record_session_texte_mesure_francais_ou_anglais
            },
        )
    }

    /** The alerts title, carrying the count when there is one. */
    fun alertsTitle(count: Int): String =
        if (count > 0) {
            // The count is passed as the format argument of the plural-style title.
            L.t(R.string.record_activity_alertes_n, count)
        } else {
            L.t(R.string.record_activity_alertes)
        }

    val ALERTS_DETAIL: String get() = L.t(R.string.record_session_notification_ligne_marquee_quand_ces)

    val ALERTS_HINT: String get() = L.t(R.string.record_session_prenom_mot_expression)

    val EXACT_ONLY: String get() = L.t(R.string.record_session_exact_seulement)
}
