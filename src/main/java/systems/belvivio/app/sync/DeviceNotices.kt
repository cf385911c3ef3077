/*
 * Turns device readings into notice decisions. Each check takes the current reading plus the memo
 * returned by the previous call, and gives back what to post now, what to clear now, and the memo
 * to keep. The caller must store that memo and pass it back next time, because all de-duplication
 * lives in it. The battery, storage, waiting and stale checks are independent of one another and
 * share only the constants below.
 */
package systems.belvivio.app.sync

/**
 * The decisions behind the background device notices — a phone's battery going low, its storage filling, an entry just sitting waiting, a device quietly going stale. Pure, so the "when do we nudge" lives in one place.
 *
 * Each health check returns a result carrying the new memo and the notices to raise or clear now. Hysteresis keeps the battery and storage ones from chattering at a threshold, and the stale one fires once per silence spell.
 */
object DeviceNotices {
    /** A device silent this long draws a nudge. */
    const val STALE_AFTER_MS = 24L * 60 * 60 * 1000
    /**
     * An entry must have been waiting at least this long, one hour, before waiting posts anything.
     */
    const val WAITING_AFTER_MS = 60L * 60 * 1000
    /**
     * Storage posts below 10% free and re-arms only at 20% or more. Between the two, the flag is
     * held, so a device hovering near 10% is not nudged again; for example, 150 free of 1000 is
     * 0.15 and leaves the flag unchanged.
     */
    const val STORAGE_LOW_FRACTION = 0.10
    const val STORAGE_REARM_FRACTION = 0.20

    const val CHARGE_CRITICAL_PCT = 10
    const val CHARGE_LOW_PCT = 20
    const val CHARGE_REARM_PCT = 50   // reaching this level again clears the low/critical memo
    /**
     * While charging, a level at or above this counts as full.
     */
    const val CHARGE_FULL_PCT = 98

    /**
     * Counts whole hours, truncated toward zero, so 90 minutes gives 1. A lastSyncAt later than
     * now gives a negative value.
     */
    fun hoursSince(lastSyncAt: Long, now: Long): Long = (now - lastSyncAt) / (60 * 60 * 1000)

    enum class BatteryNotice { LOW, CHARGING, FULL }

    /**
     * [low]: 0 = not memoed, otherwise the threshold last notified at ([CHARGE_LOW_PCT] or [CHARGE_CRITICAL_PCT]).
     * [charge]: 0 = nothing posted, 1 = charging posted, 2 = full posted.
     */
    data class BatteryMemo(val low: Int = 0, val charge: Int = 0)
    data class BatteryDecision(
        val post: BatteryNotice?,
        // Whether a showing low-battery notice should be cleared.
        val clearLow: Boolean,
        // Whether a showing charging/full notice should be cleared.
        val clearCharge: Boolean,
        val memo: BatteryMemo,
    )

    fun battery(level: Int, charging: Boolean, memo: BatteryMemo): BatteryDecision {
        /**
         * A negative level means there is no reading; DeviceState.battery returns -1 when none is
         * saved. Nothing is decided and the memo is kept.
         */
        if (level < 0) return BatteryDecision(null, false, false, memo)
        return if (charging) {
            when {
                // Charging always drops the low memo and clears a showing low notice. FULL posts
                // once at 98 unless full has already been posted, so a charger plugged in at 98
                // goes straight to FULL.
                level >= CHARGE_FULL_PCT && memo.charge < 2 ->
                    BatteryDecision(BatteryNotice.FULL, memo.low > 0, false, BatteryMemo(0, 2))
                // CHARGING posts only if nothing charge-related has been posted yet. So after
                // FULL, dipping below 98 while still plugged in posts nothing.
                level < CHARGE_FULL_PCT && memo.charge == 0 ->
                    BatteryDecision(BatteryNotice.CHARGING, memo.low > 0, false, BatteryMemo(0, 1))
                else -> BatteryDecision(null, memo.low > 0, false, BatteryMemo(0, memo.charge))
            }
        } else {
            // Unplugging clears any charging or full notice and resets the charge memo to 0.
            val chargeClear = memo.charge > 0
            // The low memo resets only at 50% or more. With memo 20 and level 30, the memo stays
            // 20 and no second LOW is posted.
            val low = if (level >= CHARGE_REARM_PCT) 0 else memo.low
            when {
                // Critical can follow low in the same discharge: memo 20 at level 9 posts LOW and
                // sets memo 10. Memo 10 at level 15 falls through and keeps 10.
                level < CHARGE_CRITICAL_PCT && low != CHARGE_CRITICAL_PCT ->
                    BatteryDecision(BatteryNotice.LOW, false, chargeClear, BatteryMemo(CHARGE_CRITICAL_PCT, 0))
                level < CHARGE_LOW_PCT && low == 0 ->
                    BatteryDecision(BatteryNotice.LOW, false, chargeClear, BatteryMemo(CHARGE_LOW_PCT, 0))
                else -> BatteryDecision(null, false, chargeClear, BatteryMemo(low, 0))
            }
        }
    }

    /**
     * post and clear say what to do now, and notified is the memo to store for the next call.
     */
    data class Flag(val post: Boolean, val clear: Boolean, val notified: Boolean)

    /** Storage nudges once per drop below the floor; free space recovering past the re-arm point clears it. */
    fun storage(free: Long, total: Long, notified: Boolean): Flag {
        /**
         * An impossible reading changes nothing and keeps the memo.
         */
        if (total <= 0 || free < 0 || free > total) return Flag(false, false, notified)
        val fraction = free.toDouble() / total
        return when {
            fraction < STORAGE_LOW_FRACTION && !notified -> Flag(post = true, clear = false, notified = true)
            // Clears only when a notice had actually been posted.
            fraction >= STORAGE_REARM_FRACTION -> Flag(post = false, clear = notified, notified = false)
            else -> Flag(post = false, clear = false, notified = notified)
        }
    }

    /** What's left, 0–100. */
    fun storageLeftPct(free: Long, total: Long): Int =
        if (total <= 0) 0 else (free * 100 / total).toInt().coerceIn(0, 100)

    /**
     * [since]: when the waiting count first went above zero this stretch (0 = not tracking).
     * [notified]: the count we last told the user about (0 = we never nudged this stretch).
     */
    data class WaitingMemo(val since: Long = 0, val notified: Int = 0)
    data class WaitingDecision(val post: Boolean, val clear: Boolean, val memo: WaitingMemo)

    /**
     * An entry waiting an hour is a nudge, and the notice changes only by becoming a
     * higher number — same count, nothing new to say.
     *
     * The memo is a baseline: it rises when something is posted, and falls when the count
     * shrinks, so a later rise above it posts again. An empty queue clears the notice and
     * resets the memo.
     */
    fun waiting(count: Int?, now: Long, memo: WaitingMemo): WaitingDecision {
        // A null count is unknown, so both the memo and any notice stay as they are.
        if (count == null) return WaitingDecision(false, false, memo)
        if (count <= 0) {
            val clear = memo.notified > 0
            return WaitingDecision(false, clear, WaitingMemo(0, 0))
        }
        // The first positive count starts the clock at now.
        val since = if (memo.since > 0) memo.since else now
        // For example, count 3 with notified 0 posts 3 once an hour has passed, and a repeat of 3
        // posts nothing. Count 2 then lowers the memo to 2, so a later 4 posts again. Before the
        // hour is up, the baseline stays at 0.
        return if (now - since >= WAITING_AFTER_MS && count > memo.notified) {
            WaitingDecision(true, false, WaitingMemo(since, count))
        } else {
            // Lower the baseline when the count shrinks, so a later rise posts again
            WaitingDecision(false, false, WaitingMemo(since, minOf(memo.notified, count)))
        }
    }

    /** One stale nudge per silence spell: posts once while quiet for a day, re-arms the moment it syncs again. */
    fun staleDue(lastSyncAt: Long, now: Long, notifiedFor: Long): Boolean =
        lastSyncAt > 0 && now - lastSyncAt > STALE_AFTER_MS && notifiedFor != lastSyncAt
}
