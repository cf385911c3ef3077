/*
 * Creates a new CoffreFileFlow from app on each call and returns its templates() result.
 */
package systems.belvivio.app.notes

internal suspend fun CoffreFilesSection.loadTemplates(): CoffreFileFlow.Templates =
    CoffreFileFlow(app).templates()
