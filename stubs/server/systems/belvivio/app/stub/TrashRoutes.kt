/*
 * Endpoints of the Conclave stand-in for the recordings' trash: a deleted recording (CoreRoutes
 * hands it over with [keep]) stays restorable for [DAYS] days, then is gone; it can be restored
 * (back in the list, with its transcripts) or erased at once.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonObject
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

object TrashRoutes {
    const val DAYS = 30
    private const val PATH = "/api/conclave/trash"

    /** Deleted rows by id, with their transcripts. */
    @Suppress("UNCHECKED_CAST")
    private fun trash(s: Store) = s.extra.getOrPut("trash") { ConcurrentHashMap<String, Pair<JsonObject, Map<String, JsonObject>?>>() }
        as MutableMap<String, Pair<JsonObject, Map<String, JsonObject>?>>

    fun keep(store: Store, row: JsonObject) {
        val id = row["id"].asString
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        row.addProperty("deleted_at", now.toString()); row.addProperty("purge_at", now.plus(DAYS.toLong(), ChronoUnit.DAYS).toString())
        trash(store)[id] = row to store.transcripts.remove(id)
    }

    /** Drops what is past its purge date. */
    private fun purge(store: Store) {
        val now = Instant.now().toString()
        trash(store).entries.removeIf { (it.value.first["purge_at"]?.asString ?: "") < now }
    }

    /** Puts a trashed recording back in the list; null when it is not (or no longer) there. */
    fun restore(store: Store, id: String): JsonObject? {
        purge(store)
        val (row, transcripts) = trash(store).remove(id) ?: return null
        row.remove("deleted_at"); row.remove("purge_at")
        store.recordings[id] = row
        transcripts?.let { store.transcripts[id] = it.toMutableMap() }
        return row
    }

    fun register(s: ConclaveServer) {
        val store = s.store
        s.route("GET", PATH) {
            purge(store)
            Reply.json(JsonObject().apply {
                addProperty("days", DAYS)
                add("recordings", Store.array(trash(store).values.map { (row, _) ->
                    JsonObject().apply {
                        listOf("id", "title", "provisional_title", "deleted_at", "purge_at", "duration_s").forEach { k -> row[k]?.let { add(k, it) } }
                        row["start_at"]?.let { add("start_at_utc", it) }
                        addProperty("sealed", row["sealed"]?.asBoolean == true || row["id"].asString in AudioKeyRoutes.sealed(store))
                    }
                }.sortedByDescending { it["deleted_at"].asString }))
            })
        }
        s.route("POST", "$PATH/{id}/restore") { c ->
            val row = restore(store, c.param("id")) ?: return@route Reply.notFound()
            Reply.json(JsonObject().apply { add("recording", row) })
        }
        s.route("DELETE", "$PATH/{id}") { c -> if (trash(store).remove(c.param("id")) != null) Reply.ok() else Reply.notFound() }
    }
}
