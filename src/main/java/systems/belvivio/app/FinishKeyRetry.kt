/*
 * Ends a key upload retry by clearing the activity's flag and then closing the busy notice.
 */
package systems.belvivio.app

import systems.belvivio.app.ui.KeyUploads
import systems.belvivio.app.ui.Notice

/**
 * Closes the indicator of the key uploads, whether they succeeded or not.
 */
internal fun finishKeyRetry(activity: MainActivity, cause: KeyUploads.Cause?, busy: Notice.Busy) {
    activity.retryingKeys = false
    // A null cause means success.
    if (cause == null) busy.done(L.t(R.string.recovery_kit_cle_sur_conclave)) else busy.failed(KeyUploads.words(cause))
}
