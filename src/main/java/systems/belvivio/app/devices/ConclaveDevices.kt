/*
 * Turns the server's devices JSON into a Listing of Row values, lays pending renames over that
 * listing and decides when a fetched listing shows them. parse walks the root's devices array
 * through row and keeps only entries that read fully; the Listing getters then sort those rows by
 * ownership and presence. persisted wires Change, codec, shownIn and apply into PersistedChanges,
 * so a queued rename is overlaid on each listing until the listing carries the new name. For
 * recorders, the object builds the filing body and derives and checks the rd_ card ids.
 */
package systems.belvivio.app.devices

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.recorder.CardContact
import systems.belvivio.app.recorder.RecorderTimeline

/**
 * The member's devices, as the Conclave shows them: parsing of the listing,
 * renaming a card, and the fingerprint filed when plugging a recorder.
 */
object ConclaveDevices {

    /** Relative path of the devices endpoint. */
    const val PATH = "/api/conclave/devices"

    /** The transmitter's kind; a transmitter is always at the Conclave. */
    const val TRANSMITTER = "transmitter"

    /** A pending rename of a device card, held until the listing shows it. */
    data class Change(val id: String, val name: String) {

        /** One key per device. */
        val key: String get() = "device:$id"

        /** The request body, which only carries the `name`. */
        fun body(): JsonObject = JsonObject().also { it.addProperty("name", name) }

        /** The card with the rename laid over it, for the listing to show it at once. */
        fun applyTo(r: Row): Row = if (r.id == id) r.copy(name = name) else r

        /** Is the listing showing this name? Then the change has been applied. */
        fun shownIn(l: Listing): Boolean {
            // A change whose device is no longer listed counts as shown, so isSatisfied holds for
            // it and it is not waited on.
            val row = l.rows.find { it.id == id } ?: return true
            // applyTo alters only the name, so equality holds exactly when the listed name already
            // matches: a listed "Desk" with a change to "Desk" gives true, and a change to "Hall"
            // gives false.
            return applyTo(row) == row
        }
    }

    /** One device as the Conclave lists it. */
    data class Row(
        val id: String,
        /** [TRANSMITTER] or another kind of device. */
        val kind: String,
        /** The display label; falls back to the kind when none is sent. */
        val kindLabel: String,
        val name: String,
        /** The member holding the device, if any. */
        val memberName: String?,
        /** Is it plugged in at the Conclave right now? */
        val plugged: Boolean,
        val lastSeenAt: String?,
        /** Whether it is the current member's own device. */
        val mine: Boolean,
        val canEdit: Boolean,
        /** Its last contact, as the server reported it. */
        val lastContact: CardContact.Remote? = null,
    ) {
        /** Is it at the Conclave? The transmitter always is. */
        val atConclave: Boolean get() = kind == TRANSMITTER || plugged
    }

    /** The parsed devices listing. */
    data class Listing(val rows: List<Row>, val rule: String?) {

        /**
         * mine and others split rows by the mine flag alone, so every row is in exactly one of
         * them.
         */
        val mine: List<Row> get() = rows.filter { it.mine }

        val others: List<Row> get() = rows.filter { !it.mine }

        /** The rows at the Conclave, the transmitter included. */
        val plugged: List<Row> get() = rows.filter { it.atConclave }

        /**
         * The rows that are neither the member's own nor at the Conclave; a transmitter that is
         * not the member's own is in others and plugged, but never here.
         */
        val members: List<Row> get() = rows.filter { !it.mine && !it.atConclave }

        /**
         * A null id returns null without searching; with duplicate ids the first row wins.
         */
        fun byId(id: String?): Row? = id?.let { needle -> rows.find { it.id == needle } }
    }

    /**
     * Reads one device; null when its id, kind or name is missing.
     * Missing flags read as false.
     */
    fun row(o: JsonObject): Row? { return Row(
        id = o.str("id") ?: return null,
        kind = o.str("kind") ?: return null,
        kindLabel = o.str("kind_label") ?: o.str("kind")!!,
        name = o.str("name") ?: return null,
        memberName = o.str("member_name"),
        plugged = o.bool("plugged"),
        lastSeenAt = o.str("last_seen_at"),
        mine = o.bool("mine"),
        canEdit = o.bool("can_edit"),
        lastContact = CardContact.remote(
            o.get("last_contact")?.takeIf { it.isJsonObject }?.asJsonObject,
            RecorderTimeline::parseIso,
        ),
    ) }

    /** Parses the devices listing; entries that are not valid devices are skipped. */
    fun parse(body: String): Listing = JsonParser.parseString(body).asJsonObject.let { root ->
        Listing(
            rows = root.get("devices")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { element -> element.isJsonObject }?.asJsonObject?.let(::row) }
                ?: emptyList(),
            rule = root.str("rule"),
        )
    }

    /** The listing with the unsent rename applied. */
    fun apply(l: Listing, c: Change): Listing =
        l.copy(rows = l.rows.map(c::applyTo))

    /** Why the rename may not be sent, or null when it may. */
    fun refusal(r: Row, c: Change): String? = when {
        // Edit rights are checked first, so a row that may not be edited reports that refusal even
        // when the name is also blank.
        !r.canEdit -> L.t(R.string.conclave_devices_seul_son_membre_ou_administrateur)
        c.name.isBlank() -> L.t(R.string.conclave_devices_nom)
        else -> null
    }

    /** The body filing a recorder by its serial. */
    fun fileBody(serial: String): JsonObject =
        JsonObject().also { it.addProperty("serial", serial) }

    /**
     * The recorder's card id: `rd_` followed by the first twelve characters of
     * the lower-case hexadecimal SHA-256 of UTF-8 `recorder:` + serial.
     */
    fun cardId(serial: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("recorder:$serial".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .let { "rd_${it.take(12)}" }

    /**
     * The `device_id` of a response body, or null when it is absent,
     * unreadable or not of the `rd_` + twelve hexadecimal characters form.
     */
    fun deviceIdOf(body: String?): String? {
        // runCatching turns malformed JSON, a non-object root or a non-text device_id into null; a
        // null body returns at once.
        val id = runCatching {
            JsonParser.parseString(body ?: return null).asJsonObject.str("device_id")
        }.getOrNull()
        // The check takes lower-case hex only, the same form cardId produces.
        return id?.takeIf { Regex("""^rd_[0-9a-f]{12}$""").matches(it) }
    }

    /** Stores a pending change as JSON. */
    val codec: PersistedChanges.Codec<Change> = object : PersistedChanges.Codec<Change> {
        // Only id and name are stored; key is derived from id again after decoding.
        override fun encode(c: Change): String =
            JsonObject().apply {
                addProperty("id", c.id)
                addProperty("name", c.name)
            }.toString()

        // A missing or non-text id or name makes the !! throw inside runCatching, so a damaged
        // entry decodes to null rather than failing.
        override fun decode(text: String): Change? = runCatching {
            JsonParser.parseString(text).asJsonObject.let { o -> Change(id = o.str("id")!!, name = o.str("name")!!) }
        }.getOrNull()
    }

    /** The persisted queue of pending renames. */
    fun persisted(store: PersistedChanges.Store): PersistedChanges<Listing, Change> =
        PersistedChanges(
            store = store,
            codec = codec,
            shown = { listing, change -> change.shownIn(listing) },
            applier = ::apply,
        )

    /**
     * Objects, arrays and JSON null read as absent; a number primitive comes back as its text.
     */
    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * An absent or non-primitive value reads as false; for a primitive, Gson's asBoolean decides.
     */
    private fun JsonObject.bool(key: String): Boolean =
        get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
}
