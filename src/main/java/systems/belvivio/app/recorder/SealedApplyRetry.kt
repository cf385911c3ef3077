/*
 * Waits, then calls sealedApply again with the same arguments and the attempt count raised by one.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import kotlinx.coroutines.delay

/** Replanifie la tentative d'application scellée suivante après le délai d'EditQueue, sans rien faire si l'activité a fermé. */
internal suspend fun sealedApplyRetry(
    tries: Int,
    activity: TranscriptActivity,
    change: String,
    ops: List<JsonObject>,
    local: List<LocalChanges.Change>,
    correctionId: String,
    proposal: List<Correct.Item>,
    seenTitle: String?,
    fromProposal: Boolean,
    settled: (String?) -> Unit,
) {
    // Le délai dépend du nombre d'essais déjà faits.
    val delayMs = EditQueue.delayMs(tries + 1)
    delay(delayMs)
    // Ne rien faire si l'activité s'est fermée pendant ce délai.
    if (activity.isFinishing || activity.isDestroyed) return
    // With tries = 2, the wait used attempt 3, and sealedApply receives 3 as its new count.
    activity.sealedApply(change, ops, local, correctionId, proposal, seenTitle, tries + 1, fromProposal, settled)
}
