/*
 * Turns an AskAvailability.Why into Unavailable device copy, attaching a fix chosen by the Why's
 * fix kind; a separate fixed message covers a missing index.
 */
package systems.belvivio.app.ask

import android.content.Context
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Unavailable

/** Maps a device [AskAvailability.Why] to [Unavailable] copy. */
object AskUnavailable {
    fun of(context: Context, why: AskAvailability.Why, download: () -> Unit = {}): Unavailable {
        val fixLabel = why.fixLabel
        // No label means no fix; DOWNLOAD runs the caller's lambda (a no-op by default), OPEN_PLAY
        // calls AskModel.openPlay, and any other kind gets a Fix with the label alone.
        val fix = when {
            fixLabel == null -> null
            why.fix == AskAvailability.FixKind.DOWNLOAD -> Unavailable.Fix(fixLabel) { download() }
            why.fix == AskAvailability.FixKind.OPEN_PLAY ->
                Unavailable.Fix(fixLabel) { AskModel.openPlay(context) }
            else -> Unavailable.Fix(fixLabel)
        }
        return Unavailable.device(why.reason, fix)
    }

    /** Unavailable copy for a missing Ask index. */
    fun index(): Unavailable = Unavailable.device(L.t(R.string.ask_unavailable_index))
}
