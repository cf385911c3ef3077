/*
 * Fetches a recording's audio into the player's buffer and keeps the status line by the play button.
 * The download comes as the server serves it; a playable copy (the CPL1 frame), or sealed audio whose
 * recording holds this phone's envelope, is opened with this phone's key and decrypted into the
 * buffer, with progress for both stages.
 */
package systems.belvivio.app.recorder

import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioContainer
import systems.belvivio.app.audio.AudioFailure
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.AudioProgress
import systems.belvivio.app.audio.CountingInputStream
import systems.belvivio.app.audio.PlayableFrame
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.ui.Notice
import systems.belvivio.audio.AudioEnvelope

/** Shows the player's [phase] (with the step's [done]/[total]) beside the play button; the bar only while it moves. */
internal fun TranscriptActivity.showPlayer(phase: PlayerStatus.Phase, done: Long = 0, total: Long = 0, failure: AudioFailure? = null) {
    playerPhase = phase to failure
    playerLine.text = PlayerStatus.text(phase, done, total, failure)
    playerLine.visibility = if (playerLine.text.isEmpty()) View.GONE else View.VISIBLE
    playerBar.visibility = if (PlayerStatus.showsBar(phase)) View.VISIBLE else View.GONE
    val fraction = AudioProgress.fraction(done, total)
    playerBar.isIndeterminate = fraction == null
    fraction?.let { playerBar.progress = (it * 100).toInt() }
}

/** Whether a tap may start the download: not while one runs, nor again after a failure that a retry won't mend (the line says it). */
internal fun TranscriptActivity.mayFetch(): Boolean =
    PlayerStatus.canFetch(playerPhase.first, playerPhase.second).also { if (!it) playerPhase.second?.let { f -> Notice.failed(this, f.line) } }

/** SegmentPlayer's request: downloads [cid]'s audio (the [playable] copy when asked) and leaves it readable in [dest]. */
internal fun TranscriptActivity.fetchAudio(cid: String, dest: File, playable: Boolean, trace: AudioContainer.Trace): AudioFailure? {
    val throttle = AudioProgress.Throttle { stage, done, total -> runOnUiThread { showPlayer(PlayerStatus.phaseOf(stage), done, total) } }
    trace.source = "conclave"
    trace.playable = playable
    val got = File(dest.path + ".got")
    try {
        ServerApi(settings.baseUrl, settings.deviceToken)
            .downloadAudio(cid, null, got, { done, total -> throttle.reportProgress(AudioProgress.Stage.DOWNLOAD, done, total) }, playable)
            ?.let { return it }
        got.inputStream().buffered().use { input ->
            input.mark(8)
            // Not a frame: sealed audio (PDA1) opens with this phone's envelope that the recording holds; other audio, or
            // sealed audio without it, is kept as it came, for the player to judge.
            val frame = PlayableFrame.read(input)
            val envelope = (if (frame != null) frame.envelope ?: return AudioFailure.NO_ENVELOPE else sealedEnvelope(got)?.also { input.reset() })
                ?: return if (got.renameTo(dest)) null else AudioFailure.DOWNLOAD
            val key = AudioKeyVault(applicationContext).privateKey() ?: return AudioFailure.NO_KEY
            trace.encrypted = true
            return try {
                val dataKey = SealedText.dataKey(envelope, key)
                try {
                    dest.outputStream().use { out ->
                        AudioEnvelope.decrypt(dataKey, CountingInputStream(input, got.length(), throttle::reportProgress, frame?.headerBytes ?: 0L), out)
                    }
                } finally { dataKey.fill(0) }
                null
            } catch (e: Exception) {
                AudioFailure.fromDecrypt(e)
            } finally { key.fill(0) }
        }
    } finally { got.delete() }
}

/** This phone's envelope of [got]'s sealed audio from the recording's metadata; null when [got] is not sealed or it has none. */
private fun TranscriptActivity.sealedEnvelope(got: File): JsonObject? =
    if (!AudioContainer.readHead(got).copyOf(4).contentEquals(AudioEnvelope.MAGIC)) null
    else runCatching { AudioFailure.envelope(JsonParser.parseString(recordingBody()).asJsonObject) }.getOrNull()
