/*
 * Builds the endpoint paths and JSON bodies for sharing, returning and receiving cards, and turns
 * the server's card ledger into State and Card values. store writes that ledger back in the shape
 * parse reads. A local Change is applied ahead of the server with apply, kept (serialized with
 * encode/decode) until shown reports that the ledger reflects it, and then can be dropped. millis,
 * startMs and Period decide which recorded sessions fall outside the time a card was in the
 * caller's hands. Every function is pure: callers own the state, the pending changes and the
 * announced keys.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.audio.AccessKeys
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Pure helpers for sharing cards: endpoint paths and bodies, parsing and
 * storing the server ledger, and tracking local changes until the ledger
 * shows them.
 */
object CardShares {
    /**
     * Used by inUse as an inclusive window of 14 × 86_400_000 = 1_209_600_000 ms after a holder's
     * receipt time.
     */
    const val IN_USE_DAYS = 14L
    const val PATH = "/api/conclave/card-keys/me"

    /**
     * The serial is upper-cased, so sharePath("ab12") and sharePath("AB12") both give
     * "/api/conclave/card-keys/me/AB12/share".
     */
    fun sharePath(serial: String): String =
        "$PATH/${serial.uppercase()}/share"

    fun returnPath(serial: String): String =
        "$PATH/${serial.uppercase()}/return"

    fun receivedPath(serial: String): String =
        "$PATH/${serial.uppercase()}/received"

    /**
     * A role field of anything but "shared", including a missing one, is read as OWNER.
     */
    enum class Role { OWNER, SHARED }

    data class Holder(
        val member: String,
        val name: String,
        val sharedAt: String?,
        val receivedAt: String? = null,
    )

    /** An owner card currently held by someone else. */
    data class InUse(val serial: String, val holder: Holder) {
        /** Identifies one handover; a new receipt time gives a new key. */
        val key: String get() = "used:$serial:${holder.member}@${holder.receivedAt ?: ""}"
    }

    /**
     * A loan is open while until is null or blank, so an empty until string still counts as open.
     */
    data class Loan(
        val member: String,
        val name: String,
        val from: String?,
        val until: String?,
    ) {
        /** Still in the hand — not given back yet. */
        val open: Boolean get() = until.isNullOrBlank()
    }

    /**
     * Cards built by card() always carry an upper-cased serial, and so do the placeholder cards
     * from paused.
     */
    data class Card(
        val serial: String,
        val keyId: String?,
        val role: Role,
        val holders: List<Holder> = emptyList(),
        val loans: List<Loan> = emptyList(),
        val owner: String? = null,
        /** Display name of the owner as rendered by the server (if known). */
        val ownerName: String? = null,
        /** When the card was shared with the caller (received cards). */
        val sharedAt: String? = null,
        /** Display name of whoever shared the card with the caller. */
        val sharedByName: String? = null,
    ) {
        /** Loans not given back yet. */
        val openLoans: List<Loan> get() = loans.filter { it.open }
    }

    /** Which actions are offered for a card. */
    data class Buttons(val share: Boolean, val reset: Boolean) {
        /** Neither sharing nor resetting is offered. */
        val fetch: Boolean get() = !share && !reset
    }

    data class State(val cards: List<Card> = emptyList()) {
        /**
         * The match ignores case and the first match wins. A null serial never matches, so the
         * result is null.
         */
        fun card(serial: String?): Card? =
            cards.firstOrNull { it.serial.equals(serial, ignoreCase = true) }
    }

    /** Parsed share record. */
    data class Shared(
        val serial: String,
        val keyId: String?,
        val to: String,
        val toName: String?,
        val sharedAt: String?,
    )

    /** Result of a handback (/return). */
    data class Returned(val serial: String, val member: String, val until: String?)

    /** Scope used when sealing a card for a recipient. */
    fun shareRef(serial: String): String = "carte:${serial.uppercase()}"

    /** Seals [bundle] for one recipient, scoped to the card. */
    fun seal(
        bundle: ByteArray,
        serial: String,
        name: String,
        `public`: ByteArray,
    ): JsonObject =
        AccessKeys.seal(
            bundle,
            listOf(name to `public`),
            shareRef(serial),
            "application/json",
        )

    /** JSON body of POST /api/conclave/card-keys/me/{S}/share. */
    fun shareBody(to: String, keyId: String, sealed: JsonObject): String =
        JsonObject().apply {
            // The sealed object is nested as JSON, not as a string.
            addProperty("to", to)
            addProperty("key_id", keyId)
            add("sealed", sealed)
        }.toString()

    /** JSON body of POST /api/conclave/card-keys/me/{S}/return (member optional). */
    fun returnBody(member: String? = null): String =
        JsonObject().apply {
            // With no member the body is "{}".
            if (member != null) addProperty("member", member)
        }.toString()

    /** Unparsable or incomplete body → null. */
    fun parseShared(body: String?): Shared? =
        runCatching {
            // A null body is parsed as an empty string. Empty, malformed or non-object input
            // throws inside runCatching and yields null.
            val o = JsonParser.parseString(body ?: "").asJsonObject
            // The !! on serial and to throws when either is missing or blank, and the whole result
            // becomes null.
            Shared(
                serial = str(o, "serial")!!.uppercase(),
                keyId = str(o, "key_id"),
                to = str(o, "to")!!,
                toName = str(o, "to_name"),
                sharedAt = str(o, "shared_at"),
            )
        }.getOrNull()

    /** Unparsable or incomplete body → null. */
    fun parseReturned(body: String?): Returned? =
        runCatching {
            // Same handling as parseShared: a missing serial or member makes the result null,
            // while until may be absent.
            val o = JsonParser.parseString(body ?: "").asJsonObject
            Returned(
                serial = str(o, "serial")!!.uppercase(),
                member = str(o, "member")!!,
                until = str(o, "until"),
            )
        }.getOrNull()

    /** GET /api/conclave/card-keys/me — both shapes: a single card or an object {"cards":[…]}. */
    fun parse(body: String?): State {
        // A body that is not a JSON object gives an empty State, not null.
        val o = runCatching { JsonParser.parseString(body ?: "").asJsonObject }.getOrNull()
            ?: return State()
        // Non-object entries in "cards" are skipped. If that leaves nothing, or there is no
        // "cards" array, the whole object is read as one card. {"cards":[]} therefore becomes
        // card(o) on the wrapper, which has no serial and so yields an empty State.
        val list = o.getAsJsonArray("cards")?.mapNotNull { el -> el.takeIf { it.isJsonObject }?.asJsonObject }
            ?.takeIf { it.isNotEmpty() } ?: listOf(o)
        // Entries without a usable serial are dropped.
        return State(list.mapNotNull { card(it) })
    }

    fun card(o: JsonObject): Card? {
        // A card with no serial, or a blank one, is dropped.
        val serial = str(o, "serial")?.uppercase() ?: return null
        return Card(
            serial = serial,
            keyId = str(o, "key_id"),
            role = if (str(o, "role") == "shared") Role.SHARED else Role.OWNER,
            holders = objects(o, "holders").mapNotNull { h ->
                val m = str(h, "member") ?: return@mapNotNull null
                // Holders without a member are skipped, and a missing name falls back to the
                // member id.
                Holder(m, str(h, "name") ?: m, str(h, "shared_at"), str(h, "received_at"))
            },
            loans = objects(o, "loans").mapNotNull { l ->
                val m = str(l, "member") ?: return@mapNotNull null
                // Loans follow the same rule. A missing from or until stays null, and a missing
                // until makes the loan open.
                Loan(m, str(l, "name") ?: m, str(l, "from"), str(l, "until"))
            },
            owner = str(o, "owner"),
            ownerName = str(o, "owner_name"),
            sharedAt = str(o, "shared_at"),
            sharedByName = str(o, "shared_by_name"),
        )
    }

    /**
     * Same rule as the role in card(): only "shared" gives SHARED.
     */
    fun roleOf(raw: JsonObject): Role =
        if (str(raw, "role") == "shared") Role.SHARED else Role.OWNER

    private fun objects(o: JsonObject, name: String): List<JsonObject> {
        // An absent or non-array field gives an empty list instead of throwing.
        val el = o.get(name) ?: return emptyList()
        if (!el.isJsonArray) return emptyList()
        return el.asJsonArray.mapNotNull { e -> e.takeIf { it.isJsonObject }?.asJsonObject }
    }

    private fun str(o: JsonObject, name: String): String? {
        val el = o[name] ?: return null
        // Arrays, objects and JSON null yield null. Numbers and booleans come back as their text.
        if (el.isJsonNull || !el.isJsonPrimitive) return null
        // Blank strings are treated as absent, so every field read through str is either null or
        // non-blank.
        return el.asString?.takeIf { it.isNotBlank() }
    }

    /** ISO-8601 timestamp (with or without millis and zone; no zone means UTC) → epoch millis. */
    fun millis(iso: String?): Long? {
        // Surrounding whitespace is trimmed, and null or empty input gives null.
        val s = iso?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A trailing Z becomes +00:00, and then +hh:mm becomes +hhmm, because the Z pattern letter
        // reads offsets in the +0000 form.
        val zoned = s.replace(Regex("Z\$"), "+00:00")
            .replace(Regex("([+-]\\d{2}):(\\d{2})\$"), "\$1\$2")
        // The zoned patterns are tried first on the rewritten text. The zoneless ones use the
        // trimmed original and are read as UTC.
        for ((pattern, text) in listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ" to zoned,
            "yyyy-MM-dd'T'HH:mm:ssZ" to zoned,
            "yyyy-MM-dd'T'HH:mm:ss.SSS" to s,
            "yyyy-MM-dd'T'HH:mm:ss" to s,
        )) {
            val format = SimpleDateFormat(pattern, Locale.US).apply {
                // Non-lenient parsing rejects out-of-range fields such as hour 25 instead of
                // rolling them over.
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val position = ParsePosition(0)
            val date = format.parse(text, position)
            // The whole text must be consumed. A zoned timestamp therefore cannot be accepted by a
            // zoneless pattern that stops before the offset.
            if (date != null && position.index == text.length) return date.time
        }
        // Text matching none of the four patterns gives null.
        return null
    }

    /** Session ids up to 1e11 are seconds; larger ones are already milliseconds. */
    fun startMs(sessionId: Long): Long =
        if (sessionId <= 100_000_000_000L) sessionId * 1000 else sessionId

    /**
     * Sessions starting before [before] or inside one of [ranges]
     * (a null end means still open) are left out.
     */
    data class Period(
        val before: Long? = null,
        val ranges: List<Pair<Long, Long?>> = emptyList(),
    ) {
        /**
         * True when no session is left out at all.
         */
        val empty: Boolean get() = before == null && ranges.isEmpty()
    }

    fun period(card: Card?, receivedAt: String?): Period {
        // For a received card, only sessions before the share time are left out. The card's own
        // sharedAt wins, and receivedAt is the fallback.
        if (card?.role == Role.SHARED) {
            val from = millis(card.sharedAt) ?: millis(receivedAt)
            return Period(before = from)
        }
        // A given receivedAt always returns here. If it does not parse, before is null and the
        // period is empty.
        receivedAt?.let { return Period(before = millis(it)) }
        // With no card and no receipt time, nothing is left out.
        if (card == null) return Period()
        // Loans whose from does not parse are dropped. An unparsable or missing until leaves the
        // range open-ended.
        val ranges = card.loans.mapNotNull { l ->
            val f = millis(l.from) ?: return@mapNotNull null
            f to millis(l.until)
        }
        return Period(ranges = ranges)
    }

    /** Whether the session starts in a time the period leaves out. */
    fun leftOut(period: Period, sessionId: Long): Boolean {
        // Ids up to 1e11 are seconds, so an id of 1_700_000_000 starts at 1_700_000_000_000 ms.
        val start = startMs(sessionId)
        // The bound is exclusive. With before = 5_000_000, id 4_999 (4_999_000 ms) is left out and
        // id 5_000 is not.
        period.before?.let { if (start < it) return true }
        // Each range includes its start and excludes its end. A null end covers everything from
        // the start on.
        return period.ranges.any { (from, until) ->
            start >= from && (until == null || start < until)
        }
    }

    /** Sessions that started before [Period.before]; none without a bound. */
    fun beforeShare(period: Period, sessionIds: Collection<Long>): List<Long> {
        // Without a lower bound no session counts as before the share.
        val before = period.before ?: return emptyList()
        return sessionIds.filter { startMs(it) < before }
    }

    /** Unsent sessions from [Period.before] on; all of them without a bound. */
    fun unsentSince(period: Period, unsent: Collection<Long>): Int =
        period.before?.let { b -> unsent.count { startMs(it) >= b } } ?: unsent.size

    /** An owner card that someone holds or has an open loan on. */
    fun lent(card: Card?): Boolean =
        card?.role == Role.OWNER && (card.holders.isNotEmpty() || card.openLoans.isNotEmpty())

    /** Owner cards received by a holder within [IN_USE_DAYS] days and not yet announced. */
    fun inUse(state: State, now: Long, announced: Set<String>): List<InUse> =
        state.cards
            .filter { it.role == Role.OWNER }
            .flatMap { c -> c.holders.filter { it.receivedAt != null }.map { InUse(c.serial, it) } }
            .filter { u ->
                millis(u.holder.receivedAt)?.let { now - it in 0..IN_USE_DAYS * 86_400_000L } ?: false
            }
            .filter { it.key !in announced }

    /**
     * Both actions are offered only for owner cards. A null or shared card gives fetch = true.
     */
    fun buttons(card: Card?): Buttons =
        Buttons(card?.role == Role.OWNER, card?.role == Role.OWNER)

    /**
     * Cards other than [active] that can be switched to: own and received
     * ledger cards, plus [kept] serials the ledger doesn't list.
     */
    fun paused(
        state: State,
        active: String?,
        kept: Collection<String> = emptyList(),
        received: (String) -> Boolean,
    ): List<Card> {
        val known = state.cards.filter {
            // Owner cards are always listed. The received predicate is called only for shared
            // cards, because || short-circuits.
            !it.serial.equals(active, ignoreCase = true) && (it.role == Role.OWNER || received(it.serial))
        }
        // Kept serials are upper-cased and de-duplicated. The active card and serials already in
        // the ledger are dropped.
        val extra = kept.map { it.uppercase() }.distinct()
            .filter { s ->
                !s.equals(active, ignoreCase = true) && state.cards.none { it.serial.equals(s, ignoreCase = true) }
            }
            .map { Card(it, null, Role.OWNER) }
        // The remaining kept serials become placeholder owner cards with no key id. Ledger cards
        // come first in the result.
        return known + extra
    }

    /**
     * Returns the card that receiving incoming would pause. Receiving the already active card, or
     * having none active, pauses nothing.
     */
    fun pausedByReceive(active: String?, incoming: String): String? =
        if (active == null || active.equals(incoming, ignoreCase = true)) null else active

    /** Shared cards other than [active] that haven't been received yet. */
    fun toReceive(state: State, active: String?, received: (String) -> Boolean): List<Card> =
        state.cards.filter {
            // The received predicate is asked for each shared card that is not active.
            it.role == Role.SHARED && !it.serial.equals(active, ignoreCase = true) && !received(it.serial)
        }

    /** [state] as it will look once the server has taken [change]. */
    fun apply(state: State, change: Change): State = State(
        state.cards.mapNotNull { card ->
            if (!card.serial.equals(change.serial, ignoreCase = true)) return@mapNotNull card
            // Only cards whose serial matches the change ignoring case are touched. A GiveBack
            // drops a shared card through mapNotNull and leaves an owner card as it is.
            when (change) {
                is Change.Share ->
                    if (card.holders.any { it.member == change.to }) {
                        card
                    } else {
                        // The new holder has no receipt time yet. A new open loan starting at
                        // change.at is added only if the member has no open loan already.
                        card.copy(
                            holders = card.holders + Holder(change.to, change.name, change.at),
                            loans = if (card.loans.any { it.member == change.to && it.open }) {
                                card.loans
                            } else {
                                card.loans + Loan(change.to, change.name, change.at, null)
                            },
                        )
                    }
                is Change.TakeBack -> card.copy(
                    holders = card.holders.filter { it.member != change.member },
                    loans = card.loans.map {
                        // The member's open loans are closed with change.at as their end. Closed
                        // loans are kept as history, while the holder entry is removed.
                        if (it.member == change.member && it.open) it.copy(until = change.at) else it
                    },
                )
                is Change.GiveBack -> if (card.role == Role.SHARED) null else card
            }
        },
    )

    /** A local change to the ledger, kept until the server shows it. */
    sealed class Change {
        // The serial keeps whatever case it was created with. apply and shown compare it to the
        // ledger ignoring case.
        abstract val serial: String
        // Changes of the same kind on the same serial and member share a key, whatever their name
        // or time.
        abstract val key: String

        /** The card was shared with [to]. */
        data class Share(
            override val serial: String, val to: String, val name: String, val at: String,
        ) : Change() {
            /**
             * For example, Share("AB12", "m1", …) has the key "share:AB12:m1".
             */
            override val key: String get() = "share:$serial:$to"
        }

        /** The owner took the card back from [member]. */
        data class TakeBack(
            override val serial: String, val member: String, val at: String,
        ) : Change() {
            override val key: String get() = "takeback:$serial:$member"
        }

        /** A holder gave the card back to its owner. */
        data class GiveBack(override val serial: String) : Change() {
            /**
             * One key per serial, since a holder gives back the whole card.
             */
            override val key: String get() = "giveback:$serial"
        }
    }

    /** Whether [state] already reflects [change]. */
    fun shown(state: State, change: Change): Boolean {
        // Each check mirrors what apply does for that change.
        val card = state.card(change.serial)
        // A TakeBack counts as shown when the card is missing or has no holder with that member. A
        // GiveBack counts as shown once the card is gone or is no longer shared.
        return when (change) {
            is Change.Share -> card?.holders?.any { it.member == change.to } == true
            is Change.TakeBack -> card?.holders?.none { it.member == change.member } ?: true
            is Change.GiveBack -> card == null || card.role != Role.SHARED
        }
    }

    /**
     * A flat object with a "kind" tag, which decode reads back.
     */
    fun encode(c: Change): String = JsonObject().apply {
        addProperty("serial", c.serial)
        when (c) {
            is Change.Share -> {
                addProperty("kind", "share")
                addProperty("to", c.to)
                addProperty("name", c.name)
                addProperty("at", c.at)
            }
            is Change.TakeBack -> {
                addProperty("kind", "takeback")
                addProperty("member", c.member)
                addProperty("at", c.at)
            }
            is Change.GiveBack -> addProperty("kind", "giveback")
        }
    }.toString()

    /** Inverse of [encode]; null for unreadable text. */
    fun decode(text: String): Change? =
        runCatching {
            // Text that is not a JSON object throws and gives null.
            val o = JsonParser.parseString(text).asJsonObject
            // A change without a serial cannot be rebuilt, so decode returns null.
            val serial = str(o, "serial")!!
            // An unknown or missing kind gives null. A missing name falls back to the member id,
            // as parse does.
            when (str(o, "kind")) {
                "share" -> Change.Share(serial, str(o, "to")!!, str(o, "name") ?: str(o, "to")!!, str(o, "at") ?: "")
                "takeback" -> Change.TakeBack(serial, str(o, "member")!!, str(o, "at") ?: "")
                "giveback" -> Change.GiveBack(serial)
                else -> null
            }
        }.getOrNull()

    /** Serializes [state] in the shape [parse] reads. */
    fun store(state: State): String = JsonObject().apply {
        // Each card is written with the same field names that card() reads, so parse(store(s))
        // rebuilds the same cards.
        val arr = com.google.gson.JsonArray()
        state.cards.forEach { c ->
            arr.add(
                JsonObject().apply {
                    addProperty("serial", c.serial)
                    // Null fields are omitted rather than written as JSON null. str would read
                    // either form as null anyway.
                    c.keyId?.let { addProperty("key_id", it) }
                    addProperty("role", if (c.role == Role.SHARED) "shared" else "owner")
                    val holders = com.google.gson.JsonArray()
                    c.holders.forEach { h ->
                        holders.add(
                            JsonObject().apply {
                                addProperty("member", h.member)
                                addProperty("name", h.name)
                                h.sharedAt?.let { addProperty("shared_at", it) }
                                h.receivedAt?.let { addProperty("received_at", it) }
                            },
                        )
                    }
                    // The holders and loans arrays are always written, even when empty.
                    add("holders", holders)
                    val loans = com.google.gson.JsonArray()
                    c.loans.forEach { l ->
                        loans.add(
                            JsonObject().apply {
                                addProperty("member", l.member)
                                addProperty("name", l.name)
                                l.from?.let { addProperty("from", it) }
                                l.until?.let { addProperty("until", it) }
                            },
                        )
                    }
                    add("loans", loans)
                    c.owner?.let { addProperty("owner", it) }
                    c.ownerName?.let { addProperty("owner_name", it) }
                    c.sharedAt?.let { addProperty("shared_at", it) }
                    c.sharedByName?.let { addProperty("shared_by_name", it) }
                },
            )
        }
        // The cards are always wrapped in "cards". An empty State stores {"cards":[]}, which parse
        // turns back into an empty State.
        add("cards", arr)
    }.toString()
}
