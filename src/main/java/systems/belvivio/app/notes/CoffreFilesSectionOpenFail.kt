/*
 * Adapts the section's fail into a (String) -> Unit callback that forwards each message.
 */
package systems.belvivio.app.notes

/** Renvoie l'échec d'ouverture d'un fichier à la section. */
private class CoffreFilesSectionOpenFail(private val section: CoffreFilesSection) : (String) -> Unit {
    override fun invoke(message: String) = section.fail(message)
}
