/*
 * What opening a sealed recording catches up on: the names given on its fast version carried to
 * the deeper one when due (CarryNames.due, then CarryFastNamesDone, then the versions and the text
 * read again), and its tags and comments sealed again for the current readers when they are stale
 * (FetchSegmentTagsReseal, resealSegmentComments); readers the carry left out of the seal are
 * logged (SealedCorrection.droppedLog).
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog

/** À l'ouverture d'un texte scellé [mode] : noms reportés s'ils sont dus (puis versions et texte relus), étiquettes et commentaires rescellés. */
internal suspend fun TranscriptActivity.sealedCatchUp(mode: String) {
    if (!sealed) return
    val flow = RedactionFlow(this@sealedCatchUp)
    val carried = mode != "fast" && carryDue(mode) && withContext(Dispatchers.IO) { CarryFastNamesDone(flow, id, mode).carry() } == RedactionFlow.Carry.CARRIED
    if (flow.lastDropped > 0) AppLog.append(SealedCorrection.droppedLog(flow.lastDropped))
    withContext(Dispatchers.IO) {
        runCatching { SegmentTagsFlow(this@sealedCatchUp).view(id) }.getOrNull()?.view?.let { FetchSegmentTagsReseal(SegmentTagsFlow(this@sealedCatchUp), this@sealedCatchUp, it).execute() }
        runCatching { SegmentCommentsFlow(this@sealedCatchUp).view(id) }.getOrNull()?.view?.let { resealSegmentComments(SegmentCommentsFlow(this@sealedCatchUp), this@sealedCatchUp, it) }
    }
    if (carried) { discoverModes(); load(mode, true) }
}

/** Whether the fast version's names are due on [mode] (CarryNames.due), from the recording's body read again:
 *  by its author, no corrected version yet (not carried yet), and [mode] the correction's base. */
private suspend fun TranscriptActivity.carryDue(mode: String): Boolean {
    val raw = withContext(Dispatchers.IO) { runCatching { recordingBody() }.getOrNull() } ?: return false
    val versions = ReadyModes.of(raw)
    val author = runCatching { JsonParser.parseString(raw).asJsonObject.let { it.getAsJsonObject("recording") ?: it }["mine"].asBoolean }.getOrDefault(true)
    return CarryNames.due(sealed, author, mode, versions, PassSteps.correctedMode(versions) != null)
}
