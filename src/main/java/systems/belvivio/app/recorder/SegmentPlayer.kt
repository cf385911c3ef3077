/*
 * SegmentPlayer plays one archived recording through a single MediaPlayer and reports every state
 * change to the UI through onChange. The caller first runs load off the main thread. It prepares a
 * local copy if one exists. Otherwise it asks the open callback to write the audio into a buffer
 * file and prepares that, and if the format is refused it asks once more for a playable copy.
 * After that, play, toggle, seek, cycleSpeed and pause drive the prepared player, and start takes
 * audio focus before playback begins. A main-looper tick loop stops playback at the requested end
 * and refreshes the UI. Calling release ends the cycle: it drops the player and focus, then
 * overwrites and deletes the buffer.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import systems.belvivio.app.AppLog
import systems.belvivio.app.audio.AudioContainer
import systems.belvivio.app.audio.AudioFailure

/**
 * Lecteur court d'un extrait archivé, adossé au `MediaPlayer` natif.
 */
class SegmentPlayer(
    private val context: Context,
    /** Identifiant de l'enregistrement (sert aussi de nom au fichier tampon). */
    private val recordingId: String,
    /** Copie locale lisible, si l'on en a une. */
    private val local: () -> File? = { null },
) {

    // Bound to the main looper, so tick runs on the main thread and so does the onChange it fires.
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var player: MediaPlayer? = null
    // Set only on the buffer path of load, never for a local copy, so release erases only the
    // temporary buffer.
    private var file: File? = null

    /** Notifié à chaque changement (prêt, lecture, pause, vitesse) — pour rafraîchir l'UI. */
    var onChange: (() -> Unit)? = null

    /** Vitesse de lecture courante. */
    var speed: Float = 1f
        private set

    // End position in ms set by play; toggle, seek and the tick that reaches it all clear it.
    private var stopAt: Int? = null

    /** Changement de vitesse possible (API 23+). */
    val canChangeSpeed: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /** Prêt à lire (lecteur préparé). */
    val ready: Boolean get() = player != null
    // MediaPlayer queries can throw IllegalStateException in some player states; these getters
    // then report false or 0 instead of failing.
    val playing: Boolean get() = runCatching { player?.isPlaying == true }.getOrDefault(false)
    val positionMs: Int get() = runCatching { player?.currentPosition ?: 0 }.getOrDefault(0)
    val durationMs: Int get() = runCatching { player?.duration ?: 0 }.getOrDefault(0)

    /**
     * Prépare la source de lecture — copie locale si elle existe, sinon demande
     * via [open] dans un tampon — PUIS la rend lisible. Bloquant, hors du fil
     * principal. Idempotent.
     *
     * @param open  (re)déclenche la demande de lecture sur le tampon [dest] ;
     *   [playable] demande une copie lisible — réservée au repli quand le
     *   format est refusé côté lecteur. [trace] recueille le détail du conteneur.
     */
    @Synchronized
    fun load(open: (cid: String, dest: File, playable: Boolean, trace: AudioContainer.Trace) -> AudioFailure?): AudioFailure? {
        // An already prepared player counts as success, so repeated calls do nothing and return
        // null.
        if (player != null) return null
        // Copie locale : lire depuis le disque, sans aucune extraction.
        if (openLocal()) return null
        // Tampon sous cacheDir/play, effacé à la libération du lecteur.
        val dir = File(context.cacheDir, "play").apply { mkdirs() }
        // Characters other than letters, digits, underscore and hyphen become underscores, so "rec
        // 42/a" maps to "rec_42_a.audio"; the same id always reuses the same buffer file.
        val base = "${recordingId.replace(Regex("[^A-Za-z0-9_-]"), "_")}.audio"
        val tmp = File(dir, base)
        file = tmp
        val trace = AudioContainer.Trace()
        val open0 = open(recordingId, tmp, false, trace)
        // When the first request fails, the buffer is cleared and the callback's own failure is
        // returned unchanged.
        if (open0 != null) {
            release()
            return open0
        }
        // A sealed file (PDA1) is no audio a player reads: straight to the playable copy.
        if (AudioContainer.classify(AudioContainer.readHead(tmp), tmp.length()) == null && prepare(tmp, trace)) return null
        // Format refusé à la lecture : redemander une copie lisible au Conclave,
        // puis la lire comme une copie ordinaire.
        if (AudioFailure.retryPlayable(AudioFailure.FORMAT, trace.playable)) {
            AppLog.append("audio $recordingId : format refusé, " +
                "nouvelle demande d'une copie lisible au Conclave")
            // The stale buffer is removed so the second request writes into an empty file.
            tmp.delete()
            val openError = open(recordingId, tmp, true, trace)
            // Success needs both a clean request and a successful prepare; any other outcome falls
            // through to release and FORMAT, even when openError named another failure.
            if (openError == null && prepare(tmp, trace)) return null
            if (openError != null) {
                AppLog.append("audio $recordingId : copie lisible indisponible " +
                    "(${openError.name})")
            }
        }
        release()
        return AudioFailure.FORMAT
    }

    /**
     * Lit la copie locale si elle existe. Idempotent.
     *
     * @return true si le lecteur est prêt depuis le disque.
     */
    @Synchronized
    fun openLocal(): Boolean {
        if (player != null) return true
        // A supplier that throws counts as having no local copy, and takeIf excludes missing paths
        // and directories.
        val hit = runCatching { local() }.getOrNull()?.takeIf { it.isFile }
        return hit != null && prepare(hit)
    }

    /** Met en pause à la perte (durable ou passagère) de l'audio focus. */
    private val onFocus = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS ||
            change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        ) pause()
    }

    /** Conservé API 26+ : [abandonAudioFocus] est obsolète dès l'API 26. */
    private var focusRequest: Any? = null

    /**
     * Ouvre [f] dans un nouveau lecteur et le rend prêt. En cas d'échec, journalise
     * l'erreur avec la description du conteneur ([trace], en-tête du fichier).
     *
     * @return true si le lecteur est prêt.
     */
    private fun prepare(f: File, trace: AudioContainer.Trace? = null): Boolean {
        // Preparation is synchronous, and player is assigned only after prepare succeeds, so ready
        // stays false on failure. On completion, focus is returned and the UI is notified.
        var p: MediaPlayer? = null
        return try {
            p = MediaPlayer()
            p.setDataSource(f.path)
            p.prepare()
            p.setOnCompletionListener {
                unfocus()
                onChange?.invoke()
            }
            player = p
            true
        } catch (e: Throwable) {
            // Reading the file header can fail too, and the log line then shows "?" as the
            // container description.
            val described = runCatching {
                AudioContainer.describe(trace, f.length(), AudioContainer.readHead(f))
            }.getOrDefault("?")
            AppLog.append("audio $recordingId : lecture de ${f.name} impossible" +
                " (${e.javaClass.simpleName}: ${e.message}) ; $described")
            runCatching { p?.release() }
            player = null
            false
        }
    }

    /** Fait défiler la vitesse et l'applique si une lecture est active. */
    fun cycleSpeed() {
        // The new speed is always stored; when nothing is playing it takes effect later, because
        // start calls applySpeed.
        speed = PlayerMath.nextSpeed(speed)
        if (playing) applySpeed()
        onChange?.invoke()
    }

    /** Applique [speed] au lecteur en cours. */
    private fun applySpeed() {
        if (!canChangeSpeed) return
        runCatching { player?.let { it.playbackParams = it.playbackParams.setSpeed(speed) } }
    }

    /** Demande l'audio focus (API 26+ : via AudioFocusRequest). */
    @Suppress("DEPRECATION")
    private fun focus() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The request object is kept in focusRequest so that unfocus can abandon exactly
                // this request.
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setOnAudioFocusChangeListener(onFocus)
                    .build()
                focusRequest = req
                audioManager.requestAudioFocus(req)
            } else {
                audioManager.requestAudioFocus(
                    onFocus,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
        }
    }

    /** Rend l'audio focus (API 26+ : abandonAudioFocusRequest). */
    @Suppress("DEPRECATION")
    private fun unfocus() {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (focusRequest as? AudioFocusRequest)?.let { audioManager.abandonAudioFocusRequest(it) }
            } else {
                audioManager.abandonAudioFocus(onFocus)
            }
        }
        // Cleared even if abandoning failed, so later unfocus calls on API 26+ do nothing.
        focusRequest = null
    }

    /** Acquiert le focus puis démarre [p] et applique la vitesse. */
    private fun start(p: MediaPlayer) {
        // Focus is requested first, so onFocus can pause this playback when another app takes
        // focus.
        focus()
        p.start()
        applySpeed()
    }

    /** Joue [startMs]→[endMs] (ou jusqu'à la fin si [endMs] est nul). */
    fun play(startMs: Int, endMs: Int? = null) {
        val p = player ?: return
        stopAt = endMs
        // Negative starts are clamped: play(-500, 3000) seeks to 0 and stops at the first tick at
        // or past 3000 ms.
        p.seekTo(startMs.coerceAtLeast(0))
        start(p)
        tick()
        onChange?.invoke()
    }

    /** Bascule lecture/pause ; reprend du début si la fin est atteinte. */
    fun toggle() {
        val p = player ?: return
        if (p.isPlaying) {
            p.pause()
            unfocus()
        } else {
            // Resuming plays to the end of the file, dropping any earlier play range.
            stopAt = null
            // 250 ms tolerance: with duration 10000, position 9800 restarts from 0, while 9700
            // resumes in place.
            if (p.duration > 0 && p.currentPosition >= p.duration - 250) p.seekTo(0)
            start(p)
            tick()
        }
        onChange?.invoke()
    }

    /** Re-cale la tête de lecture. */
    fun seek(ms: Int) {
        stopAt = null
        player?.seekTo(ms)
        onChange?.invoke()
    }

    /**
     * Boucle de notification ~5 Hz : coupe à [stopAt] et notifie l'UI tant que
     * la lecture continue.
     */
    private fun tick() {
        // Clears every pending message on this handler, so only one polling loop ever runs.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(object : Runnable {
            override fun run() {
                val p = player ?: return
                stopAt?.let { end ->
                    if (p.currentPosition >= end && p.isPlaying) {
                        // Can stop up to about 200 ms after end, since the position is only
                        // checked at each tick.
                        p.pause()
                        unfocus()
                        stopAt = null
                    }
                }
                onChange?.invoke()
                // The loop re-posts only while playing; after a pause or completion it sends one
                // last notification and stops.
                if (p.isPlaying) handler.postDelayed(this, 200)
            }
        }, 200)
    }

    /** Met en pause et rend l'audio focus. */
    fun pause() {
        // pause throws in some player states; the exception is ignored so focus is still returned
        // and the UI notified.
        runCatching { player?.pause() }
        unfocus()
        onChange?.invoke()
    }

    /** Libère le lecteur et efface le tampon. */
    fun release() {
        // Removes the pending tick, so no notification follows the release.
        handler.removeCallbacksAndMessages(null)
        unfocus()
        runCatching { player?.release() }
        player = null
        // Best-effort : écraser le tampon en clair puis le supprimer.
        file?.let { f ->
            if (f.exists()) {
                // writeBytes replaces the content, so a 3,000,000-byte buffer becomes 1,048,576
                // zero bytes, while a 500-byte buffer gets 500 zeros; then the file is deleted.
                runCatching { f.writeBytes(ByteArray(f.length().coerceAtMost(1_048_576L).toInt())) }
                f.delete()
            }
        }
        // Forgetting the file keeps a second release from touching a path that load may assign
        // again.
        file = null
    }
}
