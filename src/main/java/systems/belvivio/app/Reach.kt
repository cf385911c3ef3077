/*
 * Turns one attempt to reach the Conclave into one shared cause, with its message and button.
 * failureOf reduces an exception chain to a Failure. classify combines that Failure with the
 * device's own report from probe to give a Cause, and message or line turn the Cause into text.
 * observe stores the result in current, drives the gate and wakes listeners when the cause
 * changes, then schedules one more wake-up when the grace runs out; reopen does the same from the
 * gate side. tell uses connecting and the told flag to decide whether a text line carrying a
 * settling failure is shown, held back or dropped.
 */
package systems.belvivio.app

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import systems.belvivio.app.L.t
import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.app.tunnel.TunnelRoute

/**
 * Are we actually reaching the Conclave — the one fact every screen has to agree on.
 *
 * The classification lives here and nowhere else.
 */
object Reach {

    /**
     * What the user is told is wrong, produced only by classify; null elsewhere means the Conclave
     * answered.
     */
    enum class Cause { OFFLINE, PRIVATE_NETWORK, NOT_ANSWERING, NAME, CERTIFICATE, PINNING, UNLINKED, JOIN_NETWORK }

    /** How one attempt at the Conclave went — what the layer below saw. */
    enum class Failure { TIMEOUT, REFUSED, NAME, CERTIFICATE, HANDSHAKE, PINNING, OTHER }

    /** What the buttons underneath the message do. */
    enum class Fix(val label: String) {
        CONNECT(t(R.string.reach_connecter)),
        RETRY(t(R.string.main_activity_reessayer)),
        RELINK("Relier"),
    }

    /**
     * A null fix means no button is offered, which message uses only for OFFLINE.
     */
    data class Message(val title: String, val fix: Fix?)

    /** What the phone says about its own situation — which is not the same as what the server
     *  says. Both have to be known before a failure can be told honestly. */
    data class Device(
        val online: Boolean,
        val privateNetwork: Boolean = false,
        /** This phone still has to join the private network that leads to the server. */
        val needsJoin: Boolean = false,
    )

    /** Assumed situation when nothing else is known: online, nothing to join. */
    private val ANYWHERE = Device(online = true)

    /** Reports the device's situation; asked only when an attempt failed. */
    @Volatile var probe: (() -> Device)? = null

    /** Runs a task after the given delay in milliseconds; used to wake the listeners again
     *  once the gate's grace has run out. */
    @Volatile var schedule: ((msFromNow: Long, task: () -> Unit) -> Unit)? = null

    /**
     * Volatile and replaceable, so every later call sees the new gate; observe, shown, checking,
     * connecting and reopen all go through whichever instance is set now.
     */
    @Volatile var gate: ReachGate = ReachGate()

    /**
     * Never returns null, which is what lets observe(IOException) assert a non-null cause.
     */
    fun failureOf(error: Throwable): Failure {
        // Walk the chain: callers hand in whatever the client handed them, and the TLS layer
        // wraps.
        var cause: Throwable? = error
        // An SSLException only records HANDSHAKE and the walk goes on, so a more specific cause
        // deeper down still wins. For example, an SSLException wrapping a ConnectException gives
        // REFUSED.
        var shape = Failure.OTHER
        // At most six links are inspected; a longer or cyclic chain stops here and falls back to
        // shape.
        for (i in 0..5) {
            val c = cause ?: break
            when {
                // First, so a pin mismatch is never read as a broader TLS failure.
                c is ConclavePins.PinMismatchException -> return Failure.PINNING
                c is SocketTimeoutException -> return Failure.TIMEOUT
                c is UnknownHostException -> return Failure.NAME
                c is CertificateException || c is SSLPeerUnverifiedException -> return Failure.CERTIFICATE
                c is SSLException -> shape = Failure.HANDSHAKE
                c is ConnectException || c is NoRouteToHostException -> return Failure.REFUSED
            }
            cause = c.cause
        }
        return if (shape == Failure.HANDSHAKE) shape else Failure.OTHER
    }

    /**
     * The single rule. [failure] is what the attempt produced; with no failure, [code] 401 means
     * the device is no longer linked. When a tunnel route is configured ([tunnel]), the phone's
     * own private-network state is not taken as the cause.
     */
    fun classify(failure: Failure?, code: Int, device: Device, tunnel: Boolean = false): Cause? {
        // Success is judged by the failure alone. For example, failure null with code 500 gives
        // null, and only code 401 gives UNLINKED.
        if (failure == null) return if (code == 401) Cause.UNLINKED else null
        // Being offline outranks every other explanation, pinning included.
        if (!device.online) return Cause.OFFLINE
        // A pin mismatch is reported before any network explanation.
        if (failure == Failure.PINNING) return Cause.PINNING
        // Trace: TIMEOUT on an online device with privateNetwork set gives PRIVATE_NETWORK without
        // a tunnel. With a tunnel it falls through to NOT_ANSWERING.
        if (!tunnel && device.privateNetwork) return Cause.PRIVATE_NETWORK
        if (!tunnel && device.needsJoin) return Cause.JOIN_NETWORK
        // TIMEOUT, REFUSED, HANDSHAKE and OTHER all collapse into NOT_ANSWERING.
        return when (failure) {
            Failure.NAME -> Cause.NAME
            Failure.CERTIFICATE -> Cause.CERTIFICATE
            else -> Cause.NOT_ANSWERING
        }
    }

    fun message(cause: Cause): Message = when (cause) {
        Cause.OFFLINE -> Message(t(R.string.reach_hors_ligne), null)
        Cause.PRIVATE_NETWORK -> Message(t(R.string.reach_reseau_prive_deconnecte), Fix.CONNECT)
        Cause.NOT_ANSWERING -> Message(t(R.string.direct_mode_conclave_injoignable), Fix.RETRY)
        // NAME shares NOT_ANSWERING's title and button, so the user sees no difference between
        // them.
        Cause.NAME -> Message(t(R.string.direct_mode_conclave_injoignable), Fix.RETRY)
        Cause.CERTIFICATE -> Message(t(R.string.reach_certificat_refuse), Fix.RETRY)
        Cause.PINNING -> Message(t(R.string.reach_cle_refusee), Fix.RELINK)
        Cause.UNLINKED -> Message(t(R.string.reach_telephone_delie), Fix.RELINK)
        Cause.JOIN_NETWORK -> Message(t(R.string.reach_reseau_prive_a_rejoindre), Fix.RELINK)
    }

    /** One line, for the places that show nothing but text. A pin mismatch gets its
     *  specifics appended. */
    fun line(cause: Cause): String =
        if (cause == Cause.PINNING) "${ConclavePins.MISMATCH} ${ConclavePins.MISMATCH_HELP}"
        else message(cause).title

    // ── Statut courant, déposé par la couche qui sait ───────────────────────────

    @Volatile var current: Cause? = null
        /**
         * Written only by observe, so current always holds the cause of the latest observed
         * attempt, except while ConclaveTarget.overridden.
         */
        private set

    /** Appelés à chaque changement de statut. */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Plusieurs consommateurs peuvent écouter en même temps. */
    fun listen(listener: () -> Unit) { listeners.add(listener) }
    fun unlisten(listener: () -> Unit) { listeners.remove(listener) }

    /**
     * Wakes everyone whether or not anything changed. runCatching keeps one throwing listener from
     * stopping the rest.
     */
    fun poke() { for (l in listeners) runCatching { l() } }

    /**
     * Take what this one attempt measured and say what it means. [current] is only ever the
     * memory of it; listeners are woken when the cause changes.
     */
    fun observe(failure: Failure?, code: Int): Cause? {
        // The probe is asked only if this didn't work.
        val device = if (failure == null) ANYWHERE else runCatching { probe?.invoke() }.getOrNull() ?: ANYWHERE
        // The device report is gathered before the overridden check, so a probe still runs when
        // the result is not recorded.
        val cause = classify(failure, code, device, TunnelRoute.configured)
        // Un hôte a pris la main sur une cible temporaire : on ne déclare rien.
        if (ConclaveTarget.overridden) return cause
        val before = current
        // True when the previous state was success or nothing at all, so gate.failing is called
        // once per run of failures, not on every failure.
        val arrival = current == null
        val changed = cause != before
        current = cause

        // Success re-arms told, so one settling reason may be told again after the next failure.
        if (cause == null) { gate.answered(); told = false } else if (arrival) gate.failing()
        if (changed) for (l in listeners) runCatching { l() }

        // Only the first failure of a run arms the delayed wake-up. For example, with graceLeft
        // 2000 the listeners run again after 2050 ms, once the gate may show the cause.
        if (arrival && cause != null && gate.checking(cause)) {
            // Pas de nouveau visuel : on fait éclore l'hôte déjà affiché quand le délai est écoulé.
            schedule?.invoke(gate.graceLeft() + 50) {
                for (l in listeners) runCatching { l() }
            }
        }
        return cause
    }
    /**
     * Safe to assert non-null: failureOf never returns null, and classify always yields a cause
     * when failure is present.
     */
    fun observe(error: IOException): Cause = observe(failureOf(error), 0)!!
    /**
     * Goes through the success path, so the gate hears answered and told is reset.
     */
    fun clear() { observe(null, 0) }

    /** The cause the hosts may show now, as the gate decides. */
    fun shown(cause: Cause? = current): Cause? = gate.shown(cause)
    /** Whether this cause is still being checked rather than told. */
    fun checking(cause: Cause? = current): Boolean = gate.checking(cause)

    /** Whether a settling cause has already been told since the Conclave last answered. */
    @Volatile private var told = false

    /** The causes the hosts may leave unsaid while reach is still settling. */
    private val SETTLING = setOf(Cause.NOT_ANSWERING, Cause.NAME, Cause.PRIVATE_NETWORK)

    /** Which of the settling causes this text reports, if any. */
    fun settlingCause(text: CharSequence): Cause? = SETTLING.firstOrNull {
        // Matched in set order, so a text carrying the shared NOT_ANSWERING/NAME title always
        // reports NOT_ANSWERING.
        text.contains(message(it).title, ignoreCase = true)
    }

    /** Whether reach is still being established: the gate's grace is running, the tunnel is
     *  starting, or maintenance is active. */
    fun connecting(): Boolean =
        gate.graceLeft() > 0L || TunnelRoute.starting || ConclaveMaintenance.active()

    /**
     * What to do with a written line for the hosts that may carry a settling failure.
     *
     *  - [Tell.NOW]:  tell it now.
     *  - [Tell.HOLD]: reach is still being established; keep it back.
     *  - [Tell.DROP]: not worth telling — the current cause is not a settling one, or the
     *            reason was already told.
     */
    enum class Tell { NOW, HOLD, DROP }
    /**
     * Check order matters: text with no settling title is always told, holding beats dropping, and
     * told is consumed only when the line is actually told.
     */
    fun tell(text: CharSequence, held: Boolean = false): Tell {
        if (settlingCause(text) == null) return Tell.NOW
        if (connecting()) return Tell.HOLD
        // held marks a line kept back earlier; it is dropped if the current cause has since moved
        // out of SETTLING, for example to null or OFFLINE.
        if (held && current !in SETTLING) return Tell.DROP
        // Only one settling reason is told until the Conclave answers again.
        if (told) return Tell.DROP
        told = true
        return Tell.NOW
    }

    /** Opens the gate again and wakes every listener, then once more when the grace has run out. */
    fun reopen() {
        // told is reset together with reopening, so the first settling line after reopen may be
        // told again.
        gate.open()
        told = false
        val l = listeners
        for (listener in l) runCatching { listener() }
        // Delay is taken after open, so the second wake-up falls 50 ms after the fresh grace ends.
        schedule?.invoke(gate.graceLeft() + 50) {
            for (listener in l) runCatching { listener() }
        }
    }

    /** Whether the phone still has to join the private network: it is linked, has no tunnel
     *  identity, is not known to be enabled, and the name resolves only through Netbird. */
    fun needsJoin(linked: Boolean, hasTunnelIdentity: Boolean, knownEnabled: Boolean, nameNetbirdOnly: Boolean): Boolean =
        linked && !hasTunnelIdentity && !knownEnabled && nameNetbirdOnly

}
