/*
 * Creates a new CoffreFileFlow from app on each call and returns its list() result.
 */
package systems.belvivio.app.notes

internal suspend fun CoffreFilesSection.loadFiles(): CoffreFileFlow.Files =
    CoffreFileFlow(app).list()
