/*
 * Saves the title and instruction, together with the reading's rules and kind, as a template. It
 * returns that template paired with saveTemplate's optional string.
 */
package systems.belvivio.app.notes

/** Enregistre la lecture obtenue comme modèle réutilisable. */
private class CoffreFilesSectionSaveTemplate(
    private val section: CoffreFilesSection,
    private val title: String,
    private val instruction: String,
    private val got: CoffreTemplates.Reading,
) {
    suspend fun save(): Pair<CoffreTemplates.Template, String?> =
        CoffreFileFlow(section.app).saveTemplate(title, instruction, got.rules, got.kind)
}
