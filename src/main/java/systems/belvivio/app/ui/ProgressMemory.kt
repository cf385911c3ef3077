/*
 * Keeps a process-wide map from key to the last progress value shown. Callers read a start point
 * with from and store the end point with remember. A null key turns both into no-ops, with from
 * returning the target. Access to the map is synchronized.
 */
package systems.belvivio.app.ui

import kotlin.math.roundToInt

/**
 * Remembers the last progress shown per key, so a progress animation starts from where the user last saw
 * it. Keyed, because one screen holds several at once.
 */
object ProgressMemory {
    private val last = HashMap<String, Float>()

    /** Where an animation toward [to] should start: the remembered value for [key], unless [to] is lower. */
    @Synchronized
    fun from(key: String?, to: Float): Float {
        if (key == null) return to
        return last[key]?.let { if (to > it) it else to } ?: to
    }

    @Synchronized
    fun remember(key: String?, value: Float) {
        if (key != null) last[key] = value
    }

    @Synchronized
    fun forget(key: String) { last.remove(key) }

    /** [fraction], clamped to 0..1, as a whole percentage. */
    fun percent(fraction: Float): String = "${(fraction.coerceIn(0f, 1f) * 100).roundToInt()}\u202f%"
}
