/*
 * Records timing measures for the list screen. note keeps the last 200 in memory under a lock and
 * writes each one to logcat and AppLog. measure, toFrame and network all end in note.
 * watchMainThread installs a Looper logger that logs main-thread messages lasting at least slowMs,
 * without keeping them.
 */
package systems.belvivio.app.recordings

import android.os.Looper
import android.os.SystemClock.uptimeMillis
import android.util.Log
import android.view.Choreographer
import systems.belvivio.app.AppLog

/**
 * Chronos de l'écran liste: le journal partagé garde la trace, logcat la montre.
 * Filtrer: `adb logcat -s ConclaveTiming`.
 *
 *  - timing  : mesures une-coup ([note], [measure]).
 *  - slow.main: message de la boucle principale au-delà du seuil, nommé par le
 *               texte du Looper.
 */
object ListTimings {
    const val TAG = "ConclaveTiming"

    /** Les 200 mesures les plus récentes. */
    private val recent = ArrayDeque<Pair<String, Long>>()

    @Synchronized
    fun note(label: String, ms: Long) {
        recent += label to ms
        while (recent.size > 200) recent.removeFirst()
        // runCatching keeps a failing Log call from stopping the record, so AppLog.append still
        // runs.
        runCatching { Log.d(TAG, "$label $ms ms") }
        AppLog.append("timing $label $ms ms")
    }

    fun snapshot(): List<Pair<String, Long>> = synchronized(this) { recent.toList() }

    inline fun <T> measure(label: String, block: () -> T): T {
        val start = uptimeMillis()
        // finally records the duration even when block throws.
        try { return block() } finally { note(label, uptimeMillis() - start) }
    }

    /** Mesure depuis maintenant jusqu'à la deuxième frame suivante. */
    fun toFrame(label: String) {
        val start = uptimeMillis()
        runCatching {
            Choreographer.getInstance().postFrameCallback {
                // The nested callback fires on the frame after the next one, so the measure runs
                // up to that second frame.
                Choreographer.getInstance().postFrameCallback {
                    note(label, uptimeMillis() - start)
                }
            }
        }
    }

    /** Vise les blocs de la boucle principale au-delà de [slowMs] (idempotent). */
    @Volatile private var watching = false

    fun watchMainThread(slowMs: Long = 48) {
        // Only the first call installs the logger; later calls change nothing, whatever slowMs
        // they pass.
        if (watching) return
        watching = true
        var dispatchedAt = 0L
        var dispatching = ""
        Looper.getMainLooper().setMessageLogging { text ->
            if (text.startsWith(">>>>> Dispatching")) {
                dispatchedAt = uptimeMillis(); dispatching = text
            } else if (text.startsWith("<<<<< Finished") && dispatchedAt > 0L) {
                val ms = uptimeMillis() - dispatchedAt
                // Reset so that a Finished line without a matching Dispatching line is not
                // measured.
                dispatchedAt = 0L
                if (ms >= slowMs) runCatching {
                    // The logged text keeps only what follows "Dispatching to", cut to 160
                    // characters.
                    Log.d(TAG, "slow.main $ms ms ${dispatching.substringAfter("Dispatching to ").take(160)}")
                }
            }
        }
    }

    /** `since` = un [started] pris AVANT l'appel réseau. */
    fun started(): Long = uptimeMillis()

    fun network(label: String, since: Long) = note(label, uptimeMillis() - since)
}
