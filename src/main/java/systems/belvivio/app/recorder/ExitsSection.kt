/*
 * Builds the "what went out" section for a recording. It reads the access body on the IO
 * dispatcher, extracts exits with Rescope, then appends a heading and a card with one row per exit
 * to the given box. Tapping a row calls unfold for that exit.
 */
package systems.belvivio.app.recorder

import android.widget.LinearLayout
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.Rescope
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.ui.Ui

// « Ce qui est sorti » : le journal des re-scopages de la prise, en
// en-têtes seulement. Affiché seulement s'il y a quelque chose à dire.
internal suspend fun RecordingDetailActivity.exitsSection(box: LinearLayout) {
    // The request runs off the main thread; its error field is ignored and only the body is kept.
    val body = withContext(Dispatchers.IO) {
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        api.call("GET", "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}/access").body
    }
    // A null body and a body with no exits both lead to the early return, so nothing is added to
    // the box.
    val exits = body?.let { Rescope.exits(it) } ?: emptyList()
    if (exits.isEmpty()) return

    box.addView(ui.eyebrow(L.t(R.string.recording_detail_activit_ce_qui_est_sorti)).apply {
        setPadding(ui.dp(4), ui.dp(12), 0, ui.dp(4))
    })
    box.addView(ui.section(paddingDp = true) { wrap ->
        val fmt = SimpleDateFormat("d MMM, HH:mm", L.locale())
        // Dividers go only between rows, so one exit gives no divider.
        exits.forEachIndexed { i, e ->
            if (i > 0) wrap.addView(ui.divider())
            // An unparsable date becomes null, and listOfNotNull drops it along with a missing
            // pour, version or objet.
            val date = Recordings.parseDate(e.at)?.let { fmt.format(Date(it)) }
            wrap.addView(
                ui.row(
                    title = e.what,
                    subtitle = listOfNotNull(
                        date, e.pour?.let { L.t(R.string.recording_detail_activit_pour, it) },
                        e.version, e.objet,
                    ).joinToString(" · "),
                    trailing = ui.pill(e.pill, Ui.Tone.WARN),
                    // Tap = « déplier » cette sortie.
                    chevron = true,
                    onClick = { lifecycleScope.launch { ui.dialog(e.what, unfold(e)).setPositiveButton(android.R.string.ok, null).show() } },
                ),
            )
        }
        // The closing note is added once, after all rows.
        wrap.addView(
            ui.body(
                L.t(R.string.recording_detail_activit_journal_ne_garde_que_references),
                size = 12f,
            ).apply { setPadding(0, ui.dp(8), 0, 0) },
        )
    })
}
