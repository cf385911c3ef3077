/*
 * Gathers everything the bell shows in one pass and in strict order: first the key-release sync,
 * then the notice feed, then the auto-share offers.
 */
package systems.belvivio.app.notices

import android.content.Context
import systems.belvivio.app.AppSettings
import systems.belvivio.app.audio.KeyReleaseSync
import systems.belvivio.app.reglages.AutoShare
import systems.belvivio.app.reglages.ReglagesApi

/**
 * The bell's data: run the key-release sync first, then read the feed and the auto-share
 * offers in turn. The offers fail soft into null.
 */
internal suspend fun loadNotices(context: Context): Pair<Notices.Answer, ReglagesApi.Result<AutoShare.State>?> {
    // Failures of the sync are ignored; the feed below is read regardless.
    runCatching { KeyReleaseSync.run(context) }
    // Unlike the other two steps, this fetch is not wrapped, so its failure reaches the caller.
    val answer = Notices.fetch(context)
    val auto = runCatching { ReglagesApi(AppSettings(context)).autoShares() }.getOrNull()
    return answer to auto
}
