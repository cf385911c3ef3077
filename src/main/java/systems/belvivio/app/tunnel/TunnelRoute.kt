/*
 * Routes every API call to the Conclave host over one of three kinds of path: the Netbird SOCKS5
 * tunnel, a direct connection, or learned fallback IPs. Any other host goes straight through.
 * `set`/`clear` and `useFallbacks` hold the shared routing state, and `interceptor` reads it on
 * each call. Idempotent requests (GET and HEAD) are sent on all kept paths at once through
 * `raced`, with one delayed retry. Other requests try one path at a time through `inTurn`.
 * Whichever path answers feeds `chooser`, `lastPath`, `lastTrace` and `listener`, and `events`
 * records which IP a direct connection actually opened.
 */
package systems.belvivio.app.tunnel

import android.os.Looper
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import systems.belvivio.app.DirectMode
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Sélecteur partagé : envoie l'appel API par le tunnel Netbird (SOCKS5) s'il existe,
 * sinon direct ou par les adresses de secours apprises. Tous les appels API au serveur
 * passent par ici.
 *
 * S'active UNIQUEMENT pour le host Conclave (`set`, `useFallbacks`) : les autres hôtes
 * (téléchargement d'APK, etc.) ne passent pas par le tunnel.
 */
object TunnelRoute {
    /**
     * Non-null only while a tunnel is up; the interceptor treats null as having no tunnel path at
     * all.
     */
    @Volatile var socks: Socks5.Credentials? = null
    /**
     * Kept lowercase by `set`, so it compares directly against the lowercased request host.
     */
    @Volatile var host: String? = null
    val socksPort: Int? get() = socks?.port
    /**
     * Needs both credentials and a non-blank host; credentials alone route nothing because the
     * interceptor also matches the host.
     */
    val configured: Boolean get() = socks != null && !host.isNullOrBlank()

    /** Le tunnel est en cours d'établissement. */
    @Volatile
    var starting: Boolean = false

    /**
     * Dit si un VPN est actif ; lu par [nameNetbirdOnly].
     */
    @Volatile
    var vpnActive: () -> Boolean = { false }

    fun set(port: Int, user: String, pass: String, host: String) {
        // Comparaison insensible à la casse : la route SOCKS s'active seulement si
        // l'hôte demandé est celui du serveur (sinon le tunnel ne doit pas
        // servir d'autres endpoints). OkHttp envoie l'hôte en minuscules — sans ce
        // normalisage cette comparaison ne revient jamais et le tunnel reste inactif.
        this.host = host.trim().lowercase()
        // Written after `host`: both fields are volatile, so a thread that sees the new
        // credentials also sees the matching host.
        socks = Socks5.Credentials(port, user, pass)
    }

    /**
     * Credentials are cleared first, so a concurrent reader finds no tunnel before the host
     * disappears.
     */
    fun clear() { socks = null; host = null }

    /**
     * Fixe les IP de secours apprises depuis Conclave pour l'hôte donné. Un hôte absent
     * ou vide efface la liste.
     */
    fun useFallbacks(host: String?, ips: List<String>) {
        // For example, " Api.Example.org " becomes "api.example.org", while null or "  " becomes
        // null.
        fallbackHost = host?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
        // With no usable host the list is emptied even when `ips` is not, so fallback IPs never
        // stay attached to an unknown name.
        fallbacks = if (fallbackHost == null) emptyList() else ips
    }

    /**
     * État courant du chemin vers Conclave. Écrit par [noteAnswered].
     */
    @Volatile var lastPath: PathChooser.Path? = null
        private set
    /** Depuis quand [lastPath] porte cette valeur. */
    @Volatile var lastPathSince = 0L
        private set

    /**
     * L'IP réelle de la dernière connexion directe vers Conclave, relevée par [events].
     */
    @Volatile private var lastDirectAddress: String? = null

    /**
     * L'anatomie du dernier appel vers Conclave (chemin, adresse, source de l'adresse,
     * protocole, handshake TLS, latence, empreinte). Écrit par [noteTrace].
     */
    @Volatile var lastTrace: NetTrace? = null
        private set

    /**
     * Les IP de secours apprises depuis Conclave pour l'hôte utilisé.
     */
    @Volatile var fallbackHost: String? = null
        private set
    @Volatile var fallbacks: List<String> = emptyList()
        private set

    /**
     * Observe le chemin qui a répondu pour un hôte, et l'IP vue sur une connexion directe.
     */
    interface Listener {
        fun answered(host: String, path: PathChooser.Path)
        fun seen(host: String, ip: String)
    }

    /**
     * Called on the request thread that got the answer or opened the connection, so
     * implementations must return quickly.
     */
    @Volatile var listener: Listener? = null

    /**
     * Shared by every call; it learns from `answered` and `failed` to order the next call's paths.
     */
    val chooser = PathChooser()

    /**
     * Prefers the tunnel host and falls back to the host the fallback IPs were learned for.
     */
    fun conclaveHost(): String? = host ?: fallbackHost

    /** Retient le chemin qui a répondu, et depuis quand il répond. */
    internal fun noteAnswered(path: PathChooser.Path, now: Long = System.currentTimeMillis()) {
        // The timestamp only moves when the path changes. For example, Direct at 1000 followed by
        // Direct at 5000 keeps 1000, and Tunnel at 6000 resets it to 6000.
        if (path != lastPath) {
            lastPath = path
            lastPathSince = now
        }
    }

    private fun noteTrace(name: String, path: PathChooser.Path, response: Response, startedAt: Long) {
        // Errors are swallowed, so building the trace can never fail the call that was just
        // answered.
        runCatching {
            val inventory = KnownAddresses.Store.current()
            // The address shown depends on the path: the last IP seen by `events` for Direct, the
            // stored Netbird address for Tunnel, and the IP itself for a fallback.
            val direct = when (path) {
                PathChooser.Path.Direct -> lastDirectAddress
                PathChooser.Path.Tunnel -> inventory?.netbird
                is PathChooser.Path.Address -> path.ip
            }
            // Latency is measured from send to receipt and clamped at zero, so 1200 and 1450 give
            // 250 and skewed clocks give 0.
            lastTrace = NetTrace(
                host = name,
                path = path,
                address = direct,
                source = NetTrace.source(path, inventory),
                socksPort = socksPort.takeIf { path == PathChooser.Path.Tunnel },
                protocol = response.protocol.toString(),
                tls = NetTrace.tls(response.handshake),
                at = startedAt,
                rttMs = (response.receivedResponseAtMillis - response.sentRequestAtMillis).coerceAtLeast(0),
                pin = ConclavePins.verdict(name),
            )
        }
    }

    /**
     * Laisse au tunnel une chance de partir avant qu'un appel ne passe en direct.
     */
    internal fun awaitTunnel(
        waitMs: Long = TUNNEL_WAIT_MS,
        canceled: () -> Boolean = { false },
    ): Boolean {
        // Polls every 50 ms. It returns at once if no tunnel is starting, and gives up after
        // `waitMs`, on cancel, or on interrupt.
        val deadline = System.currentTimeMillis() + waitMs
        while (socks == null && starting && System.currentTimeMillis() < deadline && !canceled()) {
            try {
                Thread.sleep(50)
            } catch (_: InterruptedException) {
                // The interrupt flag is restored so the caller still sees it; the loop then ends
                // and reports the current tunnel state.
                Thread.currentThread().interrupt()
                break
            }
        }
        // Returns true only if credentials actually arrived, not merely because waiting ended.
        return socks != null
    }

    /**
     * Les connexions gardées avant un changement de réseau ne doivent pas servir au suivant :
     * on évacue tout, et on oublie ce que [nameNetbirdOnly] avait retenu.
     */
    fun refresh() {
        // Every client here is built from `tunnelBase` through `newBuilder`, which shares its
        // connection pool, so one eviction drops pooled connections for all paths.
        runCatching { tunnelBase.connectionPool.evictAll() }
        // A zero timestamp makes the next off-main-thread check resolve the name again.
        netbirdOnlyAt = 0L
    }

    /** La mémoire de [nameNetbirdOnly], valable [NETBIRD_ONLY_MS]. */
    @Volatile private var netbirdOnlyFor: String? = null
    @Volatile private var netbirdOnlyAt = 0L
    @Volatile private var netbirdOnlyValue = false

    /**
     * Each call waits for a starting tunnel, works out its tunnel and fallback options, and then
     * picks a plain pass-through, a sequential try or a race.
     */
    val interceptor = Interceptor { chain ->
        val name = chain.request().url.host.lowercase()
        awaitTunnel {
            chain.call().isCanceled()
        }
        // The tunnel is offered only when the request host equals the tunnel host, so other hosts
        // never use SOCKS.
        val creds = socks?.takeIf { host == name }
        fun fallbackAddresses(): List<String> {
            return if (fallbackHost == name) fallbacks else emptyList()
        }
        // Fallback IPs apply only when they were learned for this exact host; otherwise the list
        // is empty.
        val ips = fallbackAddresses()
        // Hôte non concerné (téléchargement d'APK, etc.) ou sans chemin de rechange :
        // requête directe sans perturbation du flux existant.
        if (creds == null && ips.isEmpty()) {
            val started = System.currentTimeMillis()
            val response = try {
                chain.proceed(chain.request())
            } catch (pinMismatch: ConclavePins.PinMismatchException) {
                // Recovery after a pin mismatch needs a stored signing key and a successful
                // refetch of the pin. It then replays the call exactly once, and any second
                // mismatch propagates.
                val pinned = ConclavePins.Store.get(name)
                if (pinned?.signKey == null ||
                    !ConclavePins.fetch(
                        name,
                        tunnelBase.newBuilder()
                            .connectTimeout(
                                chain.connectTimeoutMillis().toLong(),
                                TimeUnit.MILLISECONDS,
                            )
                            .build(),
                        true,
                    )
                ) {
                    throw pinMismatch
                }
                chain.proceed(chain.request())
            }
            // Traces and path state are recorded only for the Conclave host, so pass-through hosts
            // leave them untouched.
            if (name == conclaveHost()) {
                noteTrace(name, PathChooser.Path.Direct, response, started)
                noteAnswered(PathChooser.Path.Direct)
                listener?.answered(name, PathChooser.Path.Direct)
            }
            ConclavePins.maybeRefresh(name, chain.request().url.encodedPath)
            response
        }
        else when {
            // Écriture non rejouable : une tentative la JOUE. Elle ne court pas — sinon
            // la course enverrait le même message par chaque chemin gardé.
            chain.request().method != "GET" &&
                chain.request().method != "HEAD" ->
                inTurn(chain, name, creds, ips)

            else -> {
                // The clock starts before the race, so the retry window includes the time the
                // first race spent.
                val started = System.currentTimeMillis()
                try {
                    raced(chain, name, creds, ips)
                } catch (lost: IOException) {
                    // Retries only a plain network loss that happened within 12 s and while the
                    // call is still wanted. A failure after 3 s is retried, and one after 12 s is
                    // thrown.
                    if (lost is ConclavePins.PinMismatchException ||
                        chain.call().isCanceled() ||
                        System.currentTimeMillis() - started >= RETRY_WITHIN_MS
                    ) throw lost
                    // Evicting the pool before the retry keeps the second race from reusing
                    // connections that just failed.
                    refresh()
                    val pause = System.currentTimeMillis() + RETRY_PAUSE_MS
                    while (System.currentTimeMillis() < pause) {
                        // The one-second pause is checked in 50 ms steps so that a cancel ends the
                        // wait early with the original error.
                        if (chain.call().isCanceled()) throw lost
                        try { Thread.sleep(50) } catch (_: InterruptedException) {
                            Thread.currentThread().interrupt(); throw lost
                        }
                    }
                    // Tunnel credentials and fallbacks are read again, so a tunnel that came up or
                    // went away during the pause is taken into account.
                    raced(chain, name, socks?.takeIf { host == name }, fallbackAddresses())
                }
            }
        }
    }

    /**
     * Essaie les chemins les uns après les autres : réservé à ce qui ne peut pas se répéter
     * sans dommage. Le reste court, via [raced].
     */
    private fun inTurn(
        chain: Interceptor.Chain,
        name: String,
        creds: Socks5.Credentials?,
        ips: List<String>,
    ): Response {
        // Collects each failed path with its error, in the order they were tried, for `reported`.
        val failures = mutableListOf<Pair<PathChooser.Path, IOException>>()
        // Paths come from `chooser` in preference order, and Direct is left out when the name
        // resolves only to a Netbird address.
        for (path in chooser.order(creds != null, ips, directUnreachable(name, creds != null))) {
            if (chain.call().isCanceled()) throw reported(failures, canceled = true)
            try {
                val started = System.currentTimeMillis()
                // The client is built lazily, so a path that never needs a separate client builds
                // none.
                val pinned: () -> OkHttpClient = when (path) {
                    PathChooser.Path.Direct -> {
                        { tunnelBase.newBuilder().connectTimeout(
                            chain.connectTimeoutMillis().toLong(), TimeUnit.MILLISECONDS,
                        ).build() }
                    }
                    // If the tunnel vanished, this path is skipped without being counted as a
                    // failure.
                    PathChooser.Path.Tunnel -> creds?.let { { viaTunnel(it, chain) } } ?: continue
                    is PathChooser.Path.Address -> { { viaAddress(name, path.ip, chain) } }
                }
                val response = try {
                    // Direct goes through `chain.proceed`, which keeps the outer call's
                    // interceptors. The other paths run as a separate call on their own client.
                    if (path == PathChooser.Path.Direct) chain.proceed(chain.request())
                    else pinned().newCall(chain.request()).execute()
                } catch (pinMismatch: ConclavePins.PinMismatchException) {
                    // Same pin recovery as the pass-through case: refetch with this path's client
                    // and replay once.
                    if (ConclavePins.Store.get(name)?.signKey == null ||
                        !ConclavePins.fetch(name, pinned(), true)
                    ) throw pinMismatch
                    if (path == PathChooser.Path.Direct) chain.proceed(chain.request())
                    else pinned().newCall(chain.request()).execute()
                }
                // Success is reported to `chooser` before returning, so the next call's order
                // favours this path.
                chooser.answered(path)
                if (name == conclaveHost()) {
                    noteAnswered(path)
                    noteTrace(name, path, response, started)
                }
                listener?.answered(name, path)
                ConclavePins.maybeRefresh(name, chain.request().url.encodedPath)
                return response
            } catch (e: IOException) {
                // Any IO error, pin mismatches included, marks the path failed and moves on to the
                // next one.
                chooser.failed(path)
                failures += path to e
            }
        }
        // Reached when every path failed, or when there were no paths at all.
        throw reported(failures)
    }

    /**
     * Lance l'appel ; sur une faute d'empreinte, relit l'empreinte du serveur épinglé
     * par [client] et rejoue l'appel une fois.
     */
    private fun pinned(name: String, client: () -> OkHttpClient, call: () -> Response): Response =
        try {
            // A second mismatch on the replay is not caught here; it reaches the caller.
            call()
        } catch (pinMismatch: ConclavePins.PinMismatchException) {
            if (ConclavePins.Store.get(name)?.signKey == null ||
                !ConclavePins.fetch(name, client(), true)
            ) throw pinMismatch
            call()
        }

    /**
     * La tentative d'un chemin, prête à courir : elle passe par [pinned], et note qu'une
     * réponse est arrivée.
     */
    private class Attempt(
        private val answered: AtomicBoolean,
        private val name: String,
        private val client: OkHttpClient,
        private val request: Request,
    ) : PathRace.Attempt<Response> {
        @Volatile private var call: Call? = null

        override val sent: Boolean get() = answered.get()

        override fun cancel() { call?.cancel() }

        /**
         * The shared flag is set only after a full response object returns, including one that
         * needed a pin replay.
         */
        override fun run(): Response {
            val response = TunnelRoute.pinned(name, { client }) {
                client.newCall(request).also { call = it }.execute()
            }
            answered.set(true)
            return response
        }
    }

    /** Note qu'une réponse a commencé d'arriver sur ce chemin. */
    private class AttemptWatch(private val seen: AtomicBoolean) : EventListener() {
        /**
         * Sets the same flag as `Attempt` as soon as response headers or the body begin, before
         * `execute` returns.
         */
        override fun responseHeadersStart(call: Call) { seen.set(true) }
        override fun responseBodyStart(call: Call) { seen.set(true) }
    }

    /**
     * Envoie l'appel sur tous les chemins gardés à la fois — le premier à répondre
     * gagne, les autres sont abandonnés.
     */
    private fun raced(
        chain: Interceptor.Chain,
        name: String,
        creds: Socks5.Credentials?,
        ips: List<String>,
    ): Response {
        // Every attempt shares this request, so the winner carries the original URL and method.
        val request = chain.request()

        // The race timeout is a third of the read timeout, but never below 6 s. A 30000 ms read
        // timeout gives 10000, and 10000 gives 6000.
        val won = try {
            PathRace.run(
                chooser.order(
                    creds != null,
                    ips,
                    directUnreachable(name, creds != null),
                ),
                { path -> attempt(chain, name, path, creds) },
                { chain.call().isCanceled() },
                { it.close() },
                quietMs = maxOf(6_000L, chain.readTimeoutMillis() / 3L),
            )
        } catch (lost: PathRace.Lost) {
            // Failures are cast back to `PathChooser.Path` so that `reported` can rank them.
            throw reported(lost.failures.map { (path, e) -> (path as PathChooser.Path) to e }, lost.canceled)
        }

        // Only paths that failed are marked; paths still running when another won are left
        // unrated.
        for ((path, _) in won.failed) chooser.failed(path)
        val path = won.path
        val response = won.value
        chooser.answered(path)
        if (name == conclaveHost()) {
            noteAnswered(path)
            // The trace start uses the winner's send time rather than the race start.
            noteTrace(name, path, response, response.sentRequestAtMillis)
        }
        listener?.answered(name, path)
        ConclavePins.maybeRefresh(name, request.url.encodedPath)
        return response
    }

    /**
     * Choisit l'erreur à remonter : une faute d'empreinte d'abord, sinon la dernière
     * d'un chemin qui n'est pas une adresse de secours, sinon un message général.
     *
     * [canceled] quand plus personne n'attend l'appel.
     */
    internal fun reported(
        failures: List<Pair<PathChooser.Path, IOException>>,
        canceled: Boolean = false,
    ): IOException {
        // Cancellation wins over every recorded failure.
        if (canceled) return IOException("Canceled")
        failures.firstOrNull { it.second is ConclavePins.PinMismatchException }
            ?.let { return it.second }
        // Picks the last non-fallback failure. With Tunnel failing first and then a fallback IP,
        // the Tunnel error is reported.
        failures.lastOrNull { it.first !is PathChooser.Path.Address }
            ?.let { return it.second }
        // Aucun chemin essayé, ou seules les adresses de secours ont échoué.
        return if (failures.isEmpty()) IOException(
            L.t(R.string.path_race_aucun_chemin_vers_conclave),
        ) else {
            IOException(
                L.t(R.string.tunnel_route_adresse_secours_sans_reponse_conclave),
            )
        }
    }

    /** Prépare la tentative d'un chemin pour [PathRace]. */
    private fun attempt(
        chain: Interceptor.Chain,
        name: String,
        path: PathChooser.Path,
        creds: Socks5.Credentials?,
    ): PathRace.Attempt<Response> {
        // The flag is created per attempt and shared between `Attempt` and `AttemptWatch`.
        val request = chain.request()
        val answered = AtomicBoolean(false)
        val watch = AttemptWatch(answered)
        val client =
            when (path) {
                // The Direct client is built from `tunnelBase` with the call's timeouts, not
                // through `chain.proceed`, so it can run beside the other attempts.
                PathChooser.Path.Direct -> direct(chain)
                PathChooser.Path.Tunnel -> {
                    // If the tunnel disappeared between ordering and preparation, this attempt
                    // fails at once with an IOException.
                    val creds = creds ?: throw IOException("tunnel retiré")
                    viaTunnel(creds, chain)
                }
                is PathChooser.Path.Address -> viaAddress(name, path.ip, chain)
            }
            .newBuilder()
            .eventListener(watch)
            .build()
        // Nothing is sent until the race runs the attempt.
        return Attempt(answered, name, client, request)
    }

    /** Le branchement direct d'un appel, celui qu'on prête à la course. */
    private fun direct(chain: Interceptor.Chain) = tunnelBase.newBuilder()
        .connectTimeout(chain.connectTimeoutMillis().toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(chain.readTimeoutMillis().toLong(), TimeUnit.MILLISECONDS)
        .writeTimeout(chain.writeTimeoutMillis().toLong(), TimeUnit.MILLISECONDS)
        .build()

    /**
     * Meant to be registered on clients whose direct connections should be observed.
     */
    val events: EventListener = object : EventListener() {
        /**
         * La seule trace de quelle IP a vraiment ouvert la connexion : une résolution
         * peut en donner plusieurs. On l'attrape ici, à la bonne adresse, plutôt que de
         * deviner la première du DNS.
         */
        override fun connectEnd(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?,
        ) {
            // Skips connections made through a proxy, since their socket address is not the
            // server's.
            if (proxy.type() != Proxy.Type.DIRECT) return
            val name = call.request().url.host.lowercase()
            // Observes only the Conclave host and hosts in direct mode.
            if (name != conclaveHost() && !DirectMode.isDirect(name)) return
            // Returns early when `KnownAddresses.seenAddress` gives no value for the connected
            // address.
            val ip = KnownAddresses.seenAddress(inetSocketAddress.address) ?: return
            // Only the Conclave host updates the address used by `noteTrace`; direct-mode hosts
            // only reach the listener.
            if (name == conclaveHost()) lastDirectAddress = ip
            listener?.seen(name, ip)
        }
    }

    /** Client de base : [ConclavePins.interceptor] vérifie l'empreinte de chaque serveur. */
    private val tunnelBase by lazy {
        // Built on first use. Every derived client inherits the pin-checking network interceptor
        // and shares this pool.
        OkHttpClient.Builder().addNetworkInterceptor(ConclavePins.interceptor).build()
    }

    /**
     * Client qui joint [name] par l'IP donnée, avec les délais de l'appel.
     */
    internal fun viaAddress(name: String, ip: String, chain: Interceptor.Chain): OkHttpClient =
        addressClient(
            tunnelBase,
            name,
            ip,
            chain.connectTimeoutMillis().toLong(),
            chain.readTimeoutMillis().toLong(),
            chain.writeTimeoutMillis().toLong(),
        )

    /**
     * The request URL keeps `name`, and only the lookup goes through `PinnedDns` with `ip`. The
     * connect timeout is capped at 5000 ms, with zero treated as 5000. For example, 0 and 10000
     * both give 5000, while 3000 stays 3000.
     */
    internal fun addressClient(
        base: OkHttpClient,
        name: String,
        ip: String,
        connectMs: Long,
        readMs: Long,
        writeMs: Long,
    ) = base.newBuilder()
        .proxy(Proxy.NO_PROXY)
        .dns(PinnedDns(name, ip))
        .connectTimeout(
            (connectMs.takeIf { it > 0L } ?: FALLBACK_CONNECT_MS).coerceAtMost(FALLBACK_CONNECT_MS),
            TimeUnit.MILLISECONDS,
        )
        .readTimeout(readMs, TimeUnit.MILLISECONDS)
        .writeTimeout(writeMs, TimeUnit.MILLISECONDS)
        .build()

    /** Client par le tunnel Netbird (SOCKS5, le nom est gardé tel quel pour l'autre bout). */
    private fun viaTunnel(creds: Socks5.Credentials, chain: Interceptor.Chain): OkHttpClient =
        tunnelBase.newBuilder()
            .proxy(Proxy.NO_PROXY)
            .socketFactory(Socks5.Factory(creds))
            .dns(Socks5.KeepName)
            .connectTimeout(chain.connectTimeoutMillis().toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(chain.readTimeoutMillis().toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(chain.writeTimeoutMillis().toLong(), TimeUnit.MILLISECONDS)
            .build()

    /**
     * Le direct est inutile quand le tunnel existe et que le nom ne se résout qu'en
     * adresse Netbird.
     */
    internal fun directUnreachable(name: String, tunnel: Boolean): Boolean =
        tunnel && nameNetbirdOnly(name)

    /**
     * Vrai si ce nom ne se résout aujourd'hui qu'en adresse Netbird. Sur le fil principal,
     * seule la mémoire est lue : pas de résolution.
     */
    fun nameNetbirdOnly(name: String): Boolean {
        // A blank name is never treated as Netbird-only, and it is not cached.
        if (name.isBlank()) return false
        val now = System.currentTimeMillis()
        // The cached answer is reused for 60 s, but only for the same name; a different name
        // replaces the single cached entry.
        if (netbirdOnlyFor == name && now - netbirdOnlyAt < NETBIRD_ONLY_MS)
            return netbirdOnlyValue
        // On the main thread no lookup is done. It returns the cached value for this name whatever
        // its age, or false.
        if (Looper.myLooper() == Looper.getMainLooper())
            return netbirdOnlyFor == name && netbirdOnlyValue
        // A failed lookup counts as resolving to nothing.
        val resolved = runCatching { InetAddress.getAllByName(name).mapNotNull(InetAddress::getHostAddress) }
            .getOrDefault(emptyList())
        // If the VPN check throws, the VPN is assumed active.
        val vpn = runCatching(vpnActive).getOrDefault(true)
        val netbirdOnly = PathChooser.netbirdOnly(resolved, vpnActive = vpn)
        // The cache entry is replaced only after a real resolution.
        netbirdOnlyFor = name
        netbirdOnlyAt = now
        netbirdOnlyValue = netbirdOnly
        return netbirdOnly
    }

    /**
     * The longest time a call waits for a starting tunnel.
     */
    const val TUNNEL_WAIT_MS = 10_000L
    /**
     * The pause before the single retry of a failed race.
     */
    const val RETRY_PAUSE_MS: Long = 1_000L
    /**
     * A race that failed after this long is not retried.
     */
    const val RETRY_WITHIN_MS: Long = 12_000L
    /**
     * The upper bound for the connect timeout on fallback IPs.
     */
    const val FALLBACK_CONNECT_MS: Long = 5_000L
    /**
     * How long a Netbird-only verdict stays fresh off the main thread.
     */
    private const val NETBIRD_ONLY_MS: Long = 60_000L
}
