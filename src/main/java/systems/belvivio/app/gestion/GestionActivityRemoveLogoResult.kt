/*
 * Asks GestionApi, built from the activity settings, to remove the logo.
 */
package systems.belvivio.app.gestion

suspend fun removeLogoResult(activity: GestionActivity): GestionApi.Result<Unit> =
    GestionApi(activity.settings).removeLogo()
