/*
 * Supplies the wording of the seal's progress line. Fixed phrases are getters that read their
 * string resource on each access. The functions pick a resource by count, link or device and fill
 * in its argument.
 */
package systems.belvivio.app.ui

import android.os.Build
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.home.CardLine

/** Progress lines shown under the seal while a course is being worked on. */
object SealWords {
    /**
     * Reuses CardLine's transfer wording and appends an ellipsis so the line reads as still
     * running.
     */
    fun transfer(done: Int, total: Int) = CardLine.transfer(done, total) + "…"
    /**
     * Zero or a negative count falls back to the phrase for this phone alone. Exactly 1 has its
     * own string, and 2 or more pass the count into the format, so 3 fills it with 3.
     */
    fun sealedFor(people: Int): String =
        if (people <= 0) L.t(R.string.coffre_page_scelle_sur_ce_telephone)
        else if (people == 1) L.t(R.string.seal_scelle_pour_1_personne)
        else L.t(R.string.seal_scelle_pour_personnes, people)
    fun openedOn(device: String) = L.t(R.string.seal_ouvert_sur_votre, device)

    /** The transfer line's pace, worded for the link in use ("wifi", "ble" or any other). */
    fun transferPace(fast: Boolean, transport: String?): String = L.t(
        when {
            // Link names are matched exactly, so "WiFi" or null take the generic pair.
            transport == "wifi" -> if (fast) R.string.seal_transfer_fast_wifi else R.string.seal_transfer_slow_wifi
            transport == "ble" -> if (fast) R.string.seal_transfer_fast_ble else R.string.seal_transfer_slow_ble
            else -> if (fast) R.string.seal_transfer_fast else R.string.seal_transfer_slow
        }
    )

    /**
     * These are getters, not stored values, so each read fetches the string again through L.t.
     */
    val KEY_CHECK get() = L.t(R.string.seal_verification_cle)
    val CARD_CHECK get() = L.t(R.string.seal_verification_cours)
    val CARD_PREPARED get() = L.t(R.string.seal_lecture_carte_preparee)
    val TRANSCRIBING get() = L.t(R.string.seal_transcription_cours)
    val REFINING get() = L.t(R.string.seal_affinage_cours)
    val UPLOAD get() = L.t(R.string.seal_envoi_conclave)
    val DECIPHERING get() = L.t(R.string.seal_dechiffrage_cours)
    val KEY_VERIFIED get() = L.t(R.string.seal_cle_verifiee)

    /** This phone's model name, or a generic word for a phone when the build reports none. */
    fun device(): String = Build.MODEL?.trim()?.takeIf { it.isNotEmpty() } ?: L.t(R.string.seal_telephone)
}
