/*
 * Fetches notices by delegating directly to Notices.fetch with the context.
 */
package systems.belvivio.app.notices

import android.content.Context

fun fetchNotices(ctx: Context): Notices.Answer = Notices.fetch(ctx)
