/*
 * Pure decision rules for the sync flows, free of Android state: each function takes a Phone
 * snapshot (clock, charging, unmetered network) plus facts the caller gathered, and returns a
 * verdict or a plan. Time comparisons all use phone.now against a stored timestamp and the
 * MINUTE-based constants. Nothing here keeps state, so calls may come in any order and repeat
 * freely.
 */
package systems.belvivio.app.sync

import java.util.TimeZone

/**
 * The pure decisions behind the sync flows. Each rule answers one question
 * ("may this start now?", "how long is worth waiting?") from facts the
 * caller already gathered.
 */
object SyncPolicy {

    /** A moment of the phone itself: clock, power, network, time zone. */
    data class Phone(
        val now: Long,
        val charging: Boolean,
        val unmetered: Boolean,
        val zone: TimeZone = TimeZone.getDefault(),
    )

    /**
     * When a recording may be uploaded.
     * [ANY]: over any network. [WIFI]: only over an unmetered network.
     * [MANUAL]: only on an explicit request.
     */
    enum class UploadMode(val value: String) {
        ANY("any"), WIFI("wifi"), MANUAL("manual");

        /**
         * A null or unrecognised stored value takes the legacy branch; for example of("cellular",
         * true) gives WIFI and of(null, false) gives ANY.
         */
        companion object {
            /** An unknown stored value falls back to [WIFI] or [ANY] depending on the legacy setting. */
            fun of(value: String?, legacyWifiOnly: Boolean): UploadMode =
                entries.firstOrNull { it.value == value } ?: if (legacyWifiOnly) WIFI else ANY
        }
    }

    /** Milliseconds per minute and per hour. */
    const val MINUTE = 60 * 1000L
    /**
     * Windows below come out in milliseconds: 15 minutes is 900,000 ms. windowMinutes clamps 5 to
     * 15 and 200 to 120.
     */
    const val HOUR = 60 * MINUTE

    /** Polling window in minutes: the poll interval clamped to 15..120 when polling is on, else an hour. */
    fun windowMinutes(pollEnabled: Boolean, pollMinutes: Int): Long =
        if (pollEnabled) pollMinutes.coerceIn(15, 120).toLong() else 60

    /** Outcome of one recorder-watching pass, decided apart from its effects. */
    enum class RecorderCheck { SKIP, DIRECT_CONNECT, SHORT_SCAN }

    /** Minimum spacing of checks triggered by opening the app. */
    const val OPEN_CHECK_MINUTES = 10L

    /**
     * One recorder-watching pass: whether to skip, connect directly to a
     * known address, or run a short scan, given what presence detection
     * observed and when the last check ran.
     */
    fun recorderCheck(
        phone: Phone,
        presenceObserved: Boolean,
        presentNow: Boolean,
        knownAddress: Boolean,
        lastCheckAt: Long,
        scanEveryMinutes: Int = 60,
        presenceTriggered: Boolean = false,
        opened: Boolean = false,
    ): RecorderCheck = when {
        // Branch order is the priority: a presence trigger wins even with no spacing check, then
        // an app open, then passive presence, then the plain timer.
        presenceTriggered -> if (knownAddress) RecorderCheck.DIRECT_CONNECT else RecorderCheck.SHORT_SCAN
        // Opened app: at most one check per OPEN_CHECK_MINUTES.
        opened ->
            if ((phone.now - lastCheckAt) < OPEN_CHECK_MINUTES * MINUTE) RecorderCheck.SKIP
            else if (presenceObserved && presentNow && knownAddress) RecorderCheck.DIRECT_CONNECT
            else RecorderCheck.SHORT_SCAN

        // With presence observed but no trigger, a pass connects only when the recorder is
        // present, its address known and at least 25 minutes passed; for example, 30 minutes
        // connects, while 20 minutes skips.
        presenceObserved ->
            if (presentNow && knownAddress && (phone.now - lastCheckAt) >= 25 * MINUTE)
                RecorderCheck.DIRECT_CONNECT
            else RecorderCheck.SKIP
        else ->
            // Without presence detection, a probe is a scan spaced by the user's setting.
            if ((phone.now - lastCheckAt) >= scanEveryMinutes * MINUTE) RecorderCheck.SHORT_SCAN
            else RecorderCheck.SKIP
    }

    /**
     * A recording larger than this waits for the phone to be both charging
     * and on an unmetered network, when that option is on.
     */
    const val LARGE_RECORDING_BYTES = 20_000_000L

    /**
     * Deferral needs the option on, size strictly over 20,000,000 bytes and at least one of
     * charging or unmetered missing; a 25 MB file while charging on a metered network is deferred.
     */
    fun recorderDeferred(bytes: Long, largeOnChargeWifi: Boolean, phone: Phone): Boolean =
        largeOnChargeWifi && bytes > LARGE_RECORDING_BYTES && (!phone.charging || !phone.unmetered)

    /** May a recording go to Conclave under [mode]? Manual sends are always allowed. */
    fun uploadAllowed(mode: UploadMode, phone: Phone, manual: Boolean = false): Boolean =
        manual || when (mode) {
            UploadMode.ANY -> true
            // WIFI depends only on the unmetered flag, so any unmetered network counts.
            UploadMode.WIFI -> phone.unmetered
            UploadMode.MANUAL -> false
        }

    /** A send is armed when recordings wait on the phone and uploads are not manual-only. */
    fun armSend(pendingOnPhone: Int, mode: UploadMode): Boolean =
        pendingOnPhone > 0 && mode != UploadMode.MANUAL

    /** Device sync requires charging only when asked. */
    fun deviceSyncAllowed(chargingOnly: Boolean, phone: Phone): Boolean =
        !chargingOnly || phone.charging

    /** The periodic intranet poll has waited long enough since its last run. */
    fun intranetDue(phone: Phone, lastPollAt: Long, pollMinutes: Int): Boolean =
        (phone.now - lastPollAt) >= (pollMinutes.coerceAtLeast(15) - 2) * MINUTE

    /** The longest a detached transfer may run. */
    const val UNHELD_LIMIT_MS = 10 * MINUTE

    /** Time budget and assumed BLE throughput of a detached transfer. */
    const val UNHELD_BUDGET_MS = 6 * MINUTE
    const val BLE_BYTES_PER_SECOND = 20_000L

    /**
     * What one detached worker run could carry: the indices of [sizes], in
     * list order, of the recordings that fit the remaining byte budget
     * derived from [budgetMs] at [bytesPerSecond]. A recording that does not
     * fit is skipped; later, smaller ones may still fit.
     */
    fun withoutForeground(
        sizes: List<Long>,
        budgetMs: Long = UNHELD_BUDGET_MS,
        bytesPerSecond: Long = BLE_BYTES_PER_SECOND,
    ): List<Int> {
        // Budget in bytes: 360,000 ms becomes 360 s, times 20,000 B/s gives 7,200,000 bytes. Whole
        // seconds are taken before multiplying, so sub-second budget is dropped.
        var remaining = budgetMs / 1000 * bytesPerSecond
        // filter visits indices in order and the lambda mutates remaining, so earlier recordings
        // claim budget first; sizes [5M, 4M, 2M] give [0, 2], as 4M exceeds the 2.2M left.
        return sizes.indices.filter { index ->
            val fits = sizes[index] <= remaining
            if (fits) remaining -= sizes[index]
            fits
        }
    }

    /** The watch after a recording lasts at most [AFTER_RECORDING_MAX_ATTEMPTS] attempts. */
    const val AFTER_RECORDING_MINUTES = 3L
    const val AFTER_RECORDING_MAX_ATTEMPTS = 120
    /**
     * Attempts count from 1; attempt 0, negatives and anything past 120 all stop the watch.
     */
    fun keepWatchingRecording(attempt: Int): Boolean =
        attempt in 1..AFTER_RECORDING_MAX_ATTEMPTS
}
