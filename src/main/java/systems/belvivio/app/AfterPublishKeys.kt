/*
 * Handles the UI follow-up once member keys are published.
 */
package systems.belvivio.app

import systems.belvivio.app.audio.MemberKey
import systems.belvivio.app.settings.RecoveryKitActivity

/** Opens the recovery kit for a newly created key when one is pending, and
 *  re-renders the list if the key state changed. */
internal suspend fun MainActivity.afterPublishKeys(
    created: Boolean,
    before: MemberKey.OnConclave,
) {
    // Because && short-circuits, takeKit is only called when created is true.
    if (created && MemberKey.takeKit() && !isFinishing) {
        RecoveryKitActivity.open(this, arrival = true)
    }
    // The state captured before publishing is compared with the current one; equal states skip the
    // re-render.
    if (MemberKey.state != before && !isFinishing) renderList()
}
