/*
 * Keeps one process-wide tunnel engine in line with what the server declares for this device, and
 * brings the tunnel up for invitations. sync asks the account API for the declared intent and
 * saves it in a small prefs store. It then gets one Action from the pure plan function and carries
 * it out by stopping, starting from the stored credential, or fetching a setup key to enrol;
 * joinTunnel makes the same kind of choice through inviteStart. Every start goes through startFor,
 * which calls the engine, records the server and owner host, and binds or clears TunnelRoute. The
 * live device directory and its prefs can be parked under a per-space slot and restored, and the
 * synchronized methods keep these disk moves from interleaving.
 */
package systems.belvivio.app.tunnel

import android.content.Context
import android.content.SharedPreferences
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Demo
import systems.belvivio.app.DirectMode
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.compte.CompteApi
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.home.Spaces
import java.io.File
import kotlin.io.deleteRecursively

/**
 * Owns the process-lifetime tunnel to the conclave network.
 */
object TunnelController {

    /** The NetBird engine the controller drives, swappable for tests. */
    interface Engine {
        /**
         * startFor passes an empty setupKey to reuse the credential already in configDir, or a
         * non-empty one to enrol; a success yields the port and credentials that TunnelRoute.set
         * receives.
         */
        fun start(
            managementUrl: String,
            setupKey: String,
            configDir: String,
            deviceName: String,
        ): Result<Creds>

        fun stop()
        /**
         * running() feeds every plan, restart and resync decision, while connected() is only
         * reported in State.
         */
        fun running(): Boolean
        fun connected(): Boolean

        /** The engine's own word for what it is doing, for diagnostics. Null when unknown. */
        fun status(): String? = null
    }

    /** Bound credentials, mirrored onto [TunnelRoute] while the tunnel is up. */
    data class Creds(val port: Int, val user: String, val pass: String)

    /**
     * What the controller must do to converge on the intent, in one step.
     *
     *  - [NONE]: nothing to do.
     *  - [STOP]: tear down, keep the stored device.
     *  - [START_STORED]: start again with the stored credential.
     *  - [ENROL]: fetch a fresh setup key and start: there is no device to reload.
     *  - [REENROL]: the server moved. Drop the stored device and enrol on the new one
     *    with a fresh key.
     */
    enum class Action { NONE, START_STORED, ENROL, REENROL, STOP }

    /**
     * What to do to follow the declared intent. Pure decision.
     *
     * [enabled] null means no answer: only a stored device known to be enabled is started.
     */
    fun plan(
        enabled: Boolean?,
        hasStoredDevice: Boolean,
        running: Boolean,
        knownEnabled: Boolean = false,
        server: String? = null,
        storedServer: String? = null,
        triedServer: String? = null,
    ): Action = when {
        // With no answer from the server, only the persisted intent can start anything. For
        // example, a stored device with knownEnabled true gives START_STORED, and the same device
        // with knownEnabled false gives NONE.
        enabled == null -> when {
            running -> Action.NONE
            hasStoredDevice && knownEnabled -> Action.START_STORED
            else -> Action.NONE
        }
        // A disabled intent only stops a running engine; the stored device stays on disk.
        enabled == false -> when {
            running -> Action.STOP
            else -> Action.NONE
        }
        // The server moved: enrol again, but only once per server tried.
        hasStoredDevice && serverChanged(server, storedServer) && !sameServer(server, triedServer) ->
            Action.REENROL
        running -> Action.NONE
        hasStoredDevice -> Action.START_STORED
        else -> Action.ENROL
    }

    /**
     * Whether the declaration names another server than the stored device's.
     * A missing server never triggers anything.
     */
    fun serverChanged(server: String?, storedServer: String?): Boolean =
        !server.isNullOrBlank() && !storedServer.isNullOrBlank() &&
            !sameServer(server, storedServer)

    private fun String?.sameServerNorm(): String? =
        takeIf { !it.isNullOrBlank() }?.trim()?.trimEnd('/')?.lowercase()?.ifBlank { null }

    /** Two spellings of the same management server: trailing slash, case, spaces. */
    fun sameServer(a: String?, b: String?): Boolean {
        // A missing side is never equal, so two nulls differ; a null triedServer can therefore
        // never suppress a REENROL.
        val left = a.sameServerNorm() ?: return false
        val right = b.sameServerNorm() ?: return false
        return left == right
    }

    /** The engine, the NetBird binding at runtime or a fake in tests. */
    @Volatile
    private var engine: Engine? = null

    /**
     * Double-checked creation: the volatile read skips the lock once an engine exists, and the
     * second check inside the lock ensures only one NetBirdEngine is built. A fake installed by
     * useEngine is returned as is.
     */
    internal fun engine(): Engine =
        engine ?: synchronized(this) {
            engine ?: NetBirdEngine().also { engine = it }
        }

    /** Test seam: install a fake engine the controller will reuse. */
    internal fun useEngine(e: Engine?) {
        // Setting null makes the next engine() call build a real engine; until then every reader
        // of the field sees no engine and treats the tunnel as not running.
        engine = e
    }

    /**
     * Guards only the listener hookup; the address store is re-initialised on every install call.
     */
    @Volatile
    private var installed = false

    /**
     * Set when a start fails or no setup key comes back, cleared on a successful start and by
     * park; read by state and invite.
     */
    @Volatile
    private var lastError: String? = null

    /**
     * Time of sync's last forced restart, compared against RESTART_MS.
     */
    @Volatile
    private var lastRestart = 0L

    /**
     * Stamped by both sync and maybeResync; maybeResync measures the resync wait from it.
     */
    @Volatile
    private var lastSync = 0L

    /** The engine's word for what it is doing, or null if it has nothing to say. */
    fun tunnelStatus(): String? = engine?.runCatching { status() }?.getOrNull()

    /** Where the engine keeps its device configuration. */
    fun configDir(context: Context): File = File(context.applicationContext.filesDir, DIR)

    /** Whether an enrolled device is stored on disk. */
    fun hasStoredDevice(context: Context): Boolean = File(configDir(context), "netbird.json").isFile

    /** The app's own state, for the status screen. */
    fun state(context: Context): State {
        // Reads the field rather than engine(), so the status screen never creates an engine; the
        // local copy makes both calls hit the same instance.
        val current = engine
        return State(
            TunnelRoute.configured,
            current?.running() == true,
            current?.connected() == true,
            lastError,
            hasStoredDevice(context),
        )
    }

    /**
     * False until a server answer has been saved by sync, or until an invitation succeeds.
     */
    fun knownEnabled(context: Context): Boolean = Prefs.enabled(context)

    /** Hooks the route's answers into the known addresses and the resync cadence, once. */
    fun install(context: Context, settings: AppSettings = AppSettings(context)) {
        // The listener keeps the application context, so it can outlive the caller.
        val app = context.applicationContext
        // Runs before the installed check, so every call re-initialises the store with the current
        // base URL host.
        KnownAddresses.Store.init(app, DirectMode.hostOf(settings.baseUrl))
        if (installed) return
        installed = true
        TunnelRoute.listener = object : TunnelRoute.Listener {
            // An answer through a direct address marks that IP as working; any answer, whatever
            // the path, may then trigger a background resync.
            override fun answered(host: String, path: PathChooser.Path) {
                if (path is PathChooser.Path.Address) {
                    KnownAddresses.Store.update(host) { it.withWorking(path.ip) }
                }
                maybeResync(app)
            }

            // Records an address seen for the host without marking it as working.
            override fun seen(host: String, ip: String) {
                KnownAddresses.Store.update(host) { it.withSeen(ip) }
            }
        }
    }

    private fun maybeResync(context: Context) {
        val now = System.currentTimeMillis()
        // Example: engine down, no stored device, server already answered, tunnel not wanted, and
        // 10 minutes since the last sync. 600000 is below 1800000, so there is no resync.
        if (!shouldResync(
                engine?.running() == true,
                hasStoredDevice(context),
                Prefs.enabled(context),
                Prefs.answered(context),
                now - lastSync,
            )
        ) return
        // Stamped before the thread starts, so a burst of answers spawns at most one thread per
        // wait.
        lastSync = now
        // Runs off the caller's thread with failures swallowed; because sync is synchronized, an
        // overlapping call waits.
        Thread({ runCatching { sync(context) } }, "tunnel-resync").start()
    }

    /** Reconciles the tunnel with what the server declares for this device. */
    @Synchronized
    fun sync(context: Context, settings: AppSettings = AppSettings(context)): State {
        // In demo mode, or when the app is unconfigured, the current state is returned without
        // touching the engine or the server.
        if (!settings.isConfigured || Demo.active) return state(context)
        lastSync = System.currentTimeMillis()
        // When the last known intent was enabled and a device is stored but the engine is down,
        // the device is started with its stored server and no key before the remote call.
        if (startsFirst(engine?.running() == true, hasStoredDevice(context), Prefs.enabled(context))) {
            start(context, settings, null, "")
        }
        val api = CompteApi(settings)
        var remote = api.remote()
        val now = System.currentTimeMillis()
        // A running engine whose remote call gave neither a value nor an unavailable mark is
        // restarted, at most once per RESTART_MS. For example, a restart 45 s ago gives 45000 <
        // 60000, so there is no restart.
        if (mayRestart(engine?.running() == true, remote.value != null || remote.unavailable, now - lastRestart)) {
            lastRestart = now
            stop()
            start(context, settings, null, "")
            // The server is asked again through the restarted tunnel.
            remote = api.remote()
        }
        // The intent is saved only when the server gave one, so a missing answer keeps the
        // previous value for plan's knownEnabled.
        val desired = remote.value?.enabled
        if (desired != null) Prefs.saveEnabled(context, desired)
        if (remote.value != null || remote.unavailable) Prefs.saveAnswered(context)
        // Addresses declared by the server are merged into the entry for the base URL host, with
        // the time they were learned.
        remote.value?.addresses?.let { learned ->
            KnownAddresses.Store.update(DirectMode.hostOf(settings.baseUrl)) {
                it.withLearned(learned, System.currentTimeMillis())
            }
        }
        // When the server is marked unavailable, plan receives false, so a running tunnel is
        // stopped; a plain missing answer passes null.
        val server = remote.value?.server
        when (
            plan(
                if (remote.unavailable) false else desired,
                hasStoredDevice(context),
                engine?.running() == true,
                Prefs.enabled(context),
                server,
                Prefs.server(context),
                Prefs.tried(context),
            )
        ) {
            Action.NONE -> Unit
            Action.STOP -> stop()
            // The declared server is passed along; start prefers it over the saved one and falls
            // back when it is null or blank.
            Action.START_STORED -> start(context, settings, server, "")
            Action.REENROL -> {
                // A failed key request leaves the stored device untouched and records the error,
                // so the next sync plans REENROL again.
                val key = api.newKey()
                val fresh = key.value
                if (fresh == null) {
                    lastError = key.error ?: L.t(R.string.tunnel_controller_cle_installation_indisponible)
                } else {
                    // The key's own server is preferred, then the declared one; an empty result
                    // falls back in start to the saved server.
                    val target = fresh.server.ifBlank { server ?: "" }
                    // The tried server is saved before starting, so if this enrolment fails,
                    // plan's tried check stops the next sync from re-enrolling on the same server.
                    Prefs.saveTried(context, server ?: "")
                    AppLog.append("Tunnel: NetBird server changed, enrolling again")
                    stop()
                    // The engine is stopped before its directory is deleted, so the start below
                    // enrols on an empty directory with the fresh key.
                    configDir(context).deleteRecursively()
                    start(context, settings, target, fresh.key)
                }
            }
            Action.ENROL -> {
                val key = api.newKey()
                val fresh = key.value
                if (fresh == null) {
                    lastError = key.error ?: L.t(R.string.tunnel_controller_cle_installation_indisponible)
                } else {
                    // Nulls and blanks from both servers fall back in start to the saved server.
                    start(context, settings, fresh.server.ifBlank { remote.value?.server }, fresh.key)
                }
            }
        }
        return state(context)
    }

    /** The result of [joinTunnel]: a failure to show, and whether another conclave's
     *  device was held instead of being replaced. */
    data class Joined(val error: String?, val otherConclave: Boolean = false)

    /**
     * How an invitation must start the VPN.
     */
    enum class InviteStart {
        /** This conclave is already up here: nothing to start. */
        RUNNING,

        /** The stored device serves this conclave: start from it, without a key. */
        STORED,

        /** Nothing usable is stored: enrol with the invitation's key on a wiped directory. */
        FRESH,

        /** A device is stored for another conclave: replaced only when asked to. */
        OTHER_CONCLAVE,
    }

    /** The message shown when the device is already linked to another conclave. */
    fun otherConclave(current: String): String =
        L.t(R.string.tunnel_controller_deja_lie_autre_conclave, current, current)

    /**
     * Bring the tunnel up for an invitation, returning a localized error or null on
     * success. Thin wrapper over [joinTunnel] kept for callers that ignore the hold flag.
     */
    fun forInvitation(
        context: Context,
        host: String,
        setupKey: String,
        settings: AppSettings = AppSettings(context),
    ): String? = joinTunnel(context, host, setupKey, settings).error

    /**
     * Bring the tunnel up for an invitation to [host]. A device stored for another
     * conclave is replaced only if [another] is true.
     */
    @Synchronized
    fun joinTunnel(
        context: Context,
        host: String,
        setupKey: String,
        settings: AppSettings = AppSettings(context),
        another: Boolean = false,
    ): Joined {
        // The flag is reset on every call and is set only by invite's hold branch; Joined reports
        // it only together with an error.
        otherHeld = false
        val error = invite(context, host, setupKey, settings, another)
        return Joined(error, error != null && otherHeld)
    }

    /**
     * Written and read only inside the synchronized joinTunnel.
     */
    private var otherHeld = false

    private fun invite(
        context: Context,
        host: String,
        setupKey: String,
        settings: AppSettings,
        another: Boolean,
    ): String? {
        // The route's host counts only while the engine is running.
        val running = engine?.running() == true
        // The linked host is null when the app is unconfigured or the base URL yields a blank
        // host.
        val linked = DirectMode.hostOf(settings.baseUrl).takeIf { settings.isConfigured && it.isNotBlank() }
        when (
            inviteStart(
                linkedHost = linked,
                hasStoredDevice = hasStoredDevice(context),
                runningHost = if (running) TunnelRoute.host else null,
                host = host,
            )
        ) {
            InviteStart.RUNNING -> Unit
            InviteStart.OTHER_CONCLAVE -> {
                // Without permission to replace, the device is left alone and the message names
                // the active account, else the linked host, else the invited host.
                if (!another) {
                    otherHeld = true
                    val linkedName = AccountStore.activeName(context)
                    return otherConclave(linkedName ?: linked ?: host)
                }
                // The other account keeps its place: its device is parked before enrolling.
                AccountStore.cached(context).account?.let { Spaces.remember(context, it) }
                // The device is parked under its owner's slot; when the owner is unknown or has no
                // slot, it is parked under the current space's slot instead, else moved aside to the
                // unowned directory with the engine stopped.
                if (!parkOwned(context)) {
                    val currentKey = Spaces.currentKey(context)
                    if (currentKey != null) {
                        park(context, Spaces.slotOf(currentKey))
                    } else {
                        stop()
                        moveAside(context)
                    }
                }
                // Normally already moved by park; deleting it guarantees the enrolment starts from
                // an empty directory.
                configDir(context).deleteRecursively()
                startFor(context, "https://management.example", setupKey, host)
            }
            InviteStart.STORED -> {
                // The engine is stopped so that the start below reloads the stored device, with an
                // empty key.
                if (running) stop()
                // The stored device's own server, or the default one.
                val device = Prefs.server(context)
                // Without a saved server, the built-in default is used.
                startFor(context, device ?: "https://management.example", "", host)
            }
            InviteStart.FRESH -> {
                if (running) stop()
                // Whatever is stored is wiped, so the invitation's key enrols a new device.
                configDir(context).deleteRecursively()
                startFor(context, "https://management.example", setupKey, host)
            }
        }
        // Success in every branch, including RUNNING, is judged by whether the route has a proxy.
        // With no recorded engine error, a generic not-responding message is returned.
        if (TunnelRoute.socks == null) {
            val raised = lastError ?: return L.t(R.string.tunnel_controller_reseau_prive_ne_repond_pas)
            AppLog.append("Invitation : inscription au r\u00e9seau priv\u00e9 impossible : $raised")
            // The raw engine error goes to the log; the user gets one of three messages, chosen by
            // enrolTrouble.
            return refusal(raised)
        }
        // Saving the intent lets a later sync with no server answer still START_STORED.
        Prefs.saveEnabled(context, true)
        // Show the tunnel as the working path right away.
        TunnelRoute.chooser.answered(PathChooser.Path.Tunnel)
        return null
    }

    /** The message a user gets for an engine's enrolment error, one of three chosen by [enrolTrouble]. */
    fun refusal(raised: String): String = when (enrolTrouble(raised)) {
        EnrolTrouble.KEY_REFUSED -> L.t(R.string.tunnel_controller_invitation_deja_utilisee)
        EnrolTrouble.UNREACHABLE -> L.t(R.string.tunnel_controller_injoignable_inscription)
        EnrolTrouble.OTHER -> L.t(R.string.tunnel_controller_inscription_impossible)
    }

    /** What a failed enrolment is usually about, told from the engine's words. */
    enum class EnrolTrouble { KEY_REFUSED, UNREACHABLE, OTHER }

    /**
     * Why an enrolment failed, from the engine's own words. Unknown words say [EnrolTrouble.OTHER].
     */
    fun enrolTrouble(engine: String): EnrolTrouble {
        // Lowercased substring match, with key words checked first. For example, "setup key
        // expired: deadline exceeded" gives KEY_REFUSED, while "dial tcp: connection refused"
        // gives UNREACHABLE.
        val e = engine.lowercase()
        return when {
            listOf("setup key", "setupkey", "permissiondenied", "permission denied", "expired", "unauthenticated")
                .any { it in e } -> EnrolTrouble.KEY_REFUSED
            listOf("deadline", "timeout", "unavailable", "connection refused", "no such host", "network is unreachable", "dial")
                .any { it in e } -> EnrolTrouble.UNREACHABLE
            else -> EnrolTrouble.OTHER
        }
    }

    /**
     * Which journey an invitation takes, as a pure decision: [linkedHost] is the conclave
     * this app is linked to, [hasStoredDevice] whether the disk holds a device, and
     * [runningHost] what the running tunnel serves.
     */
    fun inviteStart(linkedHost: String?, hasStoredDevice: Boolean, runningHost: String?, host: String): InviteStart = when {
        // A tunnel already serving the invited host wins, whatever is stored; "Club.Example"
        // matches "club.example".
        runningHost?.equals(host, ignoreCase = true) == true -> InviteStart.RUNNING
        // A stored device is only considered when the app is linked; an unlinked app with a stored
        // device goes FRESH and that device is wiped.
        linkedHost != null && hasStoredDevice ->
            if (linkedHost.equals(host, ignoreCase = true)) InviteStart.STORED else InviteStart.OTHER_CONCLAVE
        else -> InviteStart.FRESH
    }

    /**
     * A blank server is treated as missing and falls back to the saved one; the route is bound to
     * the base URL's host.
     */
    private fun start(context: Context, settings: AppSettings, server: String?, setupKey: String) {
        startFor(
            context,
            server?.ifBlank { null } ?: Prefs.server(context),
            setupKey,
            DirectMode.hostOf(settings.baseUrl),
        )
    }

    /**
     * Enrol and start against [url] with [setupKey]; or, with an empty key, start with the
     * stored credential. On success the route is bound to [host].
     */
    private fun startFor(context: Context, url: String?, setupKey: String, host: String) {
        // In demo mode nothing happens and lastError is left unchanged.
        if (Demo.active) return
        // With no server known, the engine is never called.
        if (url == null) {
            lastError = L.t(R.string.tunnel_controller_serveur_netbird_inconnu)
            return
        }
        // The starting flag is raised during the blocking engine call and lowered in finally, even
        // if start throws.
        TunnelRoute.starting = true
        val result = try {
            engine().start(url, setupKey, configDir(context).absolutePath, "device")
        } finally {
            TunnelRoute.starting = false
        }
        result.onSuccess { creds ->
            lastError = null
            // The server is saved only after a success, which makes it the fallback for later
            // starts.
            Prefs.saveServer(context, url)
            // Whether a saved space belongs to another conclave than this one.
            val othersKept = Spaces.saved(context).any {
                !it.host.equals(host, ignoreCase = true) &&
                    !DirectMode.hostOf(it.baseUrl).equals(host, ignoreCase = true)
            }
            // A null result keeps the stored owner; saveHost lowercases the value and ignores
            // blanks.
            ownerAfterStart(Prefs.host(context), host, setupKey.isNotBlank(), othersKept)
                ?.let { Prefs.saveHost(context, it) }
            TunnelRoute.set(creds.port, creds.user, creds.pass, host)
        }.onFailure { e ->
            lastError = e.message ?: L.t(R.string.tunnel_controller_reseau_prive_ne_repond_pas)
            TunnelRoute.clear()
        }
    }

    /** Bring the tunnel down. Credentials are kept. */
    fun stop() {
        // Uses the field directly, so stopping never creates an engine; the stored device and
        // prefs are kept.
        TunnelRoute.clear()
        engine?.stop()
    }

    /**
     * Park the stored device and its prefs under [slot], leaving no live device.
     */
    @Synchronized
    fun park(context: Context, slot: String) {
        // The engine is stopped first so its directory is not in use while it is moved.
        stop()
        val live = configDir(context)
        // Any older copy under this slot is removed so the rename has an empty target.
        parked(context, slot).deleteRecursively()
        if (live.isDirectory) live.renameTo(parked(context, slot))
        val pp = parkedPrefs(context, slot)
        // The slot's prefs are replaced by the live ones, then the live prefs are cleared, so the
        // tunnel starts fresh.
        Prefs.copy(context, pp)
        Prefs.clear(context)
        lastError = null
    }

    /** The conclave the stored device belongs to, or null when unknown. */
    fun identityHost(context: Context): String? = Prefs.host(context)

    /**
     * The owner to record after a tunnel start.
     *
     *  - [known] when [host] is blank.
     *  - on a start from the stored credential: [known] when set, null when other
     *    spaces are kept, [host] otherwise.
     *  - [host] after an enrolment.
     */
    fun ownerAfterStart(known: String?, host: String, enrolled: Boolean, othersKept: Boolean): String? = when {
        // Examples: a blank host keeps known; a stored start with known "a" keeps "a"; a stored
        // start with no known owner and other spaces kept gives null, so no owner is guessed; an
        // enrolment always records host.
        host.isBlank() -> known
        !enrolled -> when {
            known != null -> known
            othersKept -> null
            else -> host
        }
        else -> host
    }

    /**
     * Park the stored device under the slot of the space that owns it.
     * Returns false when there is no device or its owner has no slot.
     */
    @Synchronized
    fun parkOwned(context: Context): Boolean {
        // Each missing piece, whether device, owner host or slot, makes this return false without
        // touching anything.
        if (!hasStoredDevice(context)) return false
        val owner = identityHost(context) ?: return false
        val slot = Spaces.slotOfHost(context, owner) ?: return false
        park(context, slot)
        return true
    }

    /**
     * Parked devices sit beside the live directory as "netbird.space.<slot>".
     */
    private fun parked(context: Context, slot: String) =
        File(context.applicationContext.filesDir, "$DIR.space.$slot")

    /**
     * Each slot gets its own prefs file, named after the main one plus the slot.
     */
    private fun parkedPrefs(context: Context, slot: String) =
        context.applicationContext.getSharedPreferences("$PREFS.$slot", Context.MODE_PRIVATE)

    /**
     * Bring the device parked under [slot] back as the live one. A live device with no
     * owning space is moved aside rather than lost.
     */
    @Synchronized
    fun unpark(context: Context, slot: String) {
        val pd = parked(context, slot)
        // With nothing parked under the slot, the live device stays as it is.
        if (!pd.isDirectory) return
        stop()
        // A live device is first parked under its owner's slot; failing that, it replaces whatever
        // was in the unowned directory.
        if (hasStoredDevice(context) && !parkOwned(context)) moveAside(context)
        // The live path is emptied so the parked directory can be renamed onto it.
        configDir(context).deleteRecursively()
        pd.renameTo(configDir(context))
        val pp = parkedPrefs(context, slot)
        // The live prefs are replaced by the slot's prefs, and the slot's copy is then cleared.
        Prefs.restore(context, pp)
    }

    /** Moves the live device to the unowned directory, replacing whatever was there. */
    private fun moveAside(context: Context) {
        val limbo = File(context.applicationContext.filesDir, DIR + ".unowned")
        limbo.deleteRecursively()
        configDir(context).renameTo(limbo)
    }

    /** Drop the device and prefs parked under [slot]. */
    fun discardParked(context: Context, slot: String) {
        // Both the directory and the slot's prefs are dropped; the live device is not touched.
        parked(context, slot).deleteRecursively()
        parkedPrefs(context, slot).edit().clear().apply()
    }

    /** User reset: back to fresh, dropping the device and all the prefs. */
    fun forget(context: Context) {
        // Stops, deletes the live device and clears every tunnel pref, including the intent,
        // server, tried server and owner.
        stop()
        configDir(context).deleteRecursively()
        Prefs.clear(context)
    }

    /**
     * Whether a running tunnel with no answer may be restarted: at most once a minute.
     */
    fun mayRestart(running: Boolean, answered: Boolean, sinceLastRestartMs: Long): Boolean =
        running && !answered && sinceLastRestartMs >= RESTART_MS

    /**
     * Whether a resync is due while the engine is down. The wait is longer once the
     * server has answered and the tunnel is not wanted.
     */
    fun shouldResync(
        running: Boolean,
        hasStoredDevice: Boolean,
        knownEnabled: Boolean,
        everAnswered: Boolean,
        sinceLastMs: Long,
    ): Boolean = !running && (!hasStoredDevice || knownEnabled) &&
        sinceLastMs >= if (everAnswered && !knownEnabled) RESYNC_ANSWERED_MS else RESYNC_MS

    /**
     * Whether the stored device is started before asking the server.
     */
    fun startsFirst(running: Boolean, hasStoredDevice: Boolean, knownEnabled: Boolean): Boolean =
        !running && hasStoredDevice && knownEnabled

    /** The tunnel's persisted settings. */
    private object Prefs {
        /**
         * Every accessor opens the same private prefs file through the application context.
         */
        private fun p(c: Context): SharedPreferences =
            c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun server(c: Context): String? = p(c).getString("server", null)

        fun saveServer(c: Context, url: String) {
            p(c).edit().putString("server", url).apply()
        }

        // The server a re-enrolment was last attempted on.
        fun tried(c: Context): String? = p(c).getString("tried_server", null)

        fun saveTried(c: Context, url: String) {
            p(c).edit().putString("tried_server", url).apply()
        }

        // The declared intent, persisted.
        fun enabled(c: Context): Boolean = p(c).getBoolean("enabled", false)

        fun saveEnabled(c: Context, v: Boolean) {
            p(c).edit().putBoolean("enabled", v).apply()
        }

        // Whether the server ever answered.
        fun answered(c: Context): Boolean = p(c).getBoolean("answered", false)

        /**
         * Writes only on the first answer, so later syncs do not rewrite the flag.
         */
        fun saveAnswered(c: Context) {
            if (!answered(c)) p(c).edit().putBoolean("answered", true).apply()
        }

        // The conclave the stored device belongs to.
        fun host(c: Context): String? = p(c).getString("host", null)?.takeIf { it.isNotBlank() }

        /**
         * Stored lowercased, so owner comparisons elsewhere match regardless of case.
         */
        fun saveHost(c: Context, host: String) {
            if (host.isNotBlank()) p(c).edit().putString("host", host.lowercase()).apply()
        }

        /**
         * commit writes synchronously, so the cleared prefs are on disk before park or forget
         * returns.
         */
        fun clear(c: Context) {
            p(c).edit().clear().commit()
        }

        /**
         * The target is cleared in the same edit, so it ends as an exact copy of the supported
         * value types.
         */
        fun copy(c: Context, to: SharedPreferences): Boolean {
            val editor = to.edit().clear()
            for ((key, value) in p(c).all) editor.put(key, value)
            return editor.commit()
        }

        /**
         * The source is cleared only after the live prefs have been committed.
         */
        fun restore(c: Context, from: SharedPreferences) {
            val editor = p(c).edit().clear()
            for ((key, value) in from.all) editor.put(key, value)
            editor.commit()
            from.edit().clear().commit()
        }

        /**
         * Only Boolean, String, Int and Long are copied; any other value type is silently left
         * out.
         */
        private fun SharedPreferences.Editor.put(k: String, v: Any?): SharedPreferences.Editor = when (v) {
            is Boolean -> putBoolean(k, v)
            is String -> putString(k, v)
            is Int -> putInt(k, v)
            is Long -> putLong(k, v)
            else -> this
        }
    }

    /** The app's own state, for the status screen. */
    data class State(
        val configured: Boolean,
        val running: Boolean,
        val connected: Boolean,
        val error: String?,
        val enrolled: Boolean = false,
    )

    /**
     * The live device directory under filesDir, and the prefix for parked and unowned copies.
     */
    private const val DIR = "netbird"

    /**
     * The main prefs file name, also the prefix for each slot's prefs file.
     */
    private const val PREFS = "conclave_tunnel"

    // The minimum wait between two restarts.
    const val RESTART_MS = 60_000L

    // Resync wait while the tunnel may be needed.
    const val RESYNC_MS = 120_000L

    // Resync wait once the server answered and the tunnel is not wanted.
    const val RESYNC_ANSWERED_MS = 1_800_000L

}
