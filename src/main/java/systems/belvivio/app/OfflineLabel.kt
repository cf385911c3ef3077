/*
 * Builds the offline banner text saying when data was last synced. The closer the last sync is to
 * now in the given zone, the shorter the date form it picks. text chooses the form, and format
 * renders the longer patterns in the app's locale.
 */
package systems.belvivio.app

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

internal object OfflineLabel {
    /** Texte quand aucune synchro réussie n'a jamais été enregistrée. */
    val UNKNOWN get() = L.t(R.string.offline_label_hors_ligne_date_mise_jour)

    /**
     * Texte de la bannière hors-ligne, qui dit quand les données ont été mises à jour pour la
     * dernière fois. [lastOkAt] ≤ 0 donne [UNKNOWN].
     *
     * On agrandit autant que nécessaire : [Clock.time] suffit aujourd'hui, `jj/mm HH:mm` le reste
     * de l'année en cours, `jj/mm/yyyy HH:mm` au-delà.
     */
    fun text(
        lastOkAt: Long,
        now: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
    ): String {
        if (lastOkAt <= 0L) return UNKNOWN
        val sync = Calendar.getInstance(zone).apply { timeInMillis = lastOkAt }
        val today = Calendar.getInstance(zone).apply { timeInMillis = now }
        // Both calendars use the same zone, so the day test follows local midnight. With now on 10
        // March and a sync on 9 March at 23:50 local time, the days differ and the day-month
        // pattern is used. A sync in the previous year always takes the full-year pattern, even
        // minutes before midnight on 31 December. DAY_OF_YEAR is only compared once the years
        // match.
        val sameYear = sync[Calendar.YEAR] == today[Calendar.YEAR]
        return when {
            sameYear && sync[Calendar.DAY_OF_YEAR] == today[Calendar.DAY_OF_YEAR] ->
                L.t(R.string.offline_label_hors_ligne_mis_jour) + Clock.time(lastOkAt, zone)
            sameYear -> L.t(R.string.offline_label_hors_ligne_mis_jour_2) + format(lastOkAt, zone, L.t(R.string.offline_label_dd_mm_hh_mm))
            else -> L.t(R.string.offline_label_hors_ligne_mis_jour_2) + format(lastOkAt, zone, L.t(R.string.offline_label_dd_mm_yyyy_hh_mm))
        }
    }

    private fun format(
        millis: Long,
        zone: TimeZone,
        pattern: String,
    ): String {
        // A new formatter is built on each call, so no instance is shared between calls. Setting
        // its zone keeps the printed time consistent with the calendar comparison above.
        val fmt = SimpleDateFormat(pattern, L.locale())
        fmt.timeZone = zone
        return fmt.format(Date(millis))
    }
}
