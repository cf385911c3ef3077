/*
 * Gives an assistant access to a file on the IO dispatcher, then reports the outcome on the
 * calling context.
 */
package systems.belvivio.app.notes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Donne l'accès au fichier à l'assistant choisi, hors du fil principal,
 * puis prévient du résultat et recharge la section.
 */
internal class CoffreFilesSectionGiveSheet(
    private val section: CoffreFilesSection,
    private val r: CoffreFiles.Row,
    private val kind: CoffreFiles.Kind,
    private val assistant: String,
    private val seconds: Int,
    private val name: String,
) {
    suspend fun giveAndReport() {
        // The grant request runs on the IO dispatcher. The messages and reload below run back on
        // the caller's context.
        val err = withContext(Dispatchers.IO) {
            CoffreFilesSectionGiveSheetErr(section, r, kind, assistant, seconds, name)
                .err()
        }
        // A null error shows the done message. Any other value is passed through
        // ServerApi.sentence into a toast.
        if (err == null) {
            NotesScreen.done(section.activity,
                L.t(R.string.coffre_files_section_acces_donne_lassistant))
        } else {
            NotesScreen.toast(section.activity,
                L.t(R.string.coffre_files_section_pas_donne,
                    ServerApi.sentence(err)))
        }
        // The section reloads after both success and failure.
        section.reload()
    }
}
