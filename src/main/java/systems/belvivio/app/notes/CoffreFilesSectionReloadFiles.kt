/*
 * Lists the files through a new CoffreFileFlow for the section's app.
 */
package systems.belvivio.app.notes

private class CoffreFilesSectionReloadFiles(private val section: CoffreFilesSection) {
    suspend fun load(): CoffreFileFlow.Files = CoffreFileFlow(section.app).list()
}
