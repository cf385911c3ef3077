/*
 * The statistics of the recordings the home lists (its list cache): how many and how long, mine
 * beside those shared with me (StatsViews.Stacked), the share already transcribed (StatsViews.Meter),
 * and when they were recorded by hour and day (StatsViews.Heatmap); a touched cell says its day,
 * hour and length. Opened from the account tab.
 */
package systems.belvivio.app.recordings

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import java.time.OffsetDateTime
import java.time.ZoneId
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.reglages.ReglagesScreen

class StatsActivity : ReglagesScreen() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        header(L.t(R.string.main_activity_compte), "", getString(R.string.conclave_activity_statistiques))
        val rows = MainActivity.cachedRecordings(this)
        val seconds = rows.sumOf { it.durationSeconds ?: 0.0 }
        intro(getString(R.string.stats_total, rows.size, RecordingStats.duration(seconds)))
        val bar = { h: Int -> LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(h)).apply { topMargin = ui.dp(8) } }
        section(getString(R.string.stats_mine_shared))
        content.addView(StatsViews.Stacked(ui, listOf(rows.count { it.mine } to ui.color(R.color.brand_primary), rows.count { !it.mine } to ui.color(R.color.shared_with_me))), bar(12))
        section(getString(R.string.stats_transcribed))
        content.addView(StatsViews.Meter(ui, if (rows.isEmpty()) 0f else rows.count { it.status == "done" }.toFloat() / rows.size, ui.color(R.color.status_ok)), bar(6))
        // Seconds recorded by weekday (Monday first) and hour, in this phone's time zone.
        val heat = DoubleArray(7 * 24)
        for (r in rows) {
            val at = runCatching { OffsetDateTime.parse(r.date).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull() ?: continue
            heat[(at.dayOfWeek.value - 1) * 24 + at.hour] += r.durationSeconds ?: 0.0
        }
        section(L.t(R.string.stats_views_moments_ou_vous_enregistrez_par))
        val picked = ui.body("", size = 14f)
        content.addView(StatsViews.Heatmap(ui, heat) { day, hour, s ->
            picked.text = "${RecordingStats.WEEKDAY_INITIALS[day]} $hour\u00a0h · ${RecordingStats.duration(s)}"
        })
        content.addView(picked)
    }
}
