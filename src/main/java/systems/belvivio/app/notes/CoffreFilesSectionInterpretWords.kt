/*
 * Passes words, null and columns to interpret on a new CoffreFileFlow.
 */
package systems.belvivio.app.notes

internal suspend fun CoffreFilesSection.interpretWords(
    words: String, columns: List<String>,
): Pair<CoffreTemplates.Reading?, String?> = CoffreFileFlow(app).interpret(words, null, columns)
