/*
 * Adapts SealedOpener callbacks to MainActivity, with title attempts and known speakers both going
 * to sealedLanded.
 */
package systems.belvivio.app

import systems.belvivio.app.recordings.SealedOpener
import systems.belvivio.app.recordings.SealedTitles

/**
 * Forwards what SealedOpener reports to the activity.
 */
class SealedOpenerListener(private val activity: MainActivity) : SealedOpener.Listener {

    override fun title(id: String, signature: String, attempt: SealedTitles.Attempt) =
        activity.sealedLanded(id, signature, attempt, null)

    override fun speakers(id: String, known: SealedTitles.Known) =
        activity.sealedLanded(id, known.signature, null, known)

    /**
     * Only idle is posted to the UI thread; the other callbacks call the activity on the caller's
     * thread.
     */
    override fun idle() = activity.runOnUiThread { activity.sealedIdle() }
}
