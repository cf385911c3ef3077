/*
 * Saves a version of the row through CoffreFileFlow. It passes the listing's keys, or null when
 * the files have no listing.
 */
package systems.belvivio.app.notes

/** Enregistre une version du fichier ; renvoie l'erreur, ou null. */
private class CoffreFilesSectionSaveErr(
    private val section: CoffreFilesSection,
    private val r: CoffreFiles.Row,
    private val made: CoffreFiles.Made,
    private val verified: Boolean,
    private val files: CoffreFileFlow.Files,
) {
    /**
     * Returns null, or the error text from saveVersion.
     */
    suspend fun err(): String? =
        CoffreFileFlow(section.app).saveVersion(r, made, verified, files.listing?.keys)
}
