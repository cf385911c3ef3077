/*
 * Decides what follows a Wi-Fi round that stopped: another round, or back to Bluetooth. The card
 * refusing the handshake, a stop request, Bluetooth gone (needed to open the hotspot again), the
 * join (WifiJoin already ran its own rounds) and a third failed round all end the Wi-Fi leg.
 * Each step has the user note the card screen shows and the word the journal line uses.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R

object WifiLeg {
    /** Rounds tried before going back to Bluetooth. */
    const val MAX_ROUNDS = 3

    enum class Step(val word: String) {
        OPEN("open hotspot"),
        JOIN("join hotspot"),
        DIAL("card dial-in"),
        HANDSHAKE("handshake"),
        TRANSFER("transfer"),
    }

    enum class Next { RETRY, BLUETOOTH }

    val RETRYING get() = L.t(R.string.wifi_leg_nouvel_essai_wi_fi_carte)

    /** The note for a round that stopped at [step]; null at the join, whose note WifiJoin gives. */
    fun note(step: Step): String? = when (step) {
        Step.OPEN -> L.t(R.string.wifi_leg_carte_n_pas_ouvert_son)
        Step.JOIN -> null
        Step.DIAL -> L.t(R.string.wifi_leg_carte_n_pas_rejoint_telephone)
        Step.HANDSHAKE -> L.t(R.string.wifi_leg_carte_sans_reponse)
        Step.TRANSFER -> L.t(R.string.wifi_leg_transfert_avec_carte_interrompu)
    }

    fun next(step: Step, attempt: Int, refused: Boolean, stopRequested: Boolean, bluetoothUp: Boolean): Next = when {
        stopRequested || refused || !bluetoothUp -> Next.BLUETOOTH
        step == Step.OPEN || step == Step.JOIN -> Next.BLUETOOTH
        attempt >= MAX_ROUNDS -> Next.BLUETOOTH
        else -> Next.RETRY
    }

    /** One journal line for a stopped round. */
    fun diag(
        step: Step, attempt: Int, elapsedMs: Long, cause: String, networkLost: Boolean,
        vpnActive: Boolean, bluetooth: Boolean, next: Next,
    ): String = "Wi-Fi round $attempt stopped at ${step.word} after ${elapsedMs / 1000.0} s: $cause" +
        (if (networkLost) "; network lost" else "") +
        (if (vpnActive) "; a VPN is active" else "") +
        (if (bluetooth) "" else "; Bluetooth down") +
        when (next) {
            Next.RETRY -> "; trying Wi-Fi again"
            Next.BLUETOOTH -> "; back to Bluetooth"
        }
}
