/*
 * Shared wording of the recording statistics: the weekday initials down the heatmap and the
 * durations shown with a recording.
 */
package systems.belvivio.app.recordings

import java.time.DayOfWeek
import java.time.format.TextStyle
import systems.belvivio.app.L
import systems.belvivio.app.ui.Durations

/** Labels of the statistics screen. */
object RecordingStats {

    /** One letter a weekday, Monday first, in the current language. */
    val WEEKDAY_INITIALS: List<String>
        get() = DayOfWeek.values().map { it.getDisplayName(TextStyle.NARROW, L.locale()) }

    /** A recording's length: seconds under a minute, then minutes and hours. */
    fun duration(seconds: Double): String = Durations.of(seconds)
}
