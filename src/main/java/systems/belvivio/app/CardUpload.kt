/*
 * The home card of a recording on its way and at the Conclave: the upload's step (retrieved,
 * encrypting, sending, received), paced so each shows its minimum (UploadSteps.advance, a redraw at
 * wakeIn), with its channel; and the card's hatched backdrop (CardStatus.backdrop: the upload's
 * step, then what the Conclave does with it), kept across redraws under ImportQueue.drawingKey,
 * drifting at the measured rate (LineHatchDrawable.speedFor) and dropped once its ready fill has
 * played (wants, a redraw at decipheringLeft).
 */
package systems.belvivio.app

import android.os.SystemClock
import android.view.View
import java.lang.ref.WeakReference
import systems.belvivio.app.recorder.RecorderPuller
import systems.belvivio.app.recordings.CardStatus
import systems.belvivio.app.recordings.Entry
import systems.belvivio.app.recordings.ImportQueue
import systems.belvivio.app.recordings.UploadSteps
import systems.belvivio.app.ui.LineHatchDrawable
import systems.belvivio.app.ui.TransferRate

/** The upload step shown per phone session, and whether that upload is sealed. */
private val paced = HashMap<Long, Pair<UploadSteps.Shown, Boolean>>()

/** The transfer under way, when it carries [e]. */
private fun live(e: Entry) = RecorderPuller.current()?.takeIf { it.sessionId != null && it.sessionId == e.sessionId && (it.step == "download" || it.step == "upload") }

/** The upload step [e]'s card shows, with its line; null when no upload of it is under way or still shown. */
fun MainActivity.uploadStep(e: Entry): Pair<UploadSteps.Step, String>? {
    val sid = e.sessionId ?: return null
    val live = live(e)
    val before = paced[sid]
    if (live == null && before == null) return null
    val sealed = live?.sealing == true || before?.second == true
    // Once the transfer has ended, the steps left show their minimum, then the line goes.
    val real = when {
        live == null -> UploadSteps.Step.QUEUED
        live.step == "download" -> UploadSteps.Step.RETRIEVED
        live.sealing -> UploadSteps.Step.ENCRYPTING
        live.total > 0 && live.done >= live.total -> UploadSteps.Step.RECEIVED
        else -> UploadSteps.Step.SENDING
    }
    val now = SystemClock.uptimeMillis()
    live?.let { TransferRate.note(sid, it.done, now) }
    val shown = UploadSteps.advance(before?.first, real, sealed, now)
    if (shown.over) { paced -= sid; return null }
    paced[sid] = shown to sealed
    UploadSteps.wakeIn(shown, real, sealed, now)?.let { body.postDelayed({ renderList() }, it) }
    val percent = live?.takeIf { shown.step == UploadSteps.Step.SENDING && it.total > 0 }?.let { "${it.done * 100 / it.total} %" }
    return shown.step to UploadSteps.label(shown.step, sealed) + " · " + UploadSteps.detail(UploadSteps.channel(live?.transport), percent)
}

/** Hatches [card] by its upload's [step] or by what the Conclave does with [e]; a selected card keeps its colour. */
fun MainActivity.backdrop(card: View, e: Entry, step: UploadSteps.Step?) {
    val key = ImportQueue.drawingKey(e.serverId ?: e.key)
    val stage = step?.let(CardStatus::backdrop) ?: CardStatus.backdrop(e)
    if (card.background == null && LineHatchDrawable.wants(key, stage)) card.background = LineHatchDrawable(ui.color(R.color.divider), ui.dpf(1f), key, stage,
        speedDp = LineHatchDrawable.speedFor(TransferRate.bytesPerSecond.takeIf { live(e) != null }, live(e)?.transport == "wifi"))
    LineHatchDrawable.decipheringLeft(key)?.let { body.postDelayed({ renderList() }, it) }
}

/** Redraws [screen]'s list when the transfer under way moves to another recording or step. */
fun liveRedraw(screen: MainActivity): () -> Unit {
    val ref = WeakReference(screen)
    var last: String? = null
    return {
        val now = RecorderPuller.current()?.let { "${it.sessionId}:${it.step}:${it.sealing}:${it.total > 0 && it.done >= it.total}" }
        if (now != last) { last = now; ref.get()?.run { runOnUiThread { if (!isFinishing) renderList() } } }
    }
}
