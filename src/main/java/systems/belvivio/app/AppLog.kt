/*
 * Keeps a capped, timestamped list of diagnostic lines in memory and publishes each new list
 * through a StateFlow for observers.
 */
package systems.belvivio.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Small in-memory log of the app's own diagnostics.
 * Observable through [lines]. Bounded; never persisted.
 */
object AppLog {
    private const val MAX_LINES = 600
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    /**
     * Locked so SimpleDateFormat is never shared across threads and concurrent appends cannot drop
     * each other's lines.
     */
    @Synchronized
    fun append(message: String) {
        val line = "${timeFormat.format(Date())}  $message"
        val next = _lines.value + line
        // Keeps the newest 600; the 601st append drops the oldest line.
        _lines.value = if (next.size > MAX_LINES) next.takeLast(MAX_LINES) else next
    }

    @Synchronized
    fun clear() {
        _lines.value = emptyList()
    }

    fun snapshot(): List<String> = _lines.value
}
