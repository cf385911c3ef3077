/*
 * Builds a MembresApi from the section app's settings and requests the assistants. It returns only
 * the first element of that call's result.
 */
package systems.belvivio.app.notes

import systems.belvivio.app.AppSettings
import systems.belvivio.app.membres.Assistants
import systems.belvivio.app.membres.MembresApi

/** Charge les assistants et en garde le premier résultat. */
internal class CoffreFilesSectionGiveFound(private val section: CoffreFilesSection) {
    suspend fun found(): MembresApi.Result<Assistants.Screen> =
        MembresApi(AppSettings(section.app)).assistants().first
}
