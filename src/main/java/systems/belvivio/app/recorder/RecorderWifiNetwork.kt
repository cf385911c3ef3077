/*
 * Joins a Wi-Fi network by SSID and WPA2 passphrase through ConnectivityManager, running the
 * attempts WifiJoin plans and logging a diagnostic line after each one. Each attempt files a
 * NetworkRequest with its own callback, then polls a latch every 250 ms while watching whether the
 * app's screen is covered, until Android answers or the WifiJoin wait runs out. A successful
 * attempt returns Joined, whose callback stays registered and keeps the network held until release
 * is called; a failed attempt unregisters its callback. Per-serial approval time, need-approval
 * time and last learned BSSID live in SharedPreferences. A process-wide active callback guarded by
 * LOCK lets each join drop whatever an earlier one left registered.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Joins the Card's Wi-Fi access point through a WifiNetworkSpecifier request and
 * remembers per serial whether the user approved it and which access point answered.
 */
class RecorderWifiNetwork(
    context: Context,
    private val log: (String) -> Unit = {},
) {
    // The application context is used so this object keeps no reference to an Activity.
    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
        as ConnectivityManager
    // The companion helpers open the same preferences file, so the per-serial keys and the global
    // flags share one store.
    private val prefs = appContext.getSharedPreferences("plaud_note", Context.MODE_PRIVATE)

    /** What stopped the last join, for the timeout message. */
    var lastFailure: WifiJoin.Failure? = null
        // Cleared when join starts and overwritten after every failed attempt, so after a null
        // return it describes the last attempt; after a later attempt succeeds it can still hold
        // an earlier attempt's failure.
        private set

    // The State is the one the request's callback writes to, so lost and onLost keep tracking the
    // link after join returns; the caller must hand this to release to unregister the callback.
    class Joined(
        val network: Network,
        /** The phone's IPv4 address on the Card's network, or null if none arrived in time. */
        val localAddress: InetAddress?,
        internal val callback: ConnectivityManager.NetworkCallback,
        private val state: State,
    ) {
        /** True once Android reported the link lost. */
        val lost: Boolean get() = state.lost

        /** Runs [hook] once when the link is lost, at once if it already was. */
        fun onLost(hook: () -> Unit) {
            // The hook is stored before lost is checked, so a loss arriving in between is still
            // caught by the callback's own fire; State allows only one firing, so a hook set after
            // it fired never runs.
            state.hook = hook
            if (state.lost) state.fire()
        }
    }

    // Pairs the network with the callback that requested it, so unregistering that callback later
    // releases exactly this request.
    private class Held(val network: Network, val callback: ConnectivityManager.NetworkCallback)

    // Any exception while reading networks or capabilities yields false.
    fun vpnActive(): Boolean = runCatching {
        connectivity.allNetworks.any {
            connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }.getOrDefault(false)

    // Defaults to true when the power service cannot be read.
    private fun screenOn(): Boolean = runCatching {
        (appContext.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager).isInteractive
    }.getOrDefault(true)

    /** Asks Android for the Card's network; null when it was not joined or the phone is older than Android 10. */
    fun join(
        serial: String,
        ssid: String,
        password: String,
        timeoutMs: Long,
        foreground: Boolean = false,
        onAsk: (Boolean) -> Unit = {},
    ): Joined? {
        lastFailure = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            log("Wi-Fi transfer needs Android 10")
            return null
        }
        return joinQ(serial, ssid, password, timeoutMs, foreground, onAsk)
    }

    /** Runs the planned attempts in turn until one joins or WifiJoin says not to try again. */
    private fun joinQ(
        serial: String,
        ssid: String,
        password: String,
        timeoutMs: Long,
        foreground: Boolean,
        onAsk: (Boolean) -> Unit,
    ): Joined? {
        // Releasing a leftover callback first means at most one request from this class is
        // registered at a time.
        dropStale()
        val bssid = prefs.getString(bssidKey(serial), null)
        val approved = approved(serial)
        // The plan depends on whether a BSSID was learned before, whether the app is in the
        // foreground, the timeout and whether the serial was ever approved.
        val attempts = WifiJoin.plan(bssid != null, foreground, timeoutMs, approved)
        try {
            for ((index, attempt) in attempts.withIndex()) {
                // Raised before the connect, lowered once all attempts are over.
                onAsk(attempt.asks)
                val start = System.currentTimeMillis()
                // The stored BSSID is passed only to pinned attempts; onCover raises the ask flag
                // when a covered screen is detected, even on an attempt that expected no window.
                val tried = request(serial, ssid, password, bssid.takeIf { attempt.pinned }, attempt, foreground) { onAsk(true) }
                val elapsed = System.currentTimeMillis() - start
                // Screen and VPN state are read after the attempt ends, so the log shows
                // conditions at the moment it finished.
                val facts = WifiJoin.Facts(tried.covered, screenOn(), vpnActive(), tried.state.trace())
                val standing = standing()
                log(
                    WifiJoin.diag(
                        index + 1, attempts.size, attempt,
                        tried.outcome, elapsed,
                        approved, foreground, Build.VERSION.RELEASE ?: "?",
                        facts, standing,
                    ),
                )
                val held = tried.held
                if (held != null) {
                    // A join counts as approval: the need flag is cleared and a timestamp stored,
                    // which is all approved() checks.
                    prefs.edit().remove(needKey(serial)).putLong(approvedKey(serial), System.currentTimeMillis()).apply()
                    // The network is usable before DHCP finishes; give the address a moment so callers can bind to it.
                    val address = awaitIpv4(held.network)
                    log("Wi-Fi: joined $ssid" + (address?.let { " as ${it.hostAddress}" } ?: " (no IPv4 address yet, listening on every interface)"))
                    // Runs after the join, so a BSSID learned by onCapabilitiesChanged during this
                    // attempt already counts as seen.
                    noteAccessPoint(serial)
                    return Joined(held.network, address, held.callback, tried.state)
                }
                lastFailure =
                    WifiJoin.Failure(tried.outcome, windowShown = attempt.asks || tried.covered, background = !standing.mayJoin)
                // When WifiJoin says not to retry, the remaining planned attempts are skipped; the
                // log line appears only if some remained.
                if (!WifiJoin.again(attempt, tried.outcome, tried.covered)) {
                    if (index + 1 < attempts.size) log("Wi-Fi: no second request, Android's window stayed unanswered")
                    break
                }
            }
        } finally {
            // Lowers the ask flag on every way out, including the successful return and
            // exceptions.
            onAsk(false)
        }
        // Only a serial that was never approved is marked; an approved serial keeps its approval
        // after a failed join.
        if (!approved) {
            markNeedsApproval(serial)
        }
        log(WifiJoin.notJoined(approved, lastFailure))
        return null
    }

    /**
     * Records whether the Card's access point was seen: with a stored BSSID it counts as seen,
     * without one it counts as hidden and the moment is kept.
     */
    private fun noteAccessPoint(serial: String) {
        // Before Android 12 the callback never learns a BSSID, so nothing is recorded there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val pinned = prefs.getString(bssidKey(serial), null) != null
        val ap = if (pinned) WifiJoin.AccessPoint.SEEN else WifiJoin.AccessPoint.HIDDEN
        prefs.edit().apply {
            // The hidden flag is a single key for all serials, so the latest join of any Card sets
            // or clears it.
            if (ap == WifiJoin.AccessPoint.HIDDEN) putLong(KEY_AP_HIDDEN, System.currentTimeMillis()) else remove(KEY_AP_HIDDEN)
        }.apply()
        log("Wi-Fi: ${ap.word}")
    }

    // Polls every 150 ms for about 3 s and returns the first IPv4 address; the deadline check
    // follows each read, so the loop ends at most about 150 ms past the deadline.
    private fun awaitIpv4(network: Network): InetAddress? {
        val deadline = System.currentTimeMillis() + 3_000
        while (true) {
            ipv4(connectivity.getLinkProperties(network))?.let { return it }
            if (System.currentTimeMillis() >= deadline) return null
            Thread.sleep(150)
        }
    }

    // The State is returned even on failure so its event trace can go into the diagnostic line.
    private class Tried(
        val held: Held?,
        val outcome: WifiJoin.Outcome,
        val covered: Boolean,
        val state: State,
    )

    private fun request(
        serial: String,
        ssid: String,
        password: String,
        bssid: String?,
        attempt: WifiJoin.Attempt,
        foreground: Boolean,
        onCover: () -> Unit,
    ): Tried {
        /**
         * A stored BSSID that MacAddress cannot parse is skipped by runCatching, leaving a request
         * that names only the SSID.
         */
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .apply { if (bssid != null) runCatching { setBssid(MacAddress.fromString(bssid)) } }
            .build()
        val request =
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                // The Card has no internet and that must not count against the network.
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()

        /**
         * Counted down by onAvailable or onUnavailable, whichever comes first; it lets the wait
         * loop end early.
         */
        val done = CountDownLatch(1)
        val state = State()
        var held: Held? = null
        var unavailable = false

        // Location info in the callbacks can only be asked for on Android 12 and up.
        val callback =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Both callback variants handle availability and loss the same way; only this one
                // also receives location info and learns the BSSID.
                object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                    override fun onAvailable(n: Network) {
                        state.event("available")
                        // The Held keeps this callback so the network can later be released by
                        // unregistering it.
                        held = Held(n, this)
                        done.countDown()
                    }

                    override fun onUnavailable() {
                        state.event("unavailable")
                        unavailable = true
                        done.countDown()
                    }

                    override fun onLost(n: Network) {
                        state.event("lost")
                        // lost is set before fire, so a hook registered through Joined.onLost at
                        // the same moment either sees lost or is fired here.
                        state.lost = true
                        state.fire()
                    }

                    override fun onLosing(n: Network, maxMsToLive: Int) = state.event("losing")

                    override fun onBlockedStatusChanged(n: Network, blocked: Boolean) =
                        state.event(if (blocked) "blocked" else "unblocked")

                    override fun onCapabilitiesChanged(
                        n: Network,
                        caps: NetworkCapabilities,
                    ) {
                        // A real BSSID (not the redacted one) is stored so later joins can name the access point.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
                        val seen = (caps.transportInfo as? WifiInfo)?.bssid ?: return
                        // Redacted or unchanged values are ignored, so preferences are written
                        // only when a new real BSSID appears.
                        if (seen == REDACTED_BSSID || seen == prefs.getString(bssidKey(serial), null)) return
                        // The previous value only picks the log message: none means learned,
                        // otherwise changed.
                        val had = prefs.getString(bssidKey(serial), null)
                        prefs.edit().putString(bssidKey(serial), seen).apply()
                        log(
                            if (had == null) {
                                "Wi-Fi: Card's access point learned, later joins name it"
                            } else {
                                "Wi-Fi: the Card's access point changed, the new one is kept"
                            },
                        )
                    }
                }
            } else {
                // Without location info this variant cannot read a BSSID, so it has no
                // onCapabilitiesChanged.
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(n: Network) {
                        state.event("available")
                        held = Held(n, this)
                        done.countDown()
                    }

                    override fun onUnavailable() {
                        state.event("unavailable")
                        unavailable = true
                        done.countDown()
                    }

                    override fun onLost(n: Network) {
                        state.event("lost")
                        state.lost = true
                        state.fire()
                    }

                    override fun onLosing(n: Network, maxMsToLive: Int) = state.event("losing")

                    override fun onBlockedStatusChanged(n: Network, blocked: Boolean) =
                        state.event(if (blocked) "blocked" else "unblocked")
                }
            }

        val started = System.currentTimeMillis()
        try {
            // Android calls onUnavailable if nothing matches within 135 s; the poll loop below may
            // stop sooner at the WifiJoin wait.
            connectivity.requestNetwork(request, callback, 135_000)
        } catch (e: RuntimeException) {
            // TooManyRequestsException when an app holds too many callbacks, or a refused specifier.
            log("Wi-Fi: request refused by Android (${e.javaClass.simpleName})")
            // Nothing was registered, so active is left untouched.
            return Tried(null, WifiJoin.Outcome.REFUSED, false, state)
        }
        /**
         * Recorded only after registration succeeded, so dropStale can release it if this call
         * never does.
         */
        synchronized(LOCK) { active = callback }

        var coverSeen = 0L
        var coverRaised = false
        /**
         * Each 250 ms turn without an answer runs the cover check and the deadline check.
         */
        while (!done.await(250, TimeUnit.MILLISECONDS)) {
            val now = System.currentTimeMillis()

            // In the foreground, a screen covered for a full second counts as Android showing its window.
            if (foreground && !coverRaised) {
                // The cover must hold across consecutive polls: the first covered poll stamps the
                // time, an uncovered poll resets it, and the poll at least 1000 ms after the stamp
                // raises it, e.g. covered from 0 ms raises at the 1000 ms poll.
                val covering = AppScreen.covered()
                if (!covering) {
                    coverSeen = 0
                } else if (coverSeen == 0L) {
                    coverSeen = now
                } else if (now - coverSeen >= 1_000) {
                    state.event("covered")
                    if (!attempt.asks) {
                        log("Wi-Fi: Android seems to be showing its window on an attempt that expected none; waiting for the answer")
                    }
                    // Raised at most once per request; later polls skip the cover check.
                    coverRaised = true
                    // Exceptions from the caller's hook are swallowed so the wait continues.
                    runCatching { onCover() }
                }
            }

            // Recomputed every turn because raising the cover can change the wait WifiJoin allows.
            val deadline = WifiJoin.waitMs(attempt, coverRaised)
            if (now - started >= deadline) break
        }

        val joined = held
        val waitedMs = WifiJoin.waitMs(attempt, coverRaised)
        /**
         * WifiJoin decides the outcome from whether a network arrived, whether Android said
         * unavailable, the elapsed time and the allowed wait.
         */
        val result = WifiJoin.outcome(joined != null, unavailable, System.currentTimeMillis() - started, waitedMs)
        /**
         * A network is kept only when the outcome is JOINED; otherwise its callback is
         * unregistered below even if onAvailable fired.
         */
        if (result == WifiJoin.Outcome.JOINED && joined != null) {
            return Tried(Held(joined.network, joined.callback), result, coverRaised, state)
        }
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        /**
         * active is cleared only if it still points at this callback.
         */
        synchronized(LOCK) { if (active == callback) active = null }
        return Tried(null, result, coverRaised, state)
    }

    /** Drops the callback a previous join left behind. */
    private fun dropStale() {
        // The callback is taken and cleared under the lock, then unregistered outside it.
        val stale = synchronized(LOCK) { active.also { active = null } } ?: return
        runCatching { connectivity.unregisterNetworkCallback(stale) }
        log("Wi-Fi: a request left over was released")
    }

    fun release(joined: Joined) {
        runCatching { connectivity.unregisterNetworkCallback(joined.callback) }
        // Clears active only when it matches, so a newer request's callback is not forgotten.
        synchronized(LOCK) { if (active == joined.callback) active = null }
    }

    // Returns the first IPv4 link address; null when properties are missing or only IPv6 addresses
    // exist.
    private fun ipv4(props: LinkProperties?): InetAddress? = props?.linkAddresses?.map { it.address }?.firstOrNull { it is Inet4Address }

    // Any positive timestamp counts; approval never expires here and is removed only by
    // resetApproval.
    fun approved(serial: String): Boolean = prefs.getLong(approvedKey(serial), 0) > 0

    // The need flag counts only while the serial is not approved.
    fun needsApproval(serial: String): Boolean = !approved(serial) && prefs.getLong(needKey(serial), 0) > 0

    /** Forgets the approval and the access point, so the next connect asks again. */
    fun resetApproval(serial: String) {
        // Writing the need time together with removing approval makes needsApproval true at once.
        prefs.edit()
            .remove(approvedKey(serial))
            .remove(bssidKey(serial))
            .putLong(needKey(serial), System.currentTimeMillis())
            .apply()
    }

    fun markNeedsApproval(serial: String) {
        prefs.edit().putLong(needKey(serial), System.currentTimeMillis()).apply()
    }

    /** Tracks a connect across callbacks and across calls: which events arrived, and the moment we lost it. */
    class State(private val t0: Long = System.currentTimeMillis()) {
        /**
         * Volatile because the callback thread writes it and the caller's thread reads it.
         */
        @Volatile var lost = false

        @Volatile var hook: (() -> Unit)? = null
        private val events = java.util.concurrent.CopyOnWriteArrayList<String>()
        private val fired = java.util.concurrent.atomic.AtomicBoolean(false)

        fun event(name: String) {
            // Capped at 24 entries; later events are dropped.
            if (events.size >= 24) return
            events += "$name@${String.format(java.util.Locale.ROOT, "%.1f", (System.currentTimeMillis() - t0) / 1000.0)}"
        }

        fun fire() {
            val hook = hook ?: return
            // Without a hook nothing happens and fired stays false, so a later hook can still run;
            // compareAndSet lets only one caller run it, and its exceptions are swallowed.
            if (fired.compareAndSet(false, true)) runCatching { hook() }
        }

        fun trace(): String = events.joinToString(" ")
    }

    private fun bssidKey(serial: String) = "wifi_bssid_$serial"

    private fun needKey(serial: String) = "wifi_needs_approval_$serial"

    private fun approvedKey(serial: String) = "wifi_approved_$serial"

    companion object {
        private const val KEY_AP_HIDDEN = "wifi_ap_hidden_at"
        private const val KEY_PRECISE_OFFERED = "wifi_precise_offered"

        /** The BSSID Android reports when it withholds the real one. */
        private const val REDACTED_BSSID = "02:00:00:00:00:00"
        /**
         * LOCK and active live in the companion, so every instance in the process shares them.
         */
        private val LOCK = Any()

        /** The callback of the latest request, released before a new one is filed. */
        private var active: ConnectivityManager.NetworkCallback? = null

        /** True once a join finished without the Card's access point being seen. */
        fun hiddenAccessPoint(context: Context): Boolean =
            context.getSharedPreferences("plaud_note", Context.MODE_PRIVATE).getLong(KEY_AP_HIDDEN, 0) > 0

        /**
         * Only markPreciseOffered sets this flag, and nothing in this class clears it.
         */
        fun preciseOffered(context: Context) = context.getSharedPreferences("plaud_note", Context.MODE_PRIVATE).getBoolean(KEY_PRECISE_OFFERED, false)

        fun markPreciseOffered(context: Context) {
            context.getSharedPreferences("plaud_note", Context.MODE_PRIVATE).edit().putBoolean(KEY_PRECISE_OFFERED, true).apply()
        }

        /**
         * Reads this process's own importance through getMyMemoryState and lets WifiJoin.Standing
         * map it; join calls it after each attempt.
         */
        fun standing(): WifiJoin.Standing {
            val process = android.app.ActivityManager.RunningAppProcessInfo()
            android.app.ActivityManager.getMyMemoryState(process)
            return WifiJoin.Standing.of(process.importance)
        }
    }
}
