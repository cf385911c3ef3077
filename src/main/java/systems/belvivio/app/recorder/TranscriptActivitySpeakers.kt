/*
 * The recording screen's voices above its lines: the speaker strip and one lane per voice
 * (SpeakerTimeline; a tap seeks the player there), the share of each voice and the themes of the
 * analysed conversation (Charts, from ParsedBody), the name guesses worth confirming
 * (SpeakerGuesses.open, with their reason and evidence), each voice's status pill and invitation
 * (VoiceNames), and the whole text of a transcript that has no segments (VoiceLook).
 */
package systems.belvivio.app.recorder

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.analyse.Analysis
import systems.belvivio.app.analyse.Charts
import systems.belvivio.app.analyse.SpeakerTimeline
import systems.belvivio.app.analyse.VoiceColors
import systems.belvivio.app.ui.Notice

/** Draws the voices of [t] at the top of [lines] (the strip, then one lane per voice, largest share first);
 *  returns the open name guesses by voice. */
internal fun TranscriptActivity.drawVoices(lines: LinearLayout, t: ServerApi.Transcript, v: LocalChanges.View): Map<String, SpeakerGuesses.Open> {
    VoiceLook.of(t, v.edits, v.merges, v.speakers).text.text?.takeIf { it.isNotBlank() }?.let { whole ->
        lines.addView(TextView(this).apply { text = whole })
    }
    val spans = SpeakerTimeline.spans(t.segments, v.edits, v.merges)
    if (spans.isNotEmpty()) {
        val colors = VoiceColors.of(spans.map { it.key })
        val color = { key: String -> colors[key]?.toInt() ?: VoiceColors.at(0) }
        val bar = SpeakerTimeline.Bar(this, spans, color) { seekTo(it) }
        lines.addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(14)))
        val spoken = spans.sumOf { it.end - it.start }.coerceAtLeast(0.001)
        val voices = spans.map { it.key }.distinct().map { k ->
            Triple(k, Voices.name(k, t.segments, v.speakers, v.merges, t.language), spans.filter { it.key == k }.sumOf { it.end - it.start } / spoken)
        }
        for (lane in SpeakerTimeline.lanes(spans, voices, L.t(R.string.transcript_voices_autres))) {
            lines.addView(SpeakerTimeline.Track(this, lane.spans, bar.total, lane.key?.let(color) ?: VoiceColors.at(0)) { seekTo(it) },
                LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(8)))
        }
    }
    val open = SpeakerGuesses.open(t, v.speakers, v.merges, v.dismissed)
    SpeakerGuesses.banner(open.size)?.let { lines.addView(TextView(this).apply { text = it }) }
    return open.associateBy { it.voice }
}

/** Under the lines: each voice's share and turns, and the themes, of the conversation the transcript's body holds. */
internal fun TranscriptActivity.drawConversation(lines: LinearLayout) {
    val c = body?.let { ParsedBody.of(it).conversation } ?: return
    if (c.speakers.isNotEmpty()) lines.addView(Charts.speaking(ui, c.speakers) { c.color(it.name) })
    if (c.themes.isNotEmpty()) lines.addView(Charts.themes(ui, c) { it ?: "—" })
}

/** What the voice's heading adds: its status pill, the guess with its reason and evidence. */
internal fun TranscriptActivity.voiceNotes(key: String, name: String, open: SpeakerGuesses.Open?): String = buildString {
    val t = transcript ?: return@buildString
    voiceShown(t, key, name)?.let { append("  ·  "); append(it.pill) }
    open?.guess?.let { g ->
        append("  ·  "); append(L.t(R.string.transcript_activity_peut_etre, g.name))
        append(" (${SpeakerGuesses.why(g)})")
        SpeakerGuesses.evidence(g)?.let { append(" "); append(it) }
    }
}

/** [VoiceNames.shown] for the voice [key] shown as [name]; a name that is only the analysis's placeholder for its
 *  diarizer label ("Voice N") reaches it as that label, unnamed. */
private fun voiceShown(t: ServerApi.Transcript, key: String, name: String) = Voices.speaker(key, t.segments).let { label ->
    VoiceNames.shown(label, if (name == Analysis.voiceName(label, t.language)) label else name, t.voiceNames)
}

/** The invitation the voice's menu offers: its own named one, the generic one, or none once recognised. */
internal fun TranscriptActivity.voiceInvite(key: String, name: String): String? {
    val shown = transcript?.let { voiceShown(it, key, name) }
    return if (VoiceNames.genericInvite(shown)) VoiceNames.GENERIC_INVITE else shown?.invite
}

/** Moves the player to [seconds], fetching the audio first when it has none yet. */
internal fun TranscriptActivity.seekTo(seconds: Double) {
    val ms = (seconds * 1000).toInt()
    if (audio.ready) { audio.seek(ms); return }
    if (!mayFetch()) return
    lifecycleScope.launch {
        showPlayer(PlayerStatus.Phase.CHECKING)
        val failure = withContext(Dispatchers.IO) { audio.load(this@seekTo::fetchAudio) }
        showPlayer(if (failure == null) PlayerStatus.Phase.READY else PlayerStatus.Phase.FAILED, failure = failure)
        if (failure != null) Notice.failed(this@seekTo, failure.line) else audio.play(ms)
    }
}
