/*
 * Imports the chosen older recordings on the IO dispatcher, then reports back through the
 * fragment: a notice when nothing was refused, otherwise a dialog of the refused items.
 */
package systems.belvivio.app.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.record.PhoneRecorderFiles
import systems.belvivio.app.record.PhoneRecorderImport
import systems.belvivio.app.record.PhoneRecorderText
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

/** Imports the chosen older recordings in the background, then confirms or lists the files that were not imported. */
internal class PickOlderAction(
    private val fragment: SettingsFragment,
    private val ui: Ui,
    private val app: Context,
    private val chosen: List<PhoneRecorderFiles.Entry>,
) {
    suspend fun run() {
        val refused = withContext(Dispatchers.IO) { PhoneRecorderImport.importOlder(app, chosen) }
        // The import can outlast the screen, and requireContext would throw once the fragment is
        // detached, so the result is then dropped.
        if (!fragment.isAdded) return
        if (refused.isEmpty()) {
            Notice.done(fragment.requireContext(), PhoneRecorderText.OLDER_ADDED)
        } else {
            // The refused items go in as a single pair whose first element is null.
            ui.dialog(
                L.t(R.string.main_activity_fichiers_non_importes),
                null,
                listOf(null to refused),
            ).setPositiveButton(android.R.string.ok, null).show()
        }
    }
}
