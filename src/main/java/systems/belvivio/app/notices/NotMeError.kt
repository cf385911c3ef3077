package systems.belvivio.app.notices

import android.content.Context

/** Reports the event as not the user's own; returns the error, if any. */
internal suspend fun notMeError(context: Context, event: String): String? = Notices.notMe(context, event)
