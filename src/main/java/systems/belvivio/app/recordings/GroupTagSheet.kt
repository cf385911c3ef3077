/*
 * Lets the user put one theme on a whole batch of recordings. show lists the visible themes as
 * chips and checks the ones every entry already carries. A tap closes the sheet and calls apply,
 * which plans the tag changes and sends them to the server on the IO dispatcher. It then shows a
 * toast whose report also counts the entries skipped before the sheet opened, and finally calls
 * onFinished.
 */
package systems.belvivio.app.recordings

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.reglages.PersonalThemes
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.reglages.ThemeOrder
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.vault.Vault

internal class GroupTagSheet(
    private val activity: AppCompatActivity,
    private val entries: List<Entry>,
    private val skipped: List<GroupActions.Failure>,
    private val onFinished: () -> Unit,
) {
    private val ui = Ui(activity)

    fun show() {
        // With no cached catalogue the theme list is empty, and the sheet shows only the no-theme
        // message.
        val catalogue = TagsStore.cached(activity)
        // Offer only the themes the user can see: none hidden by the vault and none whose
        // sensitive lock is closed.
        val themes = (catalogue?.tags ?: emptyList())
            .filter { !Vault.tagged(listOf(it.id)) && (it.sensitive?.opened ?: true) }
            .distinctBy { TagChoices.key(it.label) }
            .sortedWith(compareBy({ ThemeOrder.group(it) }, { TagChoices.key(it.label) }))

        // lateinit because each chip's click handler refers to the dialog before sheet returns it;
        // a click can only come after the assignment.
        lateinit var dialog: BottomSheetDialog
        dialog = sheet(activity, ui, L.t(R.string.main_activity_etiqueter), countLabel(entries.size)) { col ->
            if (themes.isEmpty()) {
                col.addView(
                    ui.body(L.t(R.string.group_sheets_aucun_theme_dans_votre_conclave), size = 13f)
                        .apply { setPadding(0, ui.dp(16), 0, 0) }
                )
                return@sheet
            }
            col.addView(ui.heading(L.t(R.string.main_activity_themes)))
            val group = ChipGroup(activity).apply { chipSpacingHorizontal = ui.dp(8) }
            themes.forEach { theme ->
                // A theme carried by only part of the batch shows how many already have it.
                val aliases = setOf(theme.id.lowercase(), theme.label.lowercase())
                val carrying = entries.count { GroupActions.has(it, aliases) }
                // For 5 entries of which 2 carry the theme, the chip reads "label · 2/5". With 0
                // or all 5 it shows the bare label, and it starts checked only when all 5 carry
                // it.
                val label = if (carrying == 0 || carrying == entries.size) theme.label
                    else "${theme.label} · $carrying/${entries.size}"
                group.addView(
                    chip(activity, ui, label, carrying == entries.size,
                        PersonalThemes.markOf(catalogue, theme.id)) {
                        apply(theme.id, aliases, dialog)
                    }
                )
            }
            col.addView(group)
            col.addView(
                ui.body(L.t(R.string.group_sheets_theme_pose_sur_tous_premier), size = 12f)
                    .apply { setPadding(0, ui.dp(12), 0, 0) }
            )
        }
        dialog.show()
    }

    private fun apply(tag: String, aliases: Set<String>, dialog: BottomSheetDialog) {
        // The sheet is closed before any work starts, so it is gone while the requests run.
        dialog.dismiss()
        val plan = GroupActions.tagChange(tag, aliases, entries)
        val appContext = activity.applicationContext
        val settings = systems.belvivio.app.AppSettings(appContext)
        // Starts from the earlier skips so that the report lists them next to any server failures.
        val failed = skipped.toMutableList()
        systems.belvivio.app.ui.Pending.scope.launch {
            withContext(Dispatchers.IO) {
                val api = systems.belvivio.app.ServerApi(settings.baseUrl, settings.deviceToken)
                // Entries with no serverId are passed over without a request.
                plan.forEach { (entry, tags) ->
                    val id = entry.serverId ?: return@forEach
                    // A failure is reported under the recording's title and the rest go on.
                    val problem = kotlin.runCatching { api.setTags(id, tags.first, tags.second) }
                        .getOrElse { systems.belvivio.app.ui.ErrorText.exception(it, L.t(R.string.group_sheets_etiqueter_ces_enregistrements)) }
                    if (problem != null) failed.add(GroupActions.Failure(entry.title, problem))
                }
            }
            // The report's total is the number of planned entries plus the earlier skips, and any
            // failure makes the toast an error.
            Notice.toast(
                appContext,
                GroupActions.Report(plan.size + skipped.size, failed).message(L.t(R.string.group_sheets_etiquete)),
                kind = if (failed.isEmpty()) Notice.Kind.DONE else Notice.Kind.ERROR,
            )
            // Called after the toast, once every request has finished.
            onFinished()
        }
    }
}
