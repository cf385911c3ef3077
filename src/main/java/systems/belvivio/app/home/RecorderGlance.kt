/*
 * Builds the short status line on the recorder card from raw facts: battery, time of last sync and
 * the number of vaults waiting. parts turns Facts into optional display strings plus a low-battery
 * flag, and line joins the non-null ones after the card label with " · ". The time text is built
 * by comparing local calendar-day indexes in the given zone. The result depends only on the
 * arguments, with now and zone passed in.
 */
package systems.belvivio.app.home

import java.util.Calendar
import java.util.TimeZone
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Le résumé « un coup d'œil » de la carte enregistreur :
 * batterie · synchronisation · coffres à ouvrir. Pur.
 */
object RecorderGlance {

    /** Au-delà de 24 h, le niveau de batterie relevé n'est plus affiché. */
    const val BATTERY_MAX_AGE_MS = 24 * 60 * 60 * 1000L

    data class Facts(
        /** Niveau de batterie en pourcent ; hors de [0 .. 100], inconnu. */
        val level: Int,
        val charging: Boolean,
        val batteryAt: Long,
        val lastSyncAt: Long,
        val waiting: Int,
    )

    data class Parts(
        val battery: String?,
        val sync: String,
        val waiting: String?,
        /** Batterie connue, faible et pas en charge. */
        val low: Boolean,
    )

    fun parts(f: Facts, now: Long, zone: TimeZone = TimeZone.getDefault()): Parts {
        /**
         * A reading taken 25 h before now, a zero timestamp or a level of -1 hides the battery
         * part.
         */
        val batteryKnown = f.level in 0..100 && f.batteryAt > 0 && now - f.batteryAt <= BATTERY_MAX_AGE_MS
        val battery = if (batteryKnown) {
            "${L.percent(f.level)}${if (f.charging) " ${L.t(R.string.recorder_charging)}" else ""}"
        } else null

        /**
         * Zero or a negative value means the recorder has never synced.
         */
        val sync = if (f.lastSyncAt <= 0) {
            L.t(R.string.recorder_glance_jamais_synchronisee)
        } else {
            // The relative time is appended straight after the prefix, with no separator added
            // here.
            L.t(R.string.recorder_glance_synchronisee) + `when`(f.lastSyncAt, now, zone)
        }

        /**
         * A waiting count of zero or less yields null, so that part is omitted; low needs a known
         * battery below 20 percent that is not charging.
         */
        return Parts(
            battery = battery,
            sync = sync,
            waiting = f.waiting.takeIf { it > 0 }?.let { L.t(R.string.main_activity_recuperer, it) },
            low = batteryKnown && !f.charging && f.level < 20,
        )
    }

    /** Le résumé tel qu'il s'affiche. */
    fun line(f: Facts, now: Long, zone: TimeZone = TimeZone.getDefault()): String {
        val p = parts(f, now, zone)
        // Null parts are dropped, so an unknown battery with nothing waiting gives just the label
        // and the sync text.
        return listOf(L.t(R.string.admin_activity_carte), p.battery, p.sync, p.waiting)
            .filterNotNull()
            .joinToString(" · ")
    }

    /** Le moment de [at] : l'heure le jour même, puis « hier » ou la date. */
    fun `when`(at: Long, now: Long, zone: TimeZone): String {
        val cal = Calendar.getInstance(zone).apply { timeInMillis = at }
        // The difference counts local calendar days, not 24 h spans: 23:50 yesterday seen at 00:10
        // today gives 1, so "hier".
        val days = dayIndex(now, zone) - dayIndex(at, zone)
        val hhmm = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        // A gap of two or more days, or a future timestamp (negative gap), shows day and month;
        // Calendar.MONTH is zero-based, hence the +1.
        return when (days) {
            0L -> "à $hhmm"
            1L -> L.t(R.string.recorder_glance_hier, hhmm)
            else -> String.format(L.t(R.string.recorder_glance_02d_02d), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1)
        }
    }

    /**
     * Shifts the UTC instant by the zone offset at that moment, DST included, then floor-divides
     * by milliseconds per day; floorDiv keeps instants before the epoch on the right day.
     */
    private fun dayIndex(t: Long, zone: TimeZone): Long =
        Math.floorDiv(t + zone.getOffset(t), 86_400_000L)
}
