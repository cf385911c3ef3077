/*
 * Prepares a picked image through ConclaveLogo, returning its bytes and a string.
 */
package systems.belvivio.app.gestion

import android.net.Uri
import systems.belvivio.app.ui.ConclaveLogo

suspend fun prepareLogo(activity: GestionActivity, uri: Uri): Pair<ByteArray, String>? =
    ConclaveLogo.prepare(activity.applicationContext, uri)
