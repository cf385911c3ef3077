package systems.belvivio.app.recorder

import android.content.Context
import systems.belvivio.app.recordings.SealedFollow

/** [SealedFollow.rebase] for the recording; any failure, a missing context
 *  included, counts as false. */
internal suspend fun TranscriptActivity.rebaseSafely(app: Context?, rid: String, mode: String) =
    try { SealedFollow.rebase(app!!, rid, mode) } catch (_: Throwable) { false }
