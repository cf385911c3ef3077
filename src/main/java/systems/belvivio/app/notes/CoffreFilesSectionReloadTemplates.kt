/*
 * Fetches the templates. Any throwable from the fetch yields null instead of propagating.
 */
package systems.belvivio.app.notes

private class CoffreFilesSectionReloadTemplates(private val section: CoffreFilesSection) {
    suspend fun load(): CoffreFileFlow.Templates? =
        runCatching { CoffreFileFlow(section.app).templates() }.getOrNull()
}
