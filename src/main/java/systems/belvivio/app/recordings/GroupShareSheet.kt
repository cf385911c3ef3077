/*
 * Shares a batch of recordings with one member or the whole conclave from a bottom sheet. show()
 * opens the sheet, loads the member list off the main thread and turns each eligible member into a
 * chip. Picking a chip goes through go(), which asks for confirmation, closes the sheet and grants
 * every entry in the background. Failures from that loop are merged with the skipped list passed
 * in, and one summary toast follows before onFinished runs.
 */
package systems.belvivio.app.recordings

import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L.t
import systems.belvivio.app.R
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.loading
import systems.belvivio.app.vault.ConfidentialMark
import systems.belvivio.app.vault.ShareConfirm

/**
 * One sheet that shares several recordings at once, either with a single
 * member or with the whole conclave. After confirmation each recording is
 * granted the complete version on Membres, using the key wraps from
 * TextKeys when the recording is sealed.
 */
class GroupShareSheet(
    private val activity: AppCompatActivity,
    private val entries: List<Entry>,
    private val skipped: List<GroupActions.Failure>,
    private val onFinished: () -> Unit,
) {
    private val ui = Ui(activity)
    /**
     * Built from the activity, so it is used only while the sheet is showing; go() builds its own
     * client from the application context.
     */
    private val api = MembresApi(AppSettings(activity))

    fun show() {
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The subtitle joins the entry count with the complete-version label, so the count covers
        // only the entries passed in, not the skipped ones.
        val sheet = sheet(
            activity,
            ui,
            t(R.string.main_activity_partager),
            countLabel(entries.size) + t(R.string.group_sheets_version_complete),
        ) { it.addView(box) }
        box.addView(loading(ui, message = t(R.string.base_members_activity_recuperation_membres)))
        sheet.show()
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { api.members() }
            // If the user dismissed the sheet while members were loading, the result is dropped
            // and nothing is added to a closed dialog.
            if (!sheet.isShowing) return@launch
            box.removeAllViews()
            val members = result.value
            // A missing member list shows the returned error, or a generic message when there is
            // none, and no chips are offered.
            if (members == null) {
                box.addView(ui.body(result.error
                    ?: t(R.string.group_sheets_partage_indisponible), size = 13f
                ).apply { setPadding(0, ui.dp(16), 0, 0) })
                return@launch
            }
            // Inactive members and the current user are left out, so a conclave holding only the
            // user shows the empty message below.
            val targets = members.members.filter { it.active && it.id != members.me }
            if (targets.isEmpty()) {
                box.addView(ui.body(t(R.string.base_sheets_aucun_autre_membre_dans_conclave), size = 13f).apply {
                    setPadding(0, ui.dp(16), 0, 0)
                })
                return@launch
            }
            box.addView(ui.heading(t(R.string.group_sheets_partager_avec)))
            val chips = ChipGroup(activity).apply { chipSpacingHorizontal = ui.dp(8) }
            targets.forEach { target ->
                chips.addView(chip(activity, ui, target.name, false) {
                    go(sheet, target.name, listOf(target.id), false)
                })
            }
            chips.addView(chip(activity, ui, t(R.string.share_sheet_tout_conclave_2), false) {
                val label = t(R.string.share_sheet_tout_conclave)
                // The conclave chip still passes every target id, because key wrapping needs the
                // member list even when the grant is conclave-wide.
                val shared = targets.map { it.id }
                go(sheet, label, shared, everyone = true)
            })
            box.addView(chips)
            box.addView(ui.body(t(R.string.group_sheets_chaque_partage_figure_dans_journal), size = 12f).apply {
                setPadding(0, ui.dp(12), 0, 0)
            })
        }
    }

    private fun go(sheet: BottomSheetDialog, who: String, ids: List<String>, everyone: Boolean) {
        val action = if (everyone) {
            ShareConfirm.Action.Conclave(MembresApi.versionLabel("complete"))
        } else ShareConfirm.Action.Member(who, MembresApi.versionLabel("complete"))
        ShareConfirm.confirm(activity, action) {
            sheet.dismiss()
            val app = activity.applicationContext
            val settings = AppSettings(app)
            // Starts as a copy of the skipped failures, so the final report counts both groups
            // without changing the caller's list.
            val failures = ArrayList<GroupActions.Failure>(skipped)
            val confidential = ArrayList<Entry>()
            Notice.toast(app, t(R.string.group_sheets_partage_cours))
            Pending.scope.launch {
                withContext(Dispatchers.IO) {
                    val members = MembresApi(settings)
                    val grant = MembresApi.Grant("complete")
                    // Failures are collected so the final report counts them
                    // together with the entries skipped before sharing.
                    for (entry in entries) {
                        // An entry with no server id is passed over without a failure, yet it
                        // still counts in the report total.
                        val serverId = entry.serverId ?: continue
                        // Any exception from key wrapping or the grant call becomes a failed
                        // Result, so one bad recording never stops the loop.
                        val result = runCatching {
                            when (val wraps = TextKeys(app).wrapsFor(serverId, ids, everyone)) {
                                is TextKeys.Wraps.Refused -> MembresApi.Result(error = wraps.why)
                                is TextKeys.Wraps.Ready -> members.grant(serverId,
                                    if (everyone) grant else null,
                                    if (everyone) emptyMap() else ids.associateWith { grant }, wraps.cles)
                                TextKeys.Wraps.NotSealed -> members.grant(serverId,
                                    if (everyone) grant else null,
                                    if (everyone) emptyMap() else ids.associateWith { grant })
                            }
                        }.fold(onSuccess = { it }, onFailure = {
                            MembresApi.Result(
                                error = ErrorText.exception(it,
                                    t(R.string.group_sheets_partager_ces_enregistrements))
                            )
                        })
                        // A null value marks the failure, with a generic refusal text when the
                        // result carries no error.
                        if (result.value == null) failures += GroupActions.Failure(
                            entry.title,
                            // A confidential recording is refused as such, its mark to take off offered below.
                            if (ConfidentialMark.refusedShare(result.code, result.errorBody)) ConfidentialMark.SHARE_REFUSED.also { confidential += entry }
                            else result.error ?: t(R.string.bell_partage_refuse)
                        )
                    }
                }
                confidential.firstOrNull()?.let { e -> ConfidentialMark.refuseShare(activity, ui, e.key, e.serverId) {} }
                // The total is entries plus skipped, so 5 entries, 2 skipped and 1 failed grant
                // report 3 failures out of 7.
                Notice.toast(app,
                    GroupActions.Report(entries.size + skipped.size, failures).message(t(R.string.group_sheets_partage)),
                    kind = if (failures.isEmpty()) Notice.Kind.DONE else Notice.Kind.ERROR)
                // Runs only after every entry has been tried and the summary toast has been shown.
                onFinished()
            }
        }
    }
}
