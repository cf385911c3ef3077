/*
 * Passes every stored argument unchanged to a new CoffreFileFlow for the section's app. A null
 * result means access was given.
 */
package systems.belvivio.app.notes

/** Donne l'accès au fichier à l'assistant choisi ; renvoie l'erreur, ou null. */
internal class CoffreFilesSectionGiveSheetErr(
    private val section: CoffreFilesSection,
    private val r: CoffreFiles.Row,
    private val kind: CoffreFiles.Kind,
    private val assistant: String,
    private val seconds: Int,
    private val name: String,
) {
    suspend fun err(): String? =
        CoffreFileFlow(section.app).give(r, kind, assistant, seconds, name)
}
