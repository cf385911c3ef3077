/*
 * What opening a sealed recording catches up on: the names given on its fast version carried to
 * the deeper one (CarryFastNamesDone), and its tags and comments sealed again for the current
 * readers when they are stale (FetchSegmentTagsReseal, resealSegmentComments); readers the carry
 * left out of the seal are logged (SealedCorrection.droppedLog).
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog

/** À l'ouverture d'un texte scellé [mode] : noms reportés (puis relu), étiquettes et commentaires rescellés. */
internal suspend fun TranscriptActivity.sealedCatchUp(mode: String) {
    if (!sealed) return
    val flow = RedactionFlow(this@sealedCatchUp)
    val carried = mode != "fast" && withContext(Dispatchers.IO) { CarryFastNamesDone(flow, id, mode).carry() } == RedactionFlow.Carry.CARRIED
    if (flow.lastDropped > 0) AppLog.append(SealedCorrection.droppedLog(flow.lastDropped))
    withContext(Dispatchers.IO) {
        runCatching { SegmentTagsFlow(this@sealedCatchUp).view(id) }.getOrNull()?.view?.let { FetchSegmentTagsReseal(SegmentTagsFlow(this@sealedCatchUp), this@sealedCatchUp, it).execute() }
        runCatching { SegmentCommentsFlow(this@sealedCatchUp).view(id) }.getOrNull()?.view?.let { resealSegmentComments(SegmentCommentsFlow(this@sealedCatchUp), this@sealedCatchUp, it) }
    }
    if (carried) load(mode, true)
}
