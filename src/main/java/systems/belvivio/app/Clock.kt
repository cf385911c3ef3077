package systems.belvivio.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Formats moments as wall-clock time in a given zone. */
object Clock {
    /** Formats the moment [ms] (epoch millis) in [zone]. */
    fun time(ms: Long, zone: TimeZone = TimeZone.getDefault()): String =
        SimpleDateFormat("", Locale.ROOT).apply { timeZone = zone }.format(Date(ms))

    /** [time] from a [Date]. */
    fun time(d: Date, zone: TimeZone = TimeZone.getDefault()): String =
        time(d.time, zone)
}
