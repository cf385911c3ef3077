/*
 * Endpoints of the Conclave stand-in for merging recordings on the Conclave: the merge of a few of
 * my recordings into one (start of the first, lengths added, segments moved by the time before
 * them, themes joined; the originals go to the trash), its job as the app follows it, and the undo
 * that brings the originals back. Sealed recordings are merged on the phone, not here.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object MergeRoutes {
    fun jobs(s: ConclaveServer): MutableList<JsonObject> =
        @Suppress("UNCHECKED_CAST") (s.store.extra.getOrPut("merge.jobs") { CopyOnWriteArrayList<JsonObject>() } as MutableList<JsonObject>)

    private fun strings(a: JsonArray?) = a?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }.orEmpty()

    fun register(s: ConclaveServer) {
        val store = s.store
        s.route("POST", "/api/audio/merge") { c ->
            val ids = strings(c.json().getAsJsonArray("ids")).distinct()
            if (ids.size < 2) return@route Reply.error(400, "At least two recordings")
            val rows = ids.map { store.recordings[it] ?: return@route Reply.error(404, "Unknown recording $it") }
            if (rows.any { it["mine"]?.asBoolean == false }) return@route Reply.error(403, "Only your own recordings")
            if (ids.any { it in AudioKeyRoutes.sealed(store) }) return@route Reply.error(409, "Sealed recordings are merged on the phone")
            val ordered = rows.sortedBy { it["start_at"]?.asString.orEmpty() }
            val id = "m" + UUID.randomUUID().toString().take(8)
            val merged = ordered.first().deepCopy().apply {
                addProperty("id", id)
                addProperty("title", ordered.joinToString(" + ") { it["display_title"]?.asString ?: it["title"]?.asString.orEmpty() })
                remove("display_title")
                addProperty("duration_s", ordered.sumOf { it["duration_s"]?.asDouble ?: 0.0 })
                add("projects", JsonArray().apply { ordered.flatMap { strings(it.getAsJsonArray("projects")) }.distinct().forEach { add(it) } })
                add("speakers", JsonArray().apply { ordered.flatMap { strings(it.getAsJsonArray("speakers")) }.distinct().forEach { add(it) } })
                add("merged_from", JsonArray().apply { ids.forEach { add(it) } })
            }
            // The transcripts, mode by mode: each recording's segments moved by its start after the first.
            val t0 = Instant.parse(ordered.first()["start_at"].asString)
            val modes = ordered.flatMap { store.transcripts[it["id"].asString]?.keys.orEmpty() }.distinct()
            val gaps = JsonArray()
            ordered.zipWithNext().forEach { (a, b) ->
                val end = Instant.parse(a["start_at"].asString).plusMillis(((a["duration_s"]?.asDouble ?: 0.0) * 1000).toLong())
                val gap = Duration.between(end, Instant.parse(b["start_at"].asString)).seconds
                if (gap > 0) gaps.add(JsonObject().apply { addProperty("after", a["id"].asString); addProperty("seconds", gap) })
            }
            store.transcripts[id] = modes.associateWith { mode ->
                val segments = JsonArray()
                val texts = mutableListOf<String>()
                for (r in ordered) {
                    val t = store.transcripts[r["id"].asString]?.get(mode) ?: continue
                    val shift = Duration.between(t0, Instant.parse(r["start_at"].asString)).toMillis() / 1000.0
                    t.getAsJsonArray("segments")?.forEach { e ->
                        segments.add(e.asJsonObject.deepCopy().apply {
                            listOf("start", "end").forEach { k -> get(k)?.takeIf { it.isJsonPrimitive }?.let { addProperty(k, it.asDouble + shift) } }
                        })
                    }
                    t["text"]?.asString?.let { texts += it }
                }
                JsonObject().apply { add("segments", segments); addProperty("text", texts.joinToString("\n")) }
            }.toMutableMap()
            store.recordings[id] = merged
            ordered.forEach { r -> store.recordings.remove(r["id"].asString)?.let { TrashRoutes.keep(store, it) } }
            val job = JsonObject().apply {
                addProperty("id", "job-" + UUID.randomUUID().toString().take(8)); addProperty("state", "done")
                add("ids", JsonArray().apply { ids.forEach { add(it) } }); addProperty("recording", id)
                add("trashed", JsonArray().apply { ids.forEach { add(it) } }); add("gaps", gaps)
            }
            jobs(s) += job
            Reply.json(JsonObject().apply { add("merge", job); add("recording", merged) })
        }
        s.route("GET", "/api/audio/merge/jobs") { Reply.json(JsonObject().apply { add("jobs", Store.array(jobs(s))) }) }
        // Undo: the merged recording goes, the originals come back from the trash.
        s.route("POST", "/api/audio/merge/undo") { c ->
            val id = c.json()["id"]?.asString ?: return@route Reply.error(400, "id missing")
            val job = jobs(s).firstOrNull { it["recording"]?.asString == id || it["id"].asString == id } ?: return@route Reply.notFound()
            if (job["state"].asString == "undone") return@route Reply.error(409, "Already undone")
            val restored = JsonArray()
            for (orig in strings(job.getAsJsonArray("trashed"))) {
                val r = TrashRoutes.restore(store, orig) ?: continue
                restored.add(r["id"])
            }
            store.recordings.remove(job["recording"].asString); store.transcripts.remove(job["recording"].asString)
            job.addProperty("state", "undone")
            Reply.json(JsonObject().apply { add("restored", restored) })
        }
    }
}
