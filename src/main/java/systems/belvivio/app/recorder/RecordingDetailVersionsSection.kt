/*
 * Builds the Versions section of a recording's detail screen. It reads the versions body for the
 * session off the main thread, parses it with VersionStatus.parse, then appends a heading and one
 * section holding a row per version, with dividers between rows. Each row ends in a pill whose
 * tone follows the version's state.
 */
package systems.belvivio.app.recorder

import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui

/**
 * Section « Versions » : une ligne par version du transcrit, avec une pastille qui dit son état.
 */
internal suspend fun RecordingDetailActivity.fillVersionsSection(box: LinearLayout) {
    // Lecture hors du fil principal.
    val body = withContext(Dispatchers.IO) { versionsBody(this@fillVersionsSection.session) }

    // A null body yields an empty list without calling parse.
    val versions = body?.let(VersionStatus::parse).orEmpty()
    // With no versions, nothing is added to the box, not even the heading.
    if (versions.isEmpty()) return

    box.addView(ui.eyebrow(L.t(R.string.recording_detail_activit_versions)).apply {
        setPadding(ui.dp(4), ui.dp(4), 0, ui.dp(4))
    })
    box.addView(ui.section { s ->
        versions.forEachIndexed { i, v ->
            if (i > 0) s.addView(ui.divider())
            // A blank or null detail is passed as null.
            s.addView(ui.row(
                label = v.label,
                detail = v.detail?.takeIf { d -> d.isNotBlank() },
                end = ui.pill(
                    v.pill,
                    when (v.state) {
                        // Each state maps to its own tone, and only RUNNING also sets the pill's
                        // running flag.
                        VersionStatus.State.DONE -> Ui.Tone.OK
                        VersionStatus.State.RUNNING -> Ui.Tone.ACCENT
                        VersionStatus.State.ASKED -> Ui.Tone.WARN
                        VersionStatus.State.FAILED -> Ui.Tone.ERROR
                        VersionStatus.State.NOT_ASKED -> Ui.Tone.MUTED
                    },
                    running = v.state == VersionStatus.State.RUNNING,
                ),
            ))
        }
    })
}
