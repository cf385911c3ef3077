/*
 * Deletes a row's file on the IO dispatcher. Back on the caller's context, it shows a done message
 * on success, or a toast that includes the error text.
 */
package systems.belvivio.app.notes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

internal suspend fun CoffreFilesSection.finishDelete(r: CoffreFiles.Row) {
    val err = withContext(Dispatchers.IO) { deleteFile(r) }
    if (err == null) {
        NotesScreen.done(activity, L.t(R.string.coffre_files_section_fichier_supprime_coffre_fort_avance))
    } else {
        NotesScreen.toast(
            activity, L.t(R.string.coffre_files_section_pas_supprime, ServerApi.sentence(err)),
        )
    }
    // Runs on both outcomes, so the list is reloaded whether or not the delete succeeded.
    reload()
}
