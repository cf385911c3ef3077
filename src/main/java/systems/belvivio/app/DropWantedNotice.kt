/*
 * Drops the wanted notice; any failure from Notices.drop is ignored.
 */
package systems.belvivio.app

import android.content.Context
import systems.belvivio.app.notices.Notices

suspend fun dropWantedNotice(context: Context, wanted: String) {
    runCatching { Notices.drop(context, wanted) }
}
