/*
 * The recording screen's status pieces: the status line drawn from FicheStatus (one list of items
 * per recording that the screen's writers post to), the "out of reach" panel with its retries when
 * the transcript cannot be fetched (FicheReach), the pass strip (PassSteps, with each pass's queue
 * place), the context pass's status line (ContextPass.state) and the "replaced everywhere" notice
 * (FollowPrompt.replacedToast), shown once per delivery.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.Reach
import systems.belvivio.app.recordings.SealedRetouch
import systems.belvivio.app.ui.Notice
import java.util.WeakHashMap

/** The recording body each screen last read (its pass states, queue and follows). */
private val recordBodies = WeakHashMap<TranscriptActivity, String>()
private val statusWatchers = WeakHashMap<TranscriptActivity, () -> Unit>()
private val reachPanels = WeakHashMap<TranscriptActivity, View>()

/** Posts [text] under [key] for this recording; a blank text clears it. */
internal fun TranscriptActivity.postStatus(key: String, text: String?, priority: Int = 0) =
    if (text.isNullOrBlank()) FicheStatus.clear(key, id) else FicheStatus.post(FicheStatus.Item(key, id, text, priority = priority))

/** The status line shows this recording's items, redrawn at each change. */
internal fun TranscriptActivity.watchStatus() {
    val l = { status.text = FicheStatus.shown(id).joinToString("\n") { it.text } }
    statusWatchers[this] = l
    FicheStatus.listen(l)
}

internal fun TranscriptActivity.unwatchStatus() {
    statusWatchers.remove(this)?.let(FicheStatus::unlisten)
    reachPanels.remove(this)?.let { p -> reachListeners.remove(p)?.let(Reach::unlisten) }
}

private val reachListeners = WeakHashMap<View, () -> Unit>()

/** The wait before the panel tries again on its own. */
private const val RETRY_MS = 5_000L

/**
 * The transcript could not be fetched: with a reach cause, the "out of reach" panel under the
 * status line, which retries on its own until the cause ends the retries, then on its button or
 * when the server answers again. Returns false when the failure is not one of reach.
 */
internal fun TranscriptActivity.outOfReach(mode: String): Boolean {
    val cause = Reach.current ?: return false
    val parent = status.parent as ViewGroup
    reachPanels.remove(this)?.let { old -> parent.removeView(old); reachListeners.remove(old)?.let(Reach::unlisten) }
    val retry = { closeReach(); load(mode, true) }
    val panel = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(context).apply { text = FicheReach.title(cause); textSize = 18f })
        addView(TextView(context).apply { text = Reach.message(cause).title })
        addView(Button(context).apply { text = L.t(R.string.main_activity_reessayer); setOnClickListener { retry() } })
    }
    parent.addView(panel, parent.indexOfChild(status) + 1)
    reachPanels[this] = panel
    postStatus("load", null)
    if (!FicheReach.gaveUp(cause)) lifecycleScope.launch {
        delay(RETRY_MS); if (reachPanels[this@outOfReach] === panel) retry()
    } else {
        // Given up: the next answer from the server (any other call of the app) brings it back.
        val l = { if (Reach.current == null) panel.post { if (reachPanels[this@outOfReach] === panel) retry() } }
        reachListeners[panel] = l
        Reach.listen(l)
    }
    return true
}

/** The transcript came: its loading line goes, the corrected-version line once taken, and the "out of reach" panel. */
internal fun TranscriptActivity.loaded() {
    postStatus("load", null)
    if (correctedReady == null) postStatus(Correct.MODE, null)
    closeReach()
}

private fun TranscriptActivity.closeReach() {
    val panel = reachPanels.remove(this) ?: return
    reachListeners.remove(panel)?.let(Reach::unlisten)
    (panel.parent as? ViewGroup)?.removeView(panel)
}

/** Keeps the recording body read from the server and posts what it says: the context pass's line,
 *  the replacements done elsewhere (once). */
internal fun TranscriptActivity.statesRead(body: String) {
    recordBodies[this] = body
    // A sealed retouch due from this phone is asked for (SealedRetouch spaces the asks).
    RetouchState.of(body).takeIf(SealedRetouch::due)?.let { s -> lifecycleScope.launch(Dispatchers.IO) { SealedRetouch.catchUpOne(applicationContext, id, state = s) } }
    val queue = ReadyModes.queue(body)
    postStatus(ContextPass.MODE, ContextPass.state(body)?.caption(queue[ContextPass.MODE])
        ?.let { "${ContextPass.ACTION} · $it" }, priority = 1)
    val prefs = getSharedPreferences("transcript_replaced", Context.MODE_PRIVATE)
    FollowPrompt.replacedToast(follows, prefs.getString(id, null))?.let { r ->
        prefs.edit().putString(id, r.at ?: "").apply()
        Notice.toast(this, FollowPrompt.replacedText(r.count))
    }
}

/** What the recording's body says of it: mine (unless it says otherwise), and whether it is a shared version. */
internal fun TranscriptActivity.whose(): Pair<Boolean, Boolean> {
    val rec = recordBodies[this]?.let { body -> runCatching { JsonParser.parseString(body).asJsonObject.let { it.getAsJsonObject("recording") ?: it } }.getOrNull() }
    return (rec?.get("mine")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true) to (rec?.has("shared_version") == true)
}

/** The context pass may be asked: my own recording, not a shared version, no pass running. */
internal fun TranscriptActivity.contextAskable(): Boolean {
    val body = recordBodies[this] ?: return !readOnly
    val (mine, sharedVersion) = whose()
    return ContextPass.canAsk(mine && !readOnly, sharedVersion, ContextPass.state(body))
}

/** The pass strip: fast, deep and the correction, each with its state (waiting, running, queue
 *  place); a tap on a finished pass loads it. */
internal fun TranscriptActivity.drawSteps(row: ChipGroup, correct: () -> Unit) {
    row.removeAllViews()
    val body = recordBodies[this]
    val info = PassSteps.Info.of(body)
    val steps = PassSteps.steps(versions, info, currentMode, readOnly, FastLock.locked(versions),
        body?.let(ReadyModes::priority) ?: false, body?.let(ReadyModes::queue).orEmpty())
    for (step in steps) row.addView(Chip(this).apply {
        val said = step.status?.text ?: info.retouches.lastOrNull()?.takeIf { step.loop && step.state == StepState.DONE }?.let { PassSteps.historyLine(it) }
        text = listOfNotNull(step.label, said).joinToString(" · ")
        isCheckable = true; isChecked = PassSteps.modeOf(step) == currentMode && step.state == StepState.DONE
        setOnClickListener {
            when (step.tap) {
                PassSteps.Tap.LOAD -> load(PassSteps.modeOf(step), false)
                PassSteps.Tap.CORRECT -> correct()
                else -> isChecked = PassSteps.modeOf(step) == currentMode && step.state == StepState.DONE
            }
        }
    })
}
