/*
 * Watches follow states. When they are not updating, it sleeps the given wait plus 300 ms and
 * refreshes once. Otherwise it polls the recording every six seconds and stores the parsed state
 * each round. It stops when the state settles, the activity goes away, or the scope is cancelled.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Refreshes the follow states after the given wait, or, while they are updating,
 * polls the recording until they settle and then applies them.
 */
internal class FollowWatchLoop(
    private val state: FollowPrompt.State,
    private val wait: Long?,
    private val activity: TranscriptActivity,
    private val rid: String,
) {
    suspend fun execute(scope: CoroutineScope) {
        if (!state.updating) {
            delay(wait!! + 300)
            activity.refreshFollows()
            return
        }
        while (scope.isActive) {
            delay(6000)
            // A null body skips straight to the next six-second wait without touching the
            // activity.
            val body = FollowWatchBody(activity, rid).execute() ?: continue
            if (activity.isFinishing || activity.isDestroyed) return
            activity.follows = FollowPrompt.state(body)
            if (activity.follows?.updating != true) {
                activity.applyStates(body)
                activity.discoverModes()
                return
            }
            activity.showFollowStates()
        }
    }
}
