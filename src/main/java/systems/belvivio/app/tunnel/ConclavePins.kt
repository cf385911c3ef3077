/*
 * Keeps per-host SHA-256 SPKI fingerprints for the Conclave server and decides, for each TLS
 * connection, whether the presented key is verified, may be learned, or must be refused. The
 * OkHttp interceptor hashes the leaf certificate and calls check before sending. It calls learn
 * only after an authenticated 2xx response, while strict QR anchors throw PinMismatchException
 * instead. Signed tables fetched from PATH must pass accept and acceptPq (Ed25519, a rising
 * counter and an optional composite post-quantum signature) before Store.put replaces the record.
 * Store keeps records, a capped history and pairing anchors staged until commit, and persists
 * records and history once Store.init has supplied a context.
 */
package systems.belvivio.app.tunnel

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.Ed25519

/**
 * Épinglage TLS du Conclave : empreintes SPKI mémorisées par hôte, posées par
 * le QR d'appairage, au premier contact, ou par une table signée par la clé
 * d'identité du Conclave.
 */
object ConclavePins {

    /** Nombre maximal de clés gardées dans l'historique d'un hôte. */
    const val HISTORY_MAX = 24

    /** Chemin de la table signée des clés. */
    const val PATH = "/api/conclave/tls-pins"

    /** Préfixe des empreintes, identique à OkHttp. */
    const val PREFIX = "sha256/"

    /** Cadence de rafraîchissement de la table signée. */
    const val REFRESH_MS = 12L * 3_600_000L

    /** Délai avant une nouvelle tentative après un échec. */
    const val RETRY_MS = 3_600_000L

    /**
     * Date du dernier refus pour clé inattendue ; `0` : rien à signaler.
     * Remise à zéro par `check(…)` dès qu'une clé connue se présente.
     */
    @Volatile
    var lastMismatchAt: Long = 0L
        private set

    /**
     * State for logOnce: the last line written to AppLog and when, used to suppress an identical
     * line for 10 minutes.
     */
    @Volatile private var loggedLine: String = ""
    @Volatile private var loggedAt: Long = 0L

    /** Hôte du Conclave dont on accepte d'apprendre la clé au premier contact. */
    @Volatile
    var trustedHost: () -> String? = { TunnelRoute.conclaveHost() }

    /**
     * Last verdict per lowercased host, kept only in memory; written by check and learn, read by
     * verify, pinState and sheetLine.
     */
    private val verdicts = ConcurrentHashMap<String, Verdict>()

    /**
     * Vérifie la clé présentée avant d'envoyer la requête ; une clé nouvelle
     * n'est apprise que si une requête authentifiée a abouti avec elle.
     */
    val interceptor = okhttp3.Interceptor { chain ->
        val request = chain.request()
        // Without a connection (as in an application-level OkHttp interceptor) or a handshake
        // certificate there is nothing to hash, so the request goes out unchecked.
        val connection = chain.connection()
        if (connection == null) {
            chain.proceed(request)
        } else {
            val cert = connection.handshake()?.peerCertificates?.firstOrNull()
            if (cert == null) {
                chain.proceed(request)
            } else {
                // A request counts as recovery only when it carries the Recovery tag, is a GET on
                // PATH and has no Authorization header, so a tagged authenticated call still gets
                // the strict refusal.
                val forced = request.tag(Recovery::class.java) != null &&
                    request.method == "GET" &&
                    request.url.encodedPath == PATH &&
                    request.header("Authorization") == null
                val host = request.url.host
                val seen = spki(cert)
                // check runs before proceed, so a strict refusal throws here and the request is
                // never sent.
                val decision = check(host, seen, recovery = forced)
                val response = chain.proceed(request)
                // Learning waits for the response: only an Authorization-bearing request answered
                // with 2xx over this key stores it; a changed key without that proof is only
                // logged.
                if (decision == Decision.LEARN_FIRST || decision == Decision.LEARN_CHANGED) {
                    val changed = decision == Decision.LEARN_CHANGED
                    if (proves(request.header("Authorization") != null, response.code)) {
                        learn(host, seen, changed)
                    } else if (changed) {
                        unproven(System.currentTimeMillis())
                    }
                }
                response
            }
        }
    }

    /** Dates de dernière tentative de rafraîchissement, par hôte. */
    private val refreshedAt = ConcurrentHashMap<String, Long>()

    /** Un seul rafraîchissement à la fois. */
    private val refreshing = AtomicBoolean(false)

    /** Tag d'une requête de récupération de la table signée. */
    object Recovery

    /**
     * UNPINNED: no record and not the trusted host; VERIFIED: a listed key; LEARN_FIRST and
     * LEARN_CHANGED: a learnable key, first or replacing; RECOVERY: an unknown key on a recovery
     * request.
     */
    enum class Decision { UNPINNED, VERIFIED, LEARN_FIRST, LEARN_CHANGED, RECOVERY }

    /**
     * Verdict de la dernière vérification pour un hôte.
     * [PRIMARY]/[BACKUP] : clé principale ou de secours reconnue. [RECORDED] :
     * première clé enregistrée. [RELEARNED] : nouvelle clé enregistrée après
     * un changement. [RECOVERY] : récupération en cours. [NONE] : aucune clé gardée.
     */
    enum class Verdict { PRIMARY, BACKUP, RECORDED, RELEARNED, RECOVERY, NONE }

    /**
     * Getters resolve the localized text at each read, so a language change is picked up.
     */
    val MISMATCH: String get() = L.t(R.string.conclave_pins_conclave_ne_presente_pas_sa)

    val MISMATCH_HELP: String get() = L.t(R.string.conclave_pins_reliez_ce_telephone_avec_qr)

    /**
     * The message is resolved once, when the exception is built.
     */
    class PinMismatchException(val host: String) : SSLPeerUnverifiedException(MISMATCH)

    /** Ajoute la clé principale de [record] à l'historique si elle diffère de la dernière vue. */
    fun remembered(history: List<Seen>, record: Record): List<Seen> {
        // Only the primary pin is recorded. Example: history [A, B] with record pins [B, C] stays
        // unchanged; with pins [C] it becomes [A, B, C], trimmed to the last HISTORY_MAX (24)
        // entries.
        val pin = record.pins.firstOrNull() ?: return history
        if (history.lastOrNull()?.pin == pin) return history
        return (history + Seen(pin, record.source, record.anchor, record.seq, record.at)).takeLast(HISTORY_MAX)
    }

    /**
     * Hashes the certificate's encoded public key (its X.509 SubjectPublicKeyInfo form) with
     * SHA-256 and Base64-encodes the 32 bytes behind PREFIX, the same shape validPin accepts.
     */
    fun spki(cert: java.security.cert.Certificate): String =
        PREFIX + Base64.getEncoder()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded))

    /** Une empreinte post-quantique bien formée. */
    fun validPqFingerprint(q: String?): Boolean = q != null && CompositeSig.FINGERPRINT.matches(q)

    /** Empreinte bien formée : préfixe puis 32 octets en Base64. */
    fun validPin(p: String?): Boolean = p != null && p.startsWith(PREFIX) &&
        runCatching { Base64.getDecoder().decode(p.removePrefix(PREFIX)).size == 32 }.getOrDefault(false)

    /** Verdict de la dernière vérification pour l'hôte. */
    fun verdict(host: String): Verdict? = verdicts[host.lowercase()]

    /** Première étape de la vérification ; lève [PinMismatchException] si une ancre QR refuse la clé. */
    @Throws(PinMismatchException::class)
    fun check(host: String, seen: String, recovery: Boolean = false, now: Long = System.currentTimeMillis()): Decision {
        // The host is lowercased so lookups match Store keys; Store.get returns a staged pairing
        // anchor before a committed record.
        val h = host.lowercase()
        val record = Store.get(h)
        return when {
            // No record: a key may be learned only for the host trustedHost names; every other
            // host, and every host when trustedHost returns null, passes unpinned.
            record == null -> if (h == trustedHost()?.lowercase()) Decision.LEARN_FIRST
                else Decision.UNPINNED
            seen in record.pins -> {
                // Any listed pin verifies, and the first one is primary. A verified key also
                // clears the banner's refusal state.
                verdicts[h] = if (seen == record.pins.first()) Verdict.PRIMARY else Verdict.BACKUP
                lastMismatchAt = 0L
                Decision.VERIFIED
            }
            // Recovery is tested before strict, so a tagged table request with an unknown key
            // reaches the server even under a QR anchor; the table itself is then judged by
            // accept.
            recovery -> Decision.RECOVERY
            // A QR anchor refuses any unlisted key: the refusal time and the NONE verdict are set
            // before throwing.
            record.strict -> {
                lastMismatchAt = now
                verdicts[h] = Verdict.NONE
                logOnce(L.t(R.string.conclave_pins_securite_conclave_presente_cle_inattendu), now)
                throw PinMismatchException(h)
            }
            else -> Decision.LEARN_CHANGED
        }
    }

    fun learn(
        host: String,
        seen: String,
        changed: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Verdict {
        val h = host.lowercase()
        val record = Store.get(h)
        // Nothing is written when the key is already listed, when the record is strict, or when a
        // first-use learn meets a host that already has a record; the last verdict is returned
        // instead. Example: with pins [A], learn(B, changed = false) keeps A and returns the
        // current verdict.
        if (record != null && (seen in record.pins || record.strict || !changed)) {
            return verdicts[h] ?: Verdict.NONE
        }
        // The replacement keeps only the seen pin and drops the identity key and the counter, with
        // anchor FIRST_USE, while the post-quantum key and the QR fingerprint carry over.
        Store.put(
            Record(
                host = h,
                pins = listOf(seen),
                signKey = null,
                seq = 0L,
                source = Source.TOFU,
                at = now,
                anchor = Anchor.FIRST_USE,
                pqKey = record?.pqKey,
                pqFp = record?.pqFp,
            ),
        )
        // Clearing the attempt time lets the next maybeRefresh fetch a signed table at once.
        refreshedAt.remove(h)
        val verdict = if (changed) Verdict.RELEARNED else Verdict.RECORDED
        verdicts[h] = verdict
        if (changed) {
            AppLog.append(
                "Sécurité : le Conclave a présenté une nouvelle clé, validée par les autorités du système ; " +
                    L.t(R.string.conclave_pins_sa_cle_avant_avait_ete),
            )
        }
        return verdict
    }

    /**
     * Runs check and, where learning is allowed, learn in one step; proven plays the role of the
     * interceptor's authenticated-2xx proof and defaults to true.
     */
    @Throws(PinMismatchException::class)
    fun verify(
        host: String,
        seen: String,
        recovery: Boolean = false,
        now: Long = System.currentTimeMillis(),
        proven: Boolean = true,
    ): Verdict = when (check(host, seen, recovery, now)) {
        Decision.UNPINNED -> Verdict.NONE
        // Falls back to PRIMARY if no verdict was stored.
        Decision.VERIFIED -> verdicts[host.lowercase()] ?: Verdict.PRIMARY
        Decision.RECOVERY -> Verdict.RECOVERY
        Decision.LEARN_FIRST ->
            if (proven) learn(host, seen, false, now) else Verdict.NONE
        Decision.LEARN_CHANGED ->
            if (proven) learn(host, seen, true, now) else run { unproven(now); Verdict.NONE }
    }

    /** Signale une autre clé que celle gardée, sans preuve permettant de l'apprendre. */
    private fun unproven(now: Long) {
        logOnce(L.t(R.string.conclave_pins_securite_autre_cle_que_celle), now)
    }

    /** N'écrit pas deux fois la même ligne en moins de 10 min ; une horloge reculée l'autorise. */
    private fun logOnce(line: String, now: Long) {
        // Only the same line, within 600,000 ms, on a clock that has not gone back, is dropped.
        // Example: logged at 1,000, the same line at 500,000 is dropped (499,000 < 600,000), at
        // 700,000 it is written, and at 500 it is written because now < loggedAt.
        if (line == loggedLine && now - loggedAt < 600_000L && now >= loggedAt) return
        loggedLine = line
        loggedAt = now
        AppLog.append(line)
    }

    /** Mémorise la clé du premier certificat si rien n'est encore gardé pour l'hôte. */
    fun trustOnFirstUse(
        host: String,
        handshake: okhttp3.Handshake?,
        now: Long = System.currentTimeMillis(),
    ) {
        // Unlike check, this ignores trustedHost and sets no verdict; an existing staged or
        // committed record always wins.
        val certificate = handshake?.peerCertificates?.firstOrNull() ?: return
        if (Store.get(host) != null) return
        Store.put(
            Record(
                host = host.lowercase(),
                pins = listOf(spki(certificate)),
                signKey = null,
                seq = 0L,
                source = Source.TOFU,
                at = now,
                anchor = Anchor.FIRST_USE,
            ),
        )
    }

    /** Ancre QR posée à l'appairage ; elle reste en attente dans `staged` jusqu'à `commit`. */
    fun fromPairing(
        host: String,
        pins: List<String>,
        signKey: String?,
        pqFp: String? = null,
        now: Long = System.currentTimeMillis(),
    ) {
        // Malformed pins are dropped; if none remain, no anchor is staged.
        val valid = pins.filter { validPin(it) }
        if (valid.isEmpty()) return
        // Une clé d'identité mal formée est ignorée.
        val key = signKey?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{43}$")) }
        // The post-quantum fingerprint is kept only alongside a well-formed identity key.
        val q = pqFp?.takeIf { key != null && CompositeSig.FINGERPRINT.matches(it) }
        // The anchor stays staged: Store.get sees it, but it is neither persisted nor added to
        // history until Store.commit.
        Store.stage(
            Record(
                host = host.lowercase(),
                pins = valid,
                signKey = key,
                seq = 0L,
                source = Source.QR,
                at = now,
                anchor = Anchor.QR,
                pqFp = q,
            ),
        )
    }

    /** Ce que la clé de l'instance signe : son nom, le compteur, la date et les empreintes. */
    private fun body(s: PinSet): String =
        listOf(s.host, s.seq.toString(), s.at, s.pins.joinToString(",")).joinToString("\n")

    /** Message couvert par la signature Ed25519. */
    fun message(s: PinSet): ByteArray = ("conclave-tls-pins-v1\n" + body(s)).toByteArray(Charsets.UTF_8)

    /** Message couvert par la signature composite post-quantique. */
    fun message2(s: PinSet): ByteArray =
        ("conclave-composite-v1\nmldsa87-ed25519\nconclave-tls-pins-v1-pq\n" + body(s)).toByteArray(Charsets.UTF_8)

    /** Valide une table signée. `null` : elle doit être refusée. */
    @Throws(NoSuchAlgorithmException::class)
    fun accept(
        host: String,
        rec: Record?,
        set: PinSet,
        seen: String,
        recovery: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Record? {
        // Returns the record to store, or null. Checks run cheapest first: format version 1, the
        // same host, 1 to 4 well-formed pins, the connection's own key among them, and no newline
        // in at or host, since body joins fields with newlines and a stray newline would let two
        // different tables sign the same bytes.
        val h = host.lowercase()
        if (set.v != 1 || set.host.lowercase() != h || set.pins.isEmpty() || set.pins.size > 4)
            return null
        if (set.pins.any { !validPin(it) }) return null
        // Le certificat doit présenter une des clés inscrites.
        if (seen !in set.pins || '\n' in set.at || '\n' in set.host) return null
        // Sans clé d'identité connue, une récupération est refusée.
        val key = rec?.signKey ?: (if (recovery) return null else set.key)
        // The key is the stored identity key, or on a first signed table the one the table
        // carries; the table must name that same key.
        if (set.key != key) return null
        // Bad Base64 or an exception from the verifier counts as an unsigned table.
        val signed = runCatching {
            Ed25519.verify(
                Base64.getUrlDecoder().decode(key), message(set),
                Base64.getUrlDecoder().decode(set.sig),
            )
        }.getOrDefault(false)
        if (!signed) return null
        // Rejeu : le compteur doit croître.
        if (rec != null && set.seq <= rec.seq) return null
        // After the Ed25519 and counter checks (a stored seq of 5 rejects a table with seq 5 or
        // lower), the post-quantum half must also pass.
        val pq = acceptPq(rec, set, key) ?: return null
        // The new record keeps the host's anchor, so a QR host stays strict, and keeps the QR
        // post-quantum fingerprint; pins and seq come from the table.
        return Record(
            host = h,
            pins = set.pins,
            signKey = key,
            seq = set.seq,
            source = Source.SIGNED,
            at = now,
            anchor = rec?.anchor ?: Anchor.FIRST_USE,
            pqKey = pq.key,
            pqFp = rec?.pqFp,
        )
    }

    /** Moitié post-quantique acceptée ([key] nul = table Ed25519 seule). */
    private class PqKey(val key: String?)

    /**
     * Valide la moitié post-quantique d'une table. Sans clé PQ, elle n'est acceptée que
     * si aucune n'est connue ni ancrée ; sinon la clé doit être celle gardée ou correspondre
     * à l'empreinte du QR, puis être vérifiée sur l'engagement et sur [message2].
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun acceptPq(rec: Record?, set: PinSet, key: String): PqKey? {
        val known = rec?.pqKey
        val pq = set.keyPq
        /**
         * A table without a post-quantum key is accepted only if none was ever accepted and no QR
         * fingerprint pins one.
         */
        if (pq == null) return if (known != null || rec?.pqFp != null) null else PqKey(null)
        /**
         * Once accepted, the post-quantum key cannot change; before that, a QR fingerprint must
         * match it.
         */
        if (known != null && pq != known) return null
        if (known == null && rec?.pqFp != null &&
            CompositeSig.fingerprint(pq) != rec.pqFp) return null
        /**
         * Both the binding between the Ed25519 and post-quantum keys and the composite signature
         * over message2 must verify.
         */
        if (!CompositeSig.verifyBinding(key, pq, set.binding)) return null
        if (!CompositeSig.verify(key, pq, message2(set), set.sig2)) return null
        return PqKey(pq)
    }

    /** Rafraîchit en arrière-plan la table signée de l'hôte de confiance, au plus toutes les 12 h. */
    fun maybeRefresh(host: String, path: String, now: Long = System.currentTimeMillis()) {
        // Gates, in order: not the table request itself, only the trusted host with an existing
        // record, at most once per REFRESH_MS (43,200,000 ms) per host, and one refresh at a time
        // across all hosts.
        val h = host.lowercase()
        // Pas de rafraîchissement sur la requête de la table elle-même.
        if (path == PATH) return
        if (h != trustedHost()?.lowercase() || Store.get(h) == null) return
        if (now - (refreshedAt[h] ?: 0L) < REFRESH_MS) return
        if (!refreshing.compareAndSet(false, true)) return
        // The attempt time is set before the thread starts, so further calls in the window return
        // early even while the fetch runs.
        refreshedAt[h] = now
        Thread({
            try {
                // Après un échec, nouvelle tentative dans RETRY_MS.
                if (fetched(h, refreshClient, recovery = false) == null) {
                    // Backdating makes the next attempt due after RETRY_MS rather than REFRESH_MS.
                    // Example: a failure at t stores t − 43,200,000 + 3,600,000; a call at t +
                    // 3,600,000 sees a gap of exactly REFRESH_MS and refreshes. A refused table
                    // (false) is not a failure here and waits the full 12 h.
                    refreshedAt[h] = now - REFRESH_MS + RETRY_MS
                }
            } finally {
                // Released in finally so a thrown error cannot block every later refresh.
                refreshing.set(false)
            }
        }, "conclave-pins").start()
    }

    /** `true` : une table signée a été acceptée et mémorisée. */
    fun fetch(
        host: String,
        client: OkHttpClient,
        recovery: Boolean,
    ): Boolean = fetched(host, client, recovery) == true

    /** `null` : requête ou réponse invalide. `false` : table refusée. `true` : acceptée. */
    private fun fetched(
        host: String,
        client: OkHttpClient,
        recovery: Boolean,
    ): Boolean? = runCatching {
        val req = Request.Builder()
            .url(HttpUrl.Builder().scheme("https").host(host).build().resolve(PATH)!!)
            .header("Accept", "application/json")
            .apply { if (recovery) tag(Recovery::class.java, Recovery) }
            .get()
            .build()
        // Any exception from the call or from parsing becomes null through runCatching.
        client.newCall(req).execute().use { resp ->
            val certificate = resp.handshake?.peerCertificates?.firstOrNull() ?: return null
            if (!resp.isSuccessful) return@use null
            val set = PinSet.parse(resp.body?.string()) ?: return@use null
            // A refused table yields false, kept distinct from null for an invalid request or
            // response.
            val next = accept(host, Store.get(host), set, spki(certificate), recovery) ?: return@use false
            // Store.put replaces the record and appends the new primary pin to the history.
            Store.put(next)
            if (recovery) AppLog.append("Sécurité : nouvelle clé du Conclave acceptée, signée par sa clé connue")
            true
        }
    }.getOrNull()

    /**
     * Built once, on the first refresh, with a 10 s connect timeout and a 20 s whole-call timeout.
     */
    private val refreshClient: OkHttpClient by lazy {
        withTunnel(
            OkHttpClient.Builder()
                .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .callTimeout(20, java.util.concurrent.TimeUnit.SECONDS),
        ).build()
    }

    /** Ligne de trace décrivant un verdict. */
    fun traceLine(v: Verdict?): String = when (v) {
        // A missing verdict and NONE share the no-key text.
        null, Verdict.NONE -> L.t(R.string.conclave_pins_aucune_cle_gardee_pour_ce)
        Verdict.PRIMARY -> L.t(R.string.conclave_pins_verifiee_cle_principale)
        Verdict.BACKUP -> L.t(R.string.conclave_pins_verifiee_cle_secours)
        Verdict.RECORDED -> L.t(R.string.conclave_pins_cle_enregistree_cette_connexion_premiere)
        Verdict.RELEARNED -> L.t(R.string.conclave_pins_nouvelle_cle_enregistree_cette_connexion)
        Verdict.RECOVERY -> L.t(R.string.conclave_pins_nouvelle_cle_signee_par_conclave)
    }

    /** État d'épinglage pour la bannière ; un refus reste affiché 10 min. */
    fun pinState(host: String?, now: Long = System.currentTimeMillis()): ConnectionStatus.Pin {
        // A refusal within the last 600,000 ms overrides any verdict, and a lastMismatchAt of 0
        // means none; RECOVERY is shown as verified.
        if (lastMismatchAt > 0L && now - lastMismatchAt < 600_000L) return ConnectionStatus.Pin.REFUSED
        return when (host?.let { verdict(it) }) {
            Verdict.PRIMARY, Verdict.BACKUP, Verdict.RECOVERY -> ConnectionStatus.Pin.VERIFIED
            Verdict.RECORDED -> ConnectionStatus.Pin.RECORDED
            Verdict.RELEARNED -> ConnectionStatus.Pin.RELEARNED
            else -> ConnectionStatus.Pin.NONE
        }
    }

    /** Ligne d'état pour la fiche de connexion ; `null` si rien n'est épinglé. */
    fun sheetLine(host: String?, now: Long = System.currentTimeMillis()): String? {
        // Same refusal window and verdict grouping as pinState, but with no line at all when
        // nothing is pinned.
        if (lastMismatchAt > 0L && now - lastMismatchAt < 600_000L) {
            return L.t(R.string.conclave_pins_cle_epinglee_refusee_conclave_ne)
        }
        return when (host?.let { verdict(it) }) {
            Verdict.PRIMARY, Verdict.BACKUP, Verdict.RECOVERY -> L.t(R.string.conclave_pins_cle_epinglee_verifiee)
            Verdict.RECORDED -> L.t(R.string.conclave_pins_cle_epinglee_enregistree_cette_connexion)
            Verdict.RELEARNED -> L.t(R.string.conclave_pins_cle_epinglee_nouvelle_cle_enregistree)
            else -> null
        }
    }

    /** Une requête authentifiée qui a abouti prouve l'accès avec la clé présentée. */
    fun proves(authorized: Boolean, code: Int): Boolean = authorized && code in 200..299

    /** Table de clés publiée et signée par le Conclave. */
    data class PinSet(
        val v: Int,
        val host: String,
        val seq: Long,
        val at: String,
        val pins: List<String>,
        val key: String,
        val sig: String,
        val keyPq: String? = null,
        val binding: String? = null,
        val sig2: String? = null,
    ) {
        companion object {
            /**
             * Missing or mistyped required fields throw inside runCatching, so any malformed table
             * gives null; optional post-quantum fields become null unless they are JSON
             * primitives.
             */
            fun parse(json: String?): PinSet? = runCatching {
                if (json == null) return null
                val o = JsonParser.parseString(json).asJsonObject
                fun opt(name: String): String? = o[name]?.takeIf { it.isJsonPrimitive }?.asString
                PinSet(
                    v = o["v"].asInt,
                    host = o["host"].asString,
                    seq = o["seq"].asLong,
                    at = o["at"].asString,
                    pins = o.getAsJsonArray("pins").map { it.asString },
                    key = o["key"].asString,
                    sig = o["sig"].asString,
                    keyPq = opt("key_pq"),
                    binding = opt("binding"),
                    sig2 = opt("sig2"),
                )
            }.getOrNull()
        }
    }

    /** Clés gardées pour un hôte et leur provenance. */
    data class Record(
        val host: String,
        val pins: List<String>,
        val signKey: String?,
        val seq: Long,
        val source: Source,
        val at: Long,
        val anchor: Anchor = if (source == Source.QR) Anchor.QR else Anchor.FIRST_USE,
        /** Clé post-quantique composite acceptée avec une table signée. */
        val pqKey: String? = null,
        /** Empreinte de la clé post-quantique portée par le QR. */
        val pqFp: String? = null,
    ) {
        /** Une ancre QR refuse toute clé inconnue. */
        val strict: Boolean get() = anchor == Anchor.QR
        /**
         * Optional fields are left out when null; pqFp is written under q, the name fromJson
         * reads.
         */
        fun toJson() = JsonObject().apply {
            addProperty("host", host)
            add("pins", JsonArray().also { a -> pins.forEach { a.add(it) } })
            if (signKey != null) addProperty("key", signKey)
            addProperty("seq", seq)
            addProperty("source", source.name)
            addProperty("at", at)
            addProperty("anchor", anchor.name)
            if (pqKey != null) addProperty("key_pq", pqKey)
            if (pqFp != null) addProperty("q", pqFp)
        }
        companion object {
            /**
             * An unknown source fails the whole record, while a missing or unknown anchor falls
             * back to the one implied by source. Invalid pins are filtered and a record left with
             * no pin is discarded; a malformed q is dropped.
             */
            fun fromJson(o: JsonObject): Record? = runCatching {
                val source = Source.valueOf(o["source"].asString)
                val anchor = o["anchor"]?.takeIf { it.isJsonPrimitive }?.asString
                    ?.let { saved -> Anchor.values().firstOrNull { it.name == saved } }
                    ?: if (source == Source.QR) Anchor.QR else Anchor.FIRST_USE
                Record(
                    host = o["host"].asString,
                    pins = o["pins"].asJsonArray.map { it.asString }.filter { validPin(it) },
                    signKey = o["key"]?.takeIf { it.isJsonPrimitive }?.asString,
                    seq = o["seq"]?.asLong ?: 0L,
                    source = source,
                    at = o["at"]?.asLong ?: 0L,
                    anchor = anchor,
                    pqKey = o["key_pq"]?.takeIf { it.isJsonPrimitive }?.asString,
                    pqFp = o["q"]?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { CompositeSig.FINGERPRINT.matches(it) },
                )
            }.getOrNull()?.takeIf { it.pins.isNotEmpty() }
        }
    }

    /** Une clé vue pour un hôte, avec sa provenance. */
    data class Seen(
        val pin: String,
        val source: Source,
        val anchor: Anchor,
        val seq: Long,
        val at: Long,
    ) {
        fun toJson() = JsonObject().apply {
            addProperty("pin", pin)
            addProperty("source", source.name)
            addProperty("anchor", anchor.name)
            addProperty("seq", seq)
            addProperty("at", at)
        }
        companion object {
            /**
             * Unlike Record, source and anchor must both parse exactly, and an entry with a
             * malformed pin is discarded.
             */
            fun fromJson(o: JsonObject): Seen? = runCatching {
                Seen(
                    pin = o["pin"].asString,
                    source = Source.valueOf(o["source"].asString),
                    anchor = Anchor.valueOf(o["anchor"].asString),
                    seq = o["seq"]?.asLong ?: 0L,
                    at = o["at"]?.asLong ?: 0L,
                )
            }.getOrNull()?.takeIf { validPin(it.pin) }
        }
    }

    /** Origine d'une clé : QR d'appairage, table signée, ou premier contact. */
    enum class Source { QR, SIGNED, TOFU }

    /** Ancre d'un hôte : posée par le QR ou au premier contact. */
    enum class Anchor { QR, FIRST_USE }

    /** Clés gardées par hôte, persistées dans les préférences. */
    object Store {
        private const val PREFS = "conclave_pins"
        /**
         * Application context, set by init; until then prefs() is null and save writes nothing.
         */
        @Volatile private var app: Context? = null
        /** Clés gardées par hôte. */
        private val records = ConcurrentHashMap<String, Record>()
        /** Hôte → clés vues successivement, de la plus ancienne à la plus récente. */
        private val seen = ConcurrentHashMap<String, List<Seen>>()
        /** Ancres d'appairage lisibles mais pas encore commises ni persistées. */
        private val staged = ConcurrentHashMap<String, Record>()

        /**
         * History is read only when a records string exists, and every host whose history is
         * missing or empty gets one rebuilt from its record's primary pin.
         */
        fun init(context: Context) {
            app = context.applicationContext
            prefs()?.getString("records", null)?.let { raw ->
                runCatching {
                    JsonParser.parseString(raw).asJsonArray
                        .mapNotNull { Record.fromJson(it.asJsonObject) }
                }.getOrNull()?.forEach { records[it.host] = it }
                prefs()?.getString("history", null)?.let { raw ->
                    runCatching {
                        JsonParser.parseString(raw).asJsonObject.entrySet().forEach { (host, arr) ->
                            seen[host] = arr.asJsonArray
                                .mapNotNull { Seen.fromJson(it.asJsonObject) }
                        }
                    }
                }
                // Hôtes sans historique : on le recrée à partir de l'enregistrement.
                records.values.forEach { r ->
                    if (seen[r.host].isNullOrEmpty()) seen[r.host] = remembered(emptyList(), r)
                }
            }
        }

        fun history(host: String): List<Seen> = seen[host.lowercase()] ?: emptyList()

        /**
         * A staged pairing anchor shadows the committed record.
         */
        fun get(host: String): Record? = staged[host.lowercase()] ?: records[host.lowercase()]

        /** Garde l'ancre en attente, sans la persister ni l'inscrire à l'historique. */
        fun stage(record: Record) {
            val h = record.host.lowercase()
            staged[h] = record.copy(host = h)
        }

        /** Enregistre l'ancre en attente de l'hôte. */
        fun commit(host: String) {
            val h = host.lowercase()
            // Commit goes through put, so the anchor is persisted and its primary pin enters the
            // history.
            staged.remove(h)?.let(::put)
        }

        /** Abandonne l'ancre en attente de l'hôte. */
        fun drop(host: String) {
            staged.remove(host.lowercase())
        }

        fun isStaged(host: String): Boolean = staged.containsKey(host.lowercase())

        fun put(record: Record) {
            // The host is lowercased both as the map key and inside the stored copy.
            val h = record.host.lowercase()
            // Tant qu'une ancre est en attente, elle est remplacée sans être persistée.
            if (staged.containsKey(h)) {
                staged[h] = record.copy(host = h)
                return
            }
            records[h] = record.copy(host = h)
            // History is updated and everything saved only for committed records.
            val history = seen[h] ?: emptyList()
            seen[h] = remembered(history, record)
            save()
        }

        /** Efface l'enregistrement et l'historique de l'hôte. */
        fun forget(host: String) {
            val h = host.lowercase()
            // Saves only when something was actually removed; staged anchors are left untouched.
            val removed = records.remove(h) != null
            if (seen.remove(h) != null || removed) save()
        }

        /** Vide la mémoire, ancres en attente comprises, sans toucher aux préférences. */
        fun reset() {
            records.clear()
            seen.clear()
            staged.clear()
        }

        private fun save() {
            // Rewrites the whole records list and history map on each call; apply writes them to
            // disk asynchronously.
            val recs = JsonArray().also { a -> records.values.forEach { a.add(it.toJson()) } }
            val hist = JsonObject().apply {
                seen.forEach { (h, arr) -> add(h, JsonArray().also { a -> arr.forEach { a.add(it.toJson()) } }) }
            }
            prefs()?.edit()
                ?.putString("records", recs.toString())
                ?.putString("history", hist.toString())
                ?.apply()
        }

        private fun prefs(): SharedPreferences? = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
