/*
 * Sends one notice change through Notices.send and returns its answer unchanged.
 */
package systems.belvivio.app.notices

import android.content.Context

fun sendNotice(context: Context, change: Notices.Change): Notices.Answer =
    Notices.send(context, change)
