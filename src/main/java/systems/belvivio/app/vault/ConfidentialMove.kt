/*
 * Provides the texts and countdown arithmetic for a delayed move into or out of the vault. title
 * picks the heading by direction, detail builds the countdown sentence, and secondsLeft turns a
 * deadline into whole seconds to show. secondsLeft rounds up and clamps, so 4,001 ms left gives 5,
 * 1 ms gives 1, and a deadline already passed also shows 1.
 */
package systems.belvivio.app.vault

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Déplacer un enregistrement vers ou hors du coffre-fort se fait après un délai d'annulation, jamais au premier
 * geste.
 */
object ConfidentialMove {

    /** Délai d'annulation. */
    const val HOLD_MS = 5_000L

    /** Où l'enregistrement part, et d'où il revient. */
    fun title(on: Boolean): String =
        if (on) STOWED else TAKEN_OUT

    val STOWED: String
        get() = L.t(R.string.confidential_move_range_dans_votre_coffre_fort)

    val TAKEN_OUT: String
        get() = L.t(R.string.confidential_move_sorti_votre_coffre_fort)

    val CANCEL: String
        get() = L.t(R.string.main_activity_annuler)

    /** Texte du décompte : la phrase, puis les secondes restantes. */
    fun detail(on: Boolean, seconds: Int): String = buildString {
        append(if (on) L.t(R.string.confidential_move_depart_liste_dans) else L.t(R.string.confidential_move_retour_dans_vos_enregistrements_dans))
        append(seconds)
        // The narrow no-break space keeps the number and the unit together.
        append("\u202Fs")
    }

    /** Secondes restantes, arrondies au supérieur et bornées entre 1 et 5. */
    fun secondsLeft(until: Long, now: Long): Int =
        ((until - now + 999L) / 1000L).toInt().coerceIn(1, 5)
}
