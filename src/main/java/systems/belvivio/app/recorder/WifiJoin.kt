/*
 * Plans the rounds in which the app asks Android to join the meeting room's access point, judges
 * each round, and turns failures into user notes and diagnostic lines. plan gives the rounds. For
 * each round, waitMs sets the wait, outcome classifies the callbacks and again decides whether the
 * next round runs. The last Failure and the approval flag then choose the user note (note) and a
 * summary (notJoined), while diag writes one line per round from optional Facts and Standing.
 * AccessPoint and offerPrecise cover the case where Android hides the BSSID.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import java.util.Locale

/** How the meeting room's access point is asked for: the join rounds, their deadlines and the
 *  notes left when they fail. */
object WifiJoin {
    /** Extra deadline added for each later round that does not ask. */
    const val RETRY_EXTRA_MS = 15_000L
    /** Least deadline of a round that asks the user through the system window. */
    const val ASK_MS = 120_000L
    /** Margin before the deadline inside which an unavailable callback no longer counts as a refusal. */
    const val COVER_MS = 1_000L
    const val SYSTEM_MS = 135_000L
    /** API level from which Android hides the BSSID without precise location. */
    const val REDACTS_BSSID_FROM = 31

    /** How the access point is seen by the app. */
    enum class AccessPoint(val word: String) {
        SEEN("access point seen"),
        HIDDEN("access point hidden by Android (precise location or location off): every join will ask");
    }

    /** One join round: whether it pins the access point or uses the SSID only, its deadline, and
     *  whether it asks the user. */
    data class Attempt(val pinned: Boolean, val timeoutMs: Long, val asks: Boolean = false)

    /** The join rounds: the second one stays pinned only in the background. Rounds that ask get at
     *  least [ASK_MS]; the others get [RETRY_EXTRA_MS] more for each earlier round. */
    fun plan(hasPinned: Boolean, foreground: Boolean, timeoutMs: Long, approved: Boolean = true): List<Attempt> =
        listOf(hasPinned, hasPinned && !foreground).mapIndexed { attempt, specifier ->
            // In the foreground a round asks unless it is pinned and the approval is already given.
            val asks = foreground && (!approved || !specifier)
            /**
             * plan always returns two rounds. With hasPinned, background and timeoutMs 30000, both
             * rounds are pinned, at 30000 and 45000. In the foreground with approval, round 0 is
             * pinned at 30000, and round 1 uses the SSID only, asks, and gets 120000. Without
             * approval, both foreground rounds ask at 120000.
             */
            Attempt(specifier, if (asks) maxOf(ASK_MS, timeoutMs) else timeoutMs + attempt * RETRY_EXTRA_MS, asks)
        }

    /** Result of one join round. */
    enum class Outcome(val word: String) { JOINED("joined"), REFUSED("refused"), TIMEOUT("timeout") }

    /** An unavailable callback well before the deadline is a refusal; anything else that did not
     *  join is a timeout. */
    fun outcome(
        available: Boolean,
        unavailable: Boolean,
        elapsedMs: Long,
        timeoutMs: Long,
    ): Outcome = when {
        // A round that saw both an available and an unavailable callback does not count as joined.
        available && !unavailable -> Outcome.JOINED
        // With timeoutMs 30000, an unavailable callback at 28999 ms is REFUSED. At 29000 ms or
        // later it is a TIMEOUT, because it falls inside COVER_MS of the deadline.
        unavailable && elapsedMs < timeoutMs - COVER_MS -> Outcome.REFUSED
        else -> Outcome.TIMEOUT
    }

    /** How long to wait on a round: at least [ASK_MS] when the system window covers it. */
    fun waitMs(attempt: Attempt, covered: Boolean): Long =
        if (covered) maxOf(ASK_MS, attempt.timeoutMs) else attempt.timeoutMs

    /** Whether another round follows: always after a refusal, after a timeout only when the round
     *  neither asked nor was covered by the system window. */
    fun again(attempt: Attempt, outcome: Outcome, covered: Boolean): Boolean = when (outcome) {
        Outcome.JOINED -> false
        // A timeout after a round that asked, or that the system window covered, ends the
        // sequence. Only a silent timeout is tried again.
        Outcome.TIMEOUT -> !attempt.asks && !covered
        Outcome.REFUSED -> true
    }

    /** A failed round: [windowShown] when the system window appeared, [background] when the app was
     *  in the background. */
    data class Failure(val outcome: Outcome, val windowShown: Boolean, val background: Boolean = false)

    /**
     * Getters call L.t on each read. note picks one of these five.
     */
    val NOTE_UNANSWERED get() = L.t(R.string.wifi_join_wi_fi_carte_pas_autorise)
    val NOTE_REFUSED get() = L.t(R.string.wifi_join_connexion_wi_fi_carte_refusee)
    val NOTE_NOT_APPROVED get() = L.t(R.string.wifi_join_wi_fi_carte_pas_approuve)
    val NOTE_UNREACHABLE get() = L.t(R.string.wifi_join_wi_fi_carte_injoignable_transfert)
    val NOTE_BACKGROUND get() = L.t(R.string.wifi_join_wi_fi_carte_arriere_plan)

    /**
     * Order decides the note. Any failure where the window was shown wins over the approval check,
     * so an unanswered window gives NOTE_UNANSWERED even without approval. A null failure gives
     * NOTE_NOT_APPROVED when approval is missing and NOTE_UNREACHABLE otherwise.
     */
    fun note(failure: Failure?, approved: Boolean): String = when {
        failure != null && failure.windowShown && failure.outcome == Outcome.TIMEOUT -> NOTE_UNANSWERED
        failure != null && failure.windowShown -> NOTE_REFUSED
        !approved -> NOTE_NOT_APPROVED
        failure != null && failure.outcome == Outcome.REFUSED && failure.background -> NOTE_BACKGROUND
        failure != null && failure.outcome == Outcome.REFUSED -> NOTE_REFUSED
        else -> NOTE_UNREACHABLE
    }

    /**
     * Unlike note, this checks approval first. Timeouts and refusals where the window was shown
     * get no suffix at all, for example only "Wi-Fi: hotspot not joined".
     */
    fun notJoined(approved: Boolean, failure: Failure?): String =
        "Wi-Fi: hotspot not joined" + when {
            !approved -> " (approval needed once, on screen)"
            failure?.outcome == Outcome.REFUSED && failure.background ->
                " (refused by Android: the app was neither on screen nor in a foreground service; approval already given)"
            // Reached only with approval and a refusal made outside the background.
            failure?.outcome == Outcome.REFUSED && !failure.windowShown ->
                " (refused by Android at once; approval already given)"
            else -> ""
        }

    /** Where the app stands for Android when it joins. */
    enum class Standing(val word: String) {
        SCREEN("foreground"),
        SERVICE("foreground service"),
        BACKGROUND("background");

        /**
         * Only BACKGROUND stands in the way of joining.
         */
        val mayJoin: Boolean get() = this != BACKGROUND

        /**
         * A value equal to a threshold falls in the earlier class: 100 is SCREEN, 125 is SERVICE
         * and 126 is BACKGROUND.
         */
        companion object {
            /** From a process importance: on screen up to 100, foreground service up to 125. */
            fun of(importance: Int): Standing =
                if (importance <= 100) SCREEN else if (importance <= 125) SERVICE else BACKGROUND
        }
    }

    /** One diagnostic line for a join round. */
    fun diag(
        index: Int,
        of: Int,
        attempt: Attempt,
        outcome: Outcome,
        elapsedMs: Long,
        approved: Boolean,
        foreground: Boolean,
        android: String,
        facts: Facts? = null,
        standing: Standing? = null,
    ): String = buildString {
        append("Wi-Fi diag: attempt ").append(index).append('/').append(of)
        append(' ').append(outcome.word).append(" after ")
        // Locale.ROOT keeps a dot as the decimal mark on every device, so 12300 ms prints as "12.3
        // s".
        append("%.1f".format(Locale.ROOT, elapsedMs / 1000.0)).append(" s, ")
        append(if (attempt.pinned) "pinned" else "ssid only").append(", ")
        append(if (approved) "approved" else "not approved").append(", ")
        // A given standing replaces the foreground flag in the text.
        append(standing?.word ?: if (foreground) "foreground" else "background").append(", Android ").append(android)
        facts?.let {
            append(", ").append(when {
                // Coverage is checked before attempt.asks, so a covered round always reads "window
                // likely shown".
                it.covered -> "window likely shown"
                attempt.asks -> "window expected"
                else -> "no window seen"
            })
            append(", ").append(if (it.screenOn) "screen on" else "screen off")
            append(", ").append(if (it.vpn) "VPN active" else "no VPN")
            // Blank callback text, including the default empty string, prints as "none".
            append(", callbacks: ").append(it.callbacks.ifBlank { "none" })
        }
    }

    /** Whether to offer precise location, once, when Android hides the access point for lack of it. */
    fun offerPrecise(sdk: Int, hidden: Boolean, precise: Boolean, offered: Boolean): Boolean =
        sdk >= REDACTS_BSSID_FROM && hidden && !precise && !offered

    /**
     * The defaults describe an uncovered round with the screen on, no VPN and no callbacks
     * recorded.
     */
    data class Facts(
        val covered: Boolean = false,
        val screenOn: Boolean = true,
        val vpn: Boolean = false,
        val callbacks: String = "",
    )
}
