/*
 * Sends the logo bytes and their type through GestionApi, built from the activity settings.
 */
package systems.belvivio.app.gestion

suspend fun uploadResult(activity: GestionActivity, bytes: ByteArray, type: String): GestionApi.Result<String> =
    GestionApi(activity.settings).setLogo(bytes, type)
