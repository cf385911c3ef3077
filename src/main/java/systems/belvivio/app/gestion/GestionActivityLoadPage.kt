/*
 * Loads the management page for the activity's day count through GestionApi.
 */
package systems.belvivio.app.gestion

suspend fun loadPage(activity: GestionActivity): GestionApi.Result<GestionApi.Page> =
    GestionApi(activity.settings).load(activity.days)
