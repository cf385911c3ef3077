/*
 * Keeps plain keys in memory, under their stored form, and wipes all of them once no get or put
 * has happened for more than IDLE_MS. Every method locks the object, so the idle clock and the map
 * change together. For example, a key last used at 1,000,000 ms is gone on a get at 1,900,001,
 * since 900,001 exceeds 900,000.
 */
package systems.belvivio.app.audio

import android.os.SystemClock

/**
 * Session keys held in memory only, and timed out like a session: all are
 * wiped after [IDLE_MS] without use.
 */
object SessionKeys {

    /** 15 min, counted from the last use. */
    const val IDLE_MS = 15L * 60 * 1000

    private val kept = HashMap<String, ByteArray>()
    private var lastUse = 0L

    /** A copy of the key held under [stored], or null if not held here. */
    @Synchronized
    fun get(stored: String, now: Long = SystemClock.elapsedRealtime()): ByteArray? {
        // The idle clock, not a fixed expiry: every use pushes the timeout back.
        if (now - lastUse > IDLE_MS) clear()
        // Callers get a copy they may wipe. Only a hit renews the idle clock.
        return kept[stored]?.copyOf()?.also { lastUse = now }
    }

    /** Hold a copy of a key under [stored], wiping any key it replaces. */
    @Synchronized
    fun put(stored: String, plain: ByteArray, now: Long = SystemClock.elapsedRealtime()) {
        // put returns the replaced array, which is zeroed before it is dropped.
        kept.put(stored, plain.copyOf())?.fill(0)
        lastUse = now
    }

    @Synchronized
    fun clear() {
        // Zeroes every held key before dropping the map entries.
        kept.values.forEach { it.fill(0) }
        kept.clear()
    }
}
