/*
 * Keeps a per-host record of direct IPv4 addresses the tunnel can dial. It is an immutable data
 * class whose with* methods return either a modified copy or the same instance when nothing
 * changes. Server responses enter through parse and are merged by withLearned. Dial wins and
 * received source addresses enter through withWorking, seenAddress and withSeen, and typed
 * addresses through withManual. Store holds the one current record in memory, persists it with
 * toJson/fromJson under a single preferences key, and pushes fallbacks() to TunnelRoute on every
 * change. Until Store.init binds a context, prefs() is null and nothing is read from or written to
 * storage.
 */
package systems.belvivio.app.tunnel

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale

/**
 * The reach addresses the client has **remembered** for one host.
 *
 * Two kinds of address come from two places:
 * - **learned** from the server: its current LAN addresses and its netbird address — a snapshot,
 *   replaced wholesale by [withLearned];
 * - **remembered** locally: an address that just worked and addresses seen or entered by hand —
 *   additive, capped to [MAX_SEEN], recency-ordered, never replaced by a learned snapshot.
 *
 * [Store] persists the record as one `SharedPreferences` string and publishes its [fallbacks]
 * to [TunnelRoute].
 *
 * @property host the host these addresses belong to; a different host starts a fresh record.
 * @property lan the server's reported LAN IPv4s — a learned snapshot overwrites them, never
 *   unions with earlier snapshots.
 * @property netbird the server's reported netbird address, same rule (replaced wholesale).
 * @property lastWorking the address that worked most recently — the one-tap fast path.
 * @property seen addresses found reachable (see [seenAddress]); newest first, capped to [MAX_SEEN].
 * @property manual addresses the user entered by hand, newest first, capped to [MAX_SEEN].
 * @property learnedAt timestamp of the last learned snapshot (0 = never learned).
 */
data class KnownAddresses(
    val host: String,
    val lan: List<String> = emptyList(),
    val netbird: String? = null,
    val lastWorking: String? = null,
    val seen: List<String> = emptyList(),
    val manual: List<String> = emptyList(),
    val learnedAt: Long = 0L,
) {
    /**
     * Every cached direct address to extend the tunnel reach route with (see
     * [TunnelRoute.useFallbacks]): last-working, then hand-entered, then the server's LAN
     * addresses, then everything seen, the netbird address last. IP-shaped only, deduped.
     */
    fun fallbacks(): List<String> = (listOfNotNull(lastWorking) + manual + lan + seen + listOfNotNull(netbird))
        .filter(::isIp)
        .distinct()

    /**
     * Merge a learned snapshot ([other] carries the server's current [lan]/[netbird]; its own
     * other fields are ignored). learnedAt becomes [now] even when nothing else changed.
     * The host and the remembered addresses ([lastWorking], [seen], [manual]) are kept.
     */
    fun withLearned(other: KnownAddresses, now: Long): KnownAddresses =
        // lan/netbird are the server's full replacement set — overwritten, never unioned.
        copy(lan = other.lan, netbird = other.netbird, learnedAt = now)

    /** The dial just won on [ip]: the one-tap fast path remembers it ([ip] must pass [isIp]). */
    fun withWorking(ip: String): KnownAddresses = if (isIp(ip) && ip != lastWorking) copy(lastWorking = ip) else this

    /**
     * Remember [ip] as an address that was just reached: moved to the front (most-recent-first,
     * unique), capped to [MAX_SEEN]. Non-IP strings and an [ip] already in front leave the
     * record unchanged.
     */
    fun withSeen(ip: String): KnownAddresses = if (isIp(ip) && seen.firstOrNull() != ip) {
        // Example with MAX_SEEN 4: seen [b, a, c, d] plus "a" gives [a, b, c, d]; plus "e" gives
        // [e, b, a, c], so the oldest entry falls off.
        copy(seen = (listOf(ip) + seen.filter { it != ip }).take(MAX_SEEN))
    } else {
        // Returning the same instance lets Store.update's equality check skip both the publish and
        // the storage write.
        this
    }

    /** The user typed [ip] by hand: remembered with the same most-recent-first/cap rules as [withSeen]. */
    fun withManual(ip: String): KnownAddresses = if (!isIp(ip)) {
        this
    } else {
        // There is no front-of-list shortcut here, but re-adding the current first entry builds an
        // equal list, so the data-class equality in Store.update still treats it as a no-op.
        copy(manual = (listOf(ip.trim()) + manual.filter { it != ip.trim() }).take(MAX_SEEN))
    }

    /** The persistence shape read back by [fromJson]. */
    fun toJson(): String = JsonObject().apply {
        addProperty("host", host)
        add("lan", arr(lan))
        // Null fields are left out rather than written as JSON null, and fromJson reads an absent
        // member back as null.
        netbird?.let { addProperty("netbird", it) }
        lastWorking?.let { addProperty("last_working", it) }
        add("seen", arr(seen))
        add("manual", arr(manual))
        // learned_at is written as a number and read back with asLong.
        addProperty("learned_at", learnedAt)
    }.toString()

    companion object {
        /** How many remembered addresses ([seen]/[manual]) survive. */
        const val MAX_SEEN = 4

        /**
         * Learn a record from a server response — its `addresses` object
         * `{lan: [...], netbird: "..."}`, a snapshot meant as [KnownAddresses.withLearned]'s
         * `other` side; the record's own [learnedAt] is NOT set here ([withLearned] stamps it).
         * Null when the object or its `addresses` member is absent or not an object.
         */
        fun parse(host: String, o: JsonObject?): KnownAddresses? {
            if (o == null) return null
            val addr = (o.get("addresses") as? JsonObject) ?: return null
            // A non-primitive or non-IP netbird value becomes null instead of failing the whole
            // parse.
            val netbird = addr.get("netbird")?.let { (it as? JsonPrimitive)?.asString }?.trim()?.takeIf(::isIp)
            // learnedAt stays 0 and the remembered lists stay empty, because withLearned takes
            // only lan and netbird from this record.
            return KnownAddresses(host, lan = ips(addr, "lan"), netbird = netbird)
        }

        /** Read a record written by [toJson]; null for a missing, malformed or host-less value. */
        fun fromJson(raw: String?): KnownAddresses? = runCatching {
            // This return leaves fromJson directly, because the runCatching lambda is inlined.
            if (raw == null) return null
            // A malformed string or a non-object value throws here or in the getters below, and
            // runCatching turns any such throw into null, so one bad field discards the whole
            // stored record.
            val o = JsonParser.parseString(raw).asJsonObject
            val host = o.get("host")?.asString ?: return null
            KnownAddresses(
                host = host,
                lan = ips(o, "lan"),
                netbird = o.get("netbird")?.asString?.takeIf(::isIp),
                lastWorking = o.get("last_working")?.asString?.takeIf(::isIp),
                seen = ips(o, "seen"),
                manual = ips(o, "manual"),
                learnedAt = o.get("learned_at")?.asLong ?: 0L,
            )
        }.getOrNull()

        /** Strict IP-shape check: dotted-decimal (`a.b.c.d`, each octet 1-3 digits, <= 255), not loopback, not wildcard. */
        fun isIp(s: String?): Boolean {
            if (s == null) return false
            // The string is trimmed only for the check, so callers that store the original keep
            // whatever whitespace it had.
            val parts = s.trim().split('.')
            if (parts.size != 4) return false
            val ok = parts.all { p ->
                p.isNotEmpty() && p.length <= 3 && p.all { it.isDigit() } && p.toInt() <= 255
            }
            return ok && parts[0] != "127" && parts[0] != "0"
        }

        /**
         * The address worth remembering in [KnownAddresses]' `seen` for a received source
         * address. Returns null for anything not IP-shaped: IPv6, loopback or wildcard.
         */
        fun seenAddress(addr: InetAddress): String? {
            // IPv6 sources fail this cast and are never remembered.
            val v4 = addr as? Inet4Address ?: return null
            if (v4.isLoopbackAddress || v4.isAnyLocalAddress) return null
            // The isIp re-check keeps this consistent with every other entry point, so only
            // strings fallbacks() would accept reach the seen list.
            return v4.hostAddress?.takeIf(::isIp)
        }

        /** Read a string-or-array-of-strings member as a cleaned (trimmed, IP-filtered, distinct) address list. */
        private fun ips(o: JsonObject, k: String): List<String> {
            val raw = when (val e = o.get(k)) {
                // Absent members and JSON objects both give an empty list rather than an error.
                null -> return emptyList()
                is JsonArray -> e.mapNotNull { (it as? JsonPrimitive)?.asString }
                is JsonPrimitive -> listOf(e.asString)
                else -> return emptyList()
            }
            return raw.map { it.trim() }.filter(::isIp).distinct()
        }

        private fun arr(xs: List<String>): JsonArray = JsonArray().also { a -> xs.forEach { a.add(it) } }
    }

    /**
     * The persisted cache — the current record as one plain SharedPreferences string under
     * `conclave_addresses`. An unreadable value just yields a fresh empty record ([fromJson] is
     * null-safe end to end).
     *
     * The in-memory [current] is what the dialer reads; a write through [update] is visible to
     * the very next read.
     */
    object Store {
        /**
         * The whole record lives under the single key "current" in this private preferences file.
         */
        private const val PREFS = "conclave_addresses"

        /**
         * Volatile makes a write from one thread visible to reads on other threads.
         */
        @Volatile
        private var app: Context? = null

        @Volatile
        private var cached: KnownAddresses? = null

        /** Bind to the app context and load [host]'s persisted record (or a fresh empty one). */
        fun init(context: Context, host: String) {
            // The context is bound before the host check, so clear() can reach storage even when
            // the host turns out blank.
            app = context.applicationContext
            val h = host.trim().lowercase(Locale.ROOT)
            // A blank host leaves any earlier cached record and route fallbacks in place.
            if (h.isBlank()) return
            val stored = fromJson(prefs()?.getString("current", null))
            // A stored record for a different host is ignored in memory but stays in storage until
            // the next real update overwrites "current".
            publish(stored?.takeIf { it.host == h } ?: KnownAddresses(h))
        }

        /** The current record, or null before [init] / on an unusable host — the dialer's read side. */
        fun current(): KnownAddresses? = cached

        /**
         * Derive and persist the next record from the current one (or a fresh empty one for a
         * new host) within [host]: [change] returns **this** unchanged for no-ops, so writes
         * happen only on a real change. The new record becomes the immediate dial fallback.
         */
        @Synchronized
        fun update(host: String, change: (KnownAddresses) -> KnownAddresses) {
            // The host is normalised the same way as in init, so "Example.COM " and "example.com"
            // share one record.
            val h = host.trim().lowercase(Locale.ROOT)
            if (h.isBlank()) return
            // Switching hosts starts from an empty record, so the previous host's addresses are
            // dropped on the first change.
            val base = cached?.takeIf { it.host == h } ?: KnownAddresses(h)
            val next = change(base)
            // The equality check compares every field, including list order, so an identical
            // result neither republishes nor rewrites storage.
            if (next == cached) return
            publish(next)
            // apply() writes storage in the background. publish runs first so current() and the
            // route see the change immediately, even if storage is unavailable.
            prefs()?.edit()?.putString("current", next.toJson())?.apply()
        }

        /** Drop everything, in memory, in the dial fallback and in storage. */
        @Synchronized
        fun clear() {
            cached = null
            // A null host with an empty list leaves the route without any cached fallback.
            TunnelRoute.useFallbacks(null, emptyList())
            prefs()?.edit()?.clear()?.apply()
        }

        /** Cache and project to the dial fallback in one move — the two must never diverge. */
        private fun publish(k: KnownAddresses) {
            cached = k
            // Both values are derived from the same record, so the route's host always matches the
            // cached host.
            TunnelRoute.useFallbacks(k.host, k.fallbacks())
        }

        /**
         * This is null until init has bound a context, and every storage call is skipped in that
         * case.
         */
        private fun prefs() = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
