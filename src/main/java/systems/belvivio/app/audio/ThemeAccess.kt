/*
 * Turns the relay's JSON bodies for themes, recording pages, cases, proposals and share blocks
 * into small data classes, skipping malformed entries instead of failing. Parsed themes feed the
 * signature and seed checks on each epoch and the choice of readers to wrap to. Recording pages
 * feed match, whose results drive bestTags, toRewrap and alreadyCurrent. Filing and VaultByTheme
 * decide, per theme rule, whether a recording is sent now, delayed or proposed, and which theme it
 * is vaulted through. Every function reads only its arguments and holds no state, so the caller
 * owns ordering and storage.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import systems.belvivio.audio.AudioEnvelope
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Pure helpers around theme keys: parsing the relay's theme, recording and case bodies, checking epochs and readers,
 * matching held keys to recordings, and deciding how a recording is filed to each theme.
 */
object ThemeAccess {

    const val BY_CASE_MAX = 500

    const val HEADER = "X-Conclave-Case"

    /** Relay API paths. */
    const val KEYS_PATH = "/api/conclave/theme-keys"
    const val BY_CASE_PATH = "/api/conclave/recordings/by-case"
    const val CASES_PATH = "/api/conclave/cases"
    const val NEXT_DUE_PATH = "/api/conclave/members/me/next-due"

    /**
     * Gives the field only when it is a JSON primitive, so a number or boolean comes back in
     * string form, and an object, array or JSON null gives null.
     */
    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Only numeric primitives count, so a string such as "3" gives null instead of being parsed.
     */
    private fun int(o: JsonObject, k: String): Int? =
        o.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt

    /**
     * A missing field, a non-boolean or the string "true" all read as false.
     */
    private fun bool(o: JsonObject, k: String): Boolean =
        o.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean == true

    /** The object entries of an array field; anything else is skipped, and a missing field is empty. */
    private fun arr(o: JsonObject, k: String): List<JsonObject> =
        o.get(k)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject } ?: emptyList()

    /** One epoch of a theme: its public keys, the signature over them, when it was made, its wraps and signing chain. */
    data class Epoch(
        val epoch: Int,
        val public: String,
        val pq: String,
        val signPublic: String,
        val signature: String,
        val at: String,
        /** The signer named by the relay; null when absent, which [signatureHolds] treats as untrusted. */
        val createdBy: String?,
        val wraps: List<JsonObject>,
        /** The signing chain; its last key must carry [signPublic]. */
        val chain: List<Approvals.Key> = emptyList(),
    )

    /**
     * A reader that still lacks a wrap for a theme. [kid] is the relay's fingerprint of [public]; see [toWrap] for
     * what must hold before one is wrapped to.
     */
    data class Reader(
        val member: String,
        val name: String,
        val kid: String,
        val public: String,
        val pq: String?,     // null when absent or blank
        /** True for a device key of [member]. */
        val device: Boolean,
    )

    /** What the relay holds for one theme. */
    data class Theme(
        val id: String,
        val current: Int?,
        val rotate: Boolean,
        val canCreate: Boolean,
        val epochs: List<Epoch>,
        val missing: List<Reader>,
        /** Days recordings are kept; null when absent or not positive. */
        val retentionDays: Int? = null,
    ) {
        // A null n never matches, so a theme with no current epoch gives null instead of an
        // arbitrary epoch.
        fun epoch(n: Int?): Epoch? = epochs.firstOrNull { n != null && it.epoch == n }
    }

    /**
     * Parses the theme-keys body, either a bare array or an object with a `themes` array. Entries missing a required
     * field are skipped; epochs are sorted by number.
     */
    fun themes(body: JsonElement): List<Theme> {
        // Any other body shape, or an object without a themes array, gives an empty list instead
        // of an error.
        val array = when {
            body.isJsonArray -> body.asJsonArray
            body.isJsonObject -> body.asJsonObject.get("themes")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
            else -> JsonArray()
        }
        return array.mapNotNull { element ->
            val o = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // A non-object element, or a theme without a non-blank id, is dropped together with
            // all its epochs and readers.
            val id = str(o, "theme")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Every epoch field except created_by and chain is required, and a missing one drops
            // only that epoch. Sorting means the last element always has the highest number,
            // whatever order the relay sent.
            val epochs = arr(o, "epochs").mapNotNull { e ->
                val n = int(e, "epoch") ?: return@mapNotNull null
                val publicKey = str(e, "public") ?: return@mapNotNull null
                val pq = str(e, "pq") ?: return@mapNotNull null
                val signPublic = str(e, "sign_public") ?: return@mapNotNull null
                val signature = str(e, "signature") ?: return@mapNotNull null
                val at = str(e, "at") ?: return@mapNotNull null
                // A chain that is absent or not an array becomes empty, and signatureHolds rejects
                // an empty chain.
                val chain = e.get("chain")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.let { DeviceApprovals.keysOf(it) } ?: emptyList()
                // created_by stays null when absent, and wraps keeps only the object entries.
                Epoch(n, publicKey, pq, signPublic, signature, at, str(e, "created_by"), arr(e, "wraps"), chain)
            }.sortedBy { it.epoch }
            // A reader needs member, kid and public. Only the name may be absent, and it defaults
            // to empty.
            val missing = arr(o, "missing").mapNotNull { m ->
                val member = str(m, "member") ?: return@mapNotNull null
                val name = str(m, "name") ?: ""
                val kid = str(m, "kid") ?: return@mapNotNull null
                val publicKey = str(m, "public") ?: return@mapNotNull null
                Reader(member, name, kid, publicKey, str(m, "pq")?.takeIf { it.isNotBlank() }, bool(m, "device"))
            }
            // A retention_days of zero, below zero or non-numeric is stored as null.
            Theme(
                id, int(o, "current"), bool(o, "rotate"), bool(o, "can_create"), epochs, missing,
                int(o, "retention_days")?.takeIf { it > 0 },
            )
        }
    }

    /**
     * True when the epoch's signer is an owner or device key trusted under [rootPublic] and its signature covers the
     * theme message. Any failure reads as false.
     */
    fun signatureHolds(conclave: String, theme: String, e: Epoch, rootPublic: String?): Boolean =
        runCatching {
            // runCatching is inline, so these returns leave signatureHolds directly. It only turns
            // thrown exceptions into false.
            val createdBy = e.createdBy ?: return false
            if (rootPublic == null || e.chain.isEmpty()) return false
            val key = e.chain.last()
            // The last chain key must be the one that signed this epoch, and only the owner or
            // device roles may sign an epoch.
            if (key.signPublic != e.signPublic || key.role !in setOf("owner", "device")) return false
            // Approvals.trusted walks the whole chain from rootPublic for the named creator, and
            // the signing key's name must be in the set it returns.
            if (key.name !in Approvals.trusted(createdBy, e.chain, rootPublic)) return false
            // The public key must decode to exactly 32 bytes before the signature is checked. The
            // signed message binds conclave, theme, epoch number, both public keys and the
            // timestamp. A decode failure throws and so reads as false.
            AudioEnvelope.unb64u(e.public).size == 32 &&
                Approvals.verify(
                    e.signPublic,
                    ThemeKeys.themeMessage(conclave, theme, e.epoch, e.public, e.pq, e.at),
                    e.signature,
                )
        }.getOrDefault(false)

    /** True when [seed] derives this epoch's public keys; the derived keys are wiped either way. */
    fun seedMatches(seed: ByteArray, e: Epoch): Boolean =
        runCatching {
            // A seed that fails to derive falls through to false through getOrDefault.
            val keys = ThemeKeys.theme(seed)
            try {
                // Both the classic and the pq public keys must equal their base64 forms exactly,
                // and either mismatch gives false.
                keys.publicB64 == e.public && keys.pqB64 == e.pq
            } finally {
                // The wipe runs even when the comparison throws.
                keys.wipe()
            }
        }.getOrDefault(false)

    /**
     * The missing readers that may be wrapped to: [Reader.kid] must be the fingerprint of [Reader.public], and a device
     * must be one of [me]'s own listed in [ownDevices], while anyone else must be [pinned].
     */
    fun toWrap(missing: List<Reader>, me: String?, ownDevices: Set<String>, pinned: (Reader) -> Boolean): List<Reader> =
        missing.filter { r ->
            val kidHolds = runCatching { AudioEnvelope.kid(AudioEnvelope.unb64u(r.public)) == r.kid }.getOrDefault(false)
            // This parses as kidHolds && (device branch or pinned). Short-circuiting means pinned
            // is never called when the kid check fails. A device of another member, or one whose
            // key is not in ownDevices, is rejected even if pinned would accept it. A null me
            // never equals a member string.
            kidHolds && if (r.device) r.member == me && r.public in ownDevices else pinned(r)
        }

    /**
     * via picks the theme to vault through, body builds the request JSON and settled says whether
     * to stop retrying. Example: with filed [b, a] and vault {a, b}, via returns b, because filing
     * order wins over vault order.
     */
    object VaultByTheme {
        /** The first filed theme that is in [vault]; null for confidential recordings, ones already vaulted by theme,
         *  or when [done]. */
        fun via(
            filed: List<String>,
            vault: Collection<String>,
            confidential: Boolean,
            vaultedByTheme: Boolean,
            done: Boolean,
        ): String? =
            if (confidential || vaultedByTheme || done) null
            else filed.firstOrNull { it in vault }

        /**
         * The body built here always sets on to true next to the chosen theme.
         */
        fun body(via: String): JsonObject = JsonObject().apply {
            addProperty("on", true)
            addProperty("via_theme", via)
        }

        /** Settled on success, or on a client error that retrying won't change. */
        fun settled(code: Int, error: String?): Boolean = error == null || code in 400..499
    }

    /** Decides how a recording is filed to each of its themes, according to that theme's rule. */
    object Filing {

        /**
         * One theme's sharing rule. In way, always beats both serverWhen and the flags. ownOnly,
         * linked and autoShare only matter when serverWhen is absent or not one of the known
         * values.
         */
        data class Rule(
            val theme: String,
            val linked: Boolean,
            val autoShare: Boolean,
            val always: Boolean,
            val ownOnly: Boolean = false,
            /** The server's `when` for this rule; when it is one of the known values it overrides the flags. */
            val serverWhen: String? = null,
        )

        /**
         * NOW sends at once. DELAYED waits for a due time. PROPOSED is held with no due time until
         * promoted finds its rule has become NOW.
         */
        enum class Way { NOW, DELAYED, PROPOSED }

        /** Always sends now; otherwise the server's `when`, falling back to the legacy flags. */
        fun way(r: Rule): Way = when {
            // always is checked first, so it gives NOW even if the server says delay or ask.
            // Example: always false, serverWhen "delay" and ownOnly true give DELAYED, because the
            // server value overrides ownOnly.
            r.always -> Way.NOW
            else -> fromWhen(r.serverWhen) ?: legacy(r)
        }

        /** ownOnly sends now, linked && autoShare delays, anything else is proposed. */
        private fun legacy(r: Rule): Way = when {
            // ownOnly is checked before linked and autoShare, so a rule with all three set is NOW.
            r.ownOnly -> Way.NOW
            r.linked && r.autoShare -> Way.DELAYED
            else -> Way.PROPOSED
        }

        /**
         * Splits the always-send themes the server has a `when` for, in sorted order: those not served as "now" are
         * to be pushed, those served as "now" are to be cleared.
         */
        data class Migration(val push: List<String>, val clear: List<String>)

        /**
         * A theme the server has no entry for, or maps to null, appears in neither list. Example:
         * always {b, a, c} with served {a: "delay", b: "now"} gives push [a] and clear [b], and c
         * is left out.
         */
        fun migration(always: Set<String>, served: Map<String, String?>): Migration {
            val present = always.filter { served[it] != null }.sorted()
            return Migration(
                push = present.filter { served[it] != "now" },
                clear = present.filter { served[it] == "now" },
            )
        }

        /** Strict on the wire value: anything else is null, so the caller falls back to the flags. */
        fun fromWhen(w: String?): Way? = when (w) {
            "now" -> Way.NOW
            "delay" -> Way.DELAYED
            "ask" -> Way.PROPOSED
            else -> null
        }

        /** A queued or held entry; dueAt is set only for DELAYED. */
        data class Pending(
            val recording: String,
            val theme: String,
            val way: Way,
            val dueAt: Long?,
            val since: Long,
            val vault: Boolean = false,
        )

        /**
         * now lists theme ids to send at once, and pending holds the DELAYED and PROPOSED entries
         * for the same recording.
         */
        data class Plan(val now: List<String>, val pending: List<Pending>)

        /** Splits one recording's themes into sends now and pending entries. A theme with no rule is skipped; vault
         *  marks the entries whose theme is in [vault]. */
        fun plan(recording: String, themes: List<String>, rules: Map<String, Rule>, proposedAt: Long, delayMs: Long, vault: Collection<String> = emptyList()): Plan {
            val now = mutableListOf<String>()
            val pending = mutableListOf<Pending>()
            /**
             * Duplicates are collapsed first, so each theme yields at most one entry, in order of
             * first appearance.
             */
            for (t in themes.distinct()) {
                // A theme with no rule produces neither a send nor a pending entry.
                val r = rules[t] ?: continue
                when (way(r)) {
                    Way.NOW -> now.add(t)
                    // Example: proposedAt 1000 and delayMs 60000 give dueAt 61000 and since 1000.
                    Way.DELAYED -> pending.add(Pending(recording, t, Way.DELAYED, proposedAt + delayMs, proposedAt, t in vault))
                    // Proposed entries carry no due time, so due and nextDue never pick them up.
                    Way.PROPOSED -> pending.add(Pending(recording, t, Way.PROPOSED, null, proposedAt, t in vault))
                }
            }
            return Plan(now, pending)
        }

        /** Proposed entries whose theme's rule now sends immediately. */
        fun promoted(pending: List<Pending>, rules: Map<String, Rule>): List<Pending> =
            pending.filter { it.way == Way.PROPOSED && rules[it.theme]?.let(::way) == Way.NOW }

        /** Delayed entries whose due time has passed. */
        fun due(pending: List<Pending>, now: Long): List<Pending> =
            pending.filter { it.way == Way.DELAYED && (it.dueAt ?: Long.MAX_VALUE) <= now }

        /** The earliest due time of a delayed entry still in the future; null when none remains. */
        fun nextDue(pending: List<Pending>, now: Long): Long? =
            pending.filter { it.way == Way.DELAYED }.mapNotNull { it.dueAt }.filter { it > now }.minOrNull()
    }

    /** A page of recording ids with their lowercase verifiers, plus the watermark for the next page. */
    data class Listing(val recordings: List<Pair<String, List<String>>>, val next: String)

    /** The tag key of one held theme epoch. */
    class Held(val theme: String, val epoch: Int, val tagKey: ByteArray)

    /** A held epoch key whose tag's verifier was found on a recording. */
    data class Match(val recording: String, val theme: String, val epoch: Int, val tag: String)

    /** Parses a recordings page. Blank ids are skipped, and `next` falls back to [since]. */
    fun listing(body: JsonObject, since: String): Listing {
        /**
         * Non-primitive verifier entries are dropped and the rest are lowercased. A recording with
         * no verifiers array is still listed with an empty list, which match then skips.
         */
        val recordings = arr(body, "recordings").mapNotNull { o ->
            val id = str(o, "id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val verifiers = o.get("verifiers")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString?.lowercase() } ?: emptyList()
            id to verifiers
        }
        /**
         * Without a next field the caller's own since comes back, so the cursor does not advance.
         */
        return Listing(recordings, str(body, "next") ?: since)
    }

    /**
     * Derives each held key's tag for every recording and keeps those whose verifier the recording lists. Recordings
     * without verifiers are skipped, and a tag that fails to derive fails alone.
     */
    fun match(recordings: List<Pair<String, List<String>>>, held: List<Held>, conclave: String): List<Match> =
        buildList {
            for ((id, verifiers) in recordings) {
                if (verifiers.isEmpty()) continue
                // A set makes each verifier lookup constant time instead of a scan of the list.
                val seen = verifiers.toSet()
                // Every held key is tried against every recording, so one recording can match
                // several themes, or several epochs of one theme.
                for (h in held) {
                    // The tag depends on both the conclave and the recording id, so it is derived
                    // again for each recording.
                    val tag = runCatching { ThemeKeys.tag(h.tagKey, conclave, id) }.getOrNull() ?: continue
                    // The Match keeps the raw tag, not its verifier, and bestTags returns that
                    // tag.
                    if (ThemeKeys.verifier(tag) in seen) add(Match(id, h.theme, h.epoch, tag))
                }
            }
        }

    // Per recording, the tag of the match with the highest epoch.
    fun bestTags(matches: List<Match>): Map<String, String> =
        matches.groupBy { it.recording }.mapValues { (_, ms) -> ms.maxBy { it.epoch }.tag }

    // Matches at an epoch older than their theme's current one, ordered by recording and capped at limit.
    fun toRewrap(matches: List<Match>, current: Map<String, Int>, limit: Int): List<Match> =
        matches.filter { current[it.theme]?.let { cur -> cur > it.epoch } == true }
            .sortedBy { it.recording }.take(limit)

    /** True when [matches] holds a match for [old]'s recording and theme at that theme's current epoch. */
    fun alreadyCurrent(old: Match, matches: List<Match>, current: Map<String, Int>): Boolean =
        matches.any { it.recording == old.recording && it.theme == old.theme && current[it.theme] == it.epoch }

    /** Drops the last eight cases once there are sixteen or more. */
    fun authorCases(cases: List<JsonObject>): List<JsonObject> =
        if (cases.size >= 16) cases.dropLast(8) else cases

    /** The distinct entries of [add] that are known but not opened. */
    fun keptInClear(add: List<String>, opened: Collection<String>, known: Set<String>): List<String> =
        add.distinct().filter { it !in opened && it in known }

    /** The row's `cases` objects. */
    fun casesOf(row: JsonObject): List<JsonObject> = arr(row, "cases")

    /** The row's `rkey` object, if any. */
    fun rkeyOf(row: JsonObject): JsonObject? = row.get("rkey")?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Resolves each name to the first tag pair naming it either way (its first half), or keeps the name itself, then
     * keeps the distinct results that are themes with a current epoch.
     */
    fun keepable(names: List<String>, tags: List<Pair<String, String>>, themes: List<Theme>): List<String> {
        // Themes whose current epoch is null are left out, so their ids are never kept.
        val current = themes.filter { it.current != null }.map { it.id }.toSet()
        // A name matching either half of a pair maps to that pair's first half. Example: names [x,
        // b], tags [(a, x)], with a and b current, gives [a, b]. An unmatched name stays as it is
        // and survives only if it is itself a current theme.
        return names.map { n -> tags.firstOrNull { it.first == n || it.second == n }?.first ?: n }
            .distinct().filter { it in current }
    }

    /** A list field that keeps only its non-blank primitive entries; a missing or non-array field is empty. */
    fun legacyOf(row: JsonObject, key: String): List<String> =
        row.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString?.takeIf(String::isNotBlank) } ?: emptyList()

    /** Parses a proposal; vault names that are not among its themes are dropped. */
    fun proposal(o: JsonObject): Proposal {
        // Keeps the non-blank primitive entries of an array field, without duplicates, in
        // first-seen order.
        fun strings(obj: JsonObject, key: String): List<String> =
            (obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString?.takeIf(String::isNotBlank) } ?: emptyList())
                .distinct()

        val themes = strings(o, "themes")
        // Filtering against themes means every vault name is also a proposal theme. pass and at
        // are kept as raw strings, or null.
        return Proposal(themes, str(o, "pass"), str(o, "at"), strings(o, "vault").filter { it in themes })
    }

    /** The `sealed` object, or [o] itself when it carries an envelope and ciphertext; null otherwise. */
    fun sealedOf(o: JsonObject): JsonObject? =
        o.get("sealed")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: o.takeIf { it.has("envelope") && it.has("ciphertext") }

    /**
     * Deletion time: [startMs] plus the shortest positive retention among [themes], as ISO-8601 at second precision.
     * Empty when no theme has one or there is no start.
     */
    fun deleteAfter(themes: Collection<String>, retention: Map<String, Int?>, startMs: Long?): String {
        // Zero or negative retentions are ignored and the shortest remaining period wins. Example:
        // retention {a: 30, b: 7} over themes [a, b] picks 7 days.
        val period = themes.mapNotNull { retention[it] }.filter { it > 0 }.minOrNull()
        return if (period != null && startMs != null)
            // ISO_INSTANT writes UTC with a Z suffix. Truncation drops the milliseconds, so a
            // start of 1500 ms comes out exactly seven days after the 1-second mark, with no
            // fractional part.
            DateTimeFormatter.ISO_INSTANT.format(
                Instant.ofEpochMilli(startMs).plus(Duration.ofDays(period.toLong())).truncatedTo(ChronoUnit.SECONDS)
            )
        else ""
    }

    /** The share block, preferring `sign.share` over a top-level `share`. */
    fun shareOf(metadata: JsonObject?): Share {
        // sign must be an object for its share to be considered, and a null metadata falls through
        // to the empty Share.
        val sign = metadata?.get("sign")?.takeIf { it.isJsonObject }?.asJsonObject
        // A sign.share object wins even when a top-level share exists too. With neither, the
        // result has a null conclave and no members.
        val share = sign?.get("share")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: metadata?.get("share")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return Share(null, emptyMap())
        // Member values that are not primitives are dropped, and a members field that is not an
        // object gives an empty map.
        val members = share.get("members")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.entrySet()?.mapNotNull { (member, value) -> value.takeIf { it.isJsonPrimitive }?.asString?.let { member to it } }?.toMap()
        return Share(str(share, "conclave"), members ?: emptyMap())
    }

    /** ISO-8601 to epoch millis, falling back so a missing or junk value never crashes a comparison. */
    fun millis(iso: String?, fallback: Long): Long =
        iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: fallback

    /** Epoch millis to ISO-8601 at second precision. */
    fun iso(ms: Long): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS))

    /**
     * members maps each key of the share block's members object to its value in string form, as
     * built by shareOf.
     */
    data class Share(val conclave: String?, val members: Map<String, String>)

    /**
     * When built by proposal, vault only ever holds names that are also in themes.
     */
    data class Proposal(val themes: List<String>, val pass: String?, val at: String?, val vault: List<String> = emptyList())
}
