/*
 * Forwards a failed version-open message unchanged to the section's fail method.
 */
package systems.belvivio.app.notes

/** Renvoie l'échec d'ouverture d'une version à la section. */
private class CoffreFilesSectionOpenVersionFail(private val section: CoffreFilesSection) : (String) -> Unit {
    override fun invoke(message: String) = section.fail(message)
}
