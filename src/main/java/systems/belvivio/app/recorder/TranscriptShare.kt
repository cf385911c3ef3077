/*
 * The transcript's sharing: the access button on the screen's bar (AccessButton, rendered again
 * after each change) and the share sheet it opens, as "Share with" does: the people offered, the
 * last ones shared with first (RecentPeople), the version to share (SegmentedRow) with what that
 * version shows (MembresApi.apercu), then the grant at that version.
 */
package systems.belvivio.app.recorder

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.membres.AccessButton
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.membres.RecentPeople
import systems.belvivio.app.membres.SegmentedRow
import systems.belvivio.app.recordings.chip
import systems.belvivio.app.recordings.sheet
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.vault.ConfidentialMark
import systems.belvivio.app.vault.ShareConfirm

private const val ACCESS = "transcript:access"

/** The access button of the screen's bar; it shows the recording's sharing once read. */
internal fun TranscriptActivity.accessButton(): View = AccessButton.Control(this, ui) { shareSheet() }.also { control ->
    control.tag = ACCESS
    lifecycleScope.launch { control.render(AccessButton.look(withContext(Dispatchers.IO) { fetchSharing(this@accessButton) })) }
}

/** Opens the share sheet on the recording's sharing as it stands. */
internal fun TranscriptActivity.shareSheet() {
    lifecycleScope.launch {
        val sharing = withContext(Dispatchers.IO) { fetchSharing(this@shareSheet) }
        if (sharing == null || !sharing.canShare) return@launch Notice.failed(this@shareSheet, L.t(R.string.group_sheets_partage_indisponible))
        val api = MembresApi(settings)
        val recent = RecentPeople(this@shareSheet, settings.baseUrl)
        val picked = mutableSetOf<String>()
        var version = "complete"
        val versionBox = LinearLayout(this@shareSheet).apply { orientation = LinearLayout.VERTICAL }
        val shows = ui.body("", size = 13f, top = 8)
        lateinit var drawVersions: () -> Unit
        val preview = {
            shows.text = L.t(R.string.transcript_activity_chargement)
            val asked = version
            lifecycleScope.launch {
                val r = withContext(Dispatchers.IO) { runCatching { api.apercu(id, asked, null) }.getOrNull() }
                val doc = r?.value?.doc
                if (asked == version) shows.text = doc?.let { d -> (listOfNotNull(d.summary) + d.segments.take(2).map { s -> listOfNotNull(s.speaker, s.text).joinToString(": ") }).joinToString("\n") }
                    ?: r?.value?.reason ?: r?.error.orEmpty()
            }
        }
        drawVersions = {
            versionBox.removeAllViews()
            versionBox.addView(SegmentedRow(this@shareSheet, ui, sharing.versions.map { it.id to it.label }, version) { v ->
                version = v; drawVersions(); preview()
            })
        }
        lateinit var dialog: BottomSheetDialog
        dialog = sheet(this@shareSheet, ui, L.t(R.string.group_sheets_partager_avec), AccessButton.look(sharing).said) { box ->
            box.addView(ChipGroup(this@shareSheet).apply {
                RecentPeople.chips(sharing.suggestions, recent.ids(), picked).forEach { s ->
                    addView(chip(this@shareSheet, ui, "${s.name} · ${MembresApi.reasonLabel(s.reason)}", false) {
                        if (!picked.remove(s.id)) picked += s.id
                    })
                }
            })
            box.addView(versionBox)
            box.addView(shows)
            box.addView(ui.primary(L.t(R.string.main_activity_partager)) {
                val who = sharing.suggestions.filter { it.id in picked }
                if (who.isEmpty()) return@primary
                ShareConfirm.confirm(this@shareSheet, ShareConfirm.Action.Member(who.joinToString(", ") { it.name }, sharing.label(version))) {
                    dialog.dismiss()
                    val ids = who.map { it.id }
                    val grant = MembresApi.Grant(version)
                    lifecycleScope.launch {
                        val result = withContext(Dispatchers.IO) {
                            runCatching {
                                when (val wraps = TextKeys(applicationContext).wrapsFor(id, ids, false)) {
                                    is TextKeys.Wraps.Refused -> MembresApi.Result(error = wraps.why)
                                    is TextKeys.Wraps.Ready -> api.grant(id, toMembers = ids.associateWith { grant }, cles = wraps.cles)
                                    TextKeys.Wraps.NotSealed -> api.grant(id, toMembers = ids.associateWith { grant })
                                }
                            }.getOrElse { MembresApi.Result(error = it.message) }
                        }
                        if (ConfidentialMark.refusedShare(result.code, result.errorBody)) return@launch ConfidentialMark.refuseShare(this@shareSheet, ui, id, id) {}
                        val now = result.value ?: return@launch Notice.failed(this@shareSheet, result.error ?: L.t(R.string.bell_partage_refuse))
                        recent.add(ids)
                        window.decorView.findViewWithTag<AccessButton.Control>(ACCESS)?.render(AccessButton.look(now))
                        Notice.done(this@shareSheet, L.t(R.string.group_sheets_partage))
                    }
                }
            })
        }
        drawVersions(); preview()
        dialog.show()
    }
}
