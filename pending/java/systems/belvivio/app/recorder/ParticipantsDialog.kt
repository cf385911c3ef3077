/*
 * Formats a recorder row's participants for display.
 */
package systems.belvivio.app.recorder

import android.content.Context
import systems.belvivio.app.R

/** The participants line for a recorder row: the names joined, marked as still to send while the save is pending. */
fun Context.participantsLine(summary: RecorderStore.Summary): String {
    // With no participants the line is empty.
    if (summary.participants.isEmpty()) return ""
    val line = getString(R.string.recorder_participants_with, summary.participants.joinToString(", "))
    // While a save is pending, the joined line is wrapped in the to-send string.
    return if (summary.participantsPending) getString(R.string.recorder_participants_to_send, line) else line
}
