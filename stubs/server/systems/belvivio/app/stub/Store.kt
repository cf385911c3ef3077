/*
 * In-memory store of the Conclave stand-in (see ConclaveServer): recordings as the API rows the
 * app reads, their transcripts per mode, members, tags, devices, and whatever other parts keep in
 * [extra]. Loaded from a seed JSON file; nothing is written back.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

class Store(seed: File?) {
    /** Recording rows by id, as `/api/audio/recordings` lists them. */
    val recordings = ConcurrentHashMap<String, JsonObject>()
    /** Transcripts: recording id → mode → transcript object. */
    val transcripts = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()
    val members = mutableListOf<JsonObject>()
    val tags = mutableListOf<JsonObject>()
    val devices = ConcurrentHashMap<String, Device>()
    /** The account's own fields (user, conclaves...) beside the devices. */
    var account = JsonObject()
    /** The signed TLS pin table served at /api/conclave/tls-pins, when set. */
    @Volatile var pins: JsonObject? = null
    var evidence = JsonObject()
    /** The remote-access state served at /api/conclave/members/me/remote-access. */
    var remoteAccess = JsonObject().apply { addProperty("enabled", false); add("devices", JsonArray()) }
    /** Room for the data other parts' endpoints keep. */
    val extra = ConcurrentHashMap<String, Any>()

    init { seed?.let { load(JsonParser.parseString(it.readText()).asJsonObject) } }

    fun load(root: JsonObject) {
        root.getAsJsonArray("recordings")?.forEach { e ->
            val row = e.asJsonObject
            val id = row["id"].asString
            row.remove("transcripts_by_mode")?.asJsonObject?.entrySet()?.forEach { (mode, t) ->
                transcripts.getOrPut(id) { ConcurrentHashMap() }[mode] = t.asJsonObject
            }
            recordings[id] = row
        }
        root.getAsJsonArray("members")?.forEach { members += it.asJsonObject }
        root.getAsJsonArray("tags")?.forEach { tags += it.asJsonObject }
        root.getAsJsonObject("account")?.let { account = it }
        root.getAsJsonObject("evidence")?.let { evidence = it }
        root.getAsJsonObject("remote_access")?.let { remoteAccess = it.apply { if (!has("devices")) add("devices", JsonArray()) } }
    }

    /** Rows newest first (by `start_at`, then id). */
    fun sortedRecordings(): List<JsonObject> =
        recordings.values.sortedWith(compareByDescending<JsonObject> { it["start_at"]?.asString.orEmpty() }.thenByDescending { it["id"].asString })

    companion object {
        /** Now, or [plusSeconds] from now, to the millisecond: the app's dates read at most three fraction digits. */
        fun now(plusSeconds: Long = 0): String = Instant.now().plusSeconds(plusSeconds).truncatedTo(ChronoUnit.MILLIS).toString()
        fun array(items: Iterable<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }
    }
}
