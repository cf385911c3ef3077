/*
 * Endpoints of the Conclave stand-in for the recorder card side: sealed audio upload
 * (multipart metadata + file + vault_lexicon; the file's SHA-256 read back as stored_sha256),
 * transcription requests and the phone's fast text, the phone processing log, participants and
 * the glossary's people, the card contact report, and the card key ledger (card-keys/me: a card's
 * sealed bundle per member, share / return / received). Each does the real work on the Store.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.UUID

object RecorderRoutes {
    /** One uploaded file as the stand-in keeps it. */
    class Upload(val metadata: JsonObject, val bytes: ByteArray, val lexicon: String?)

    @Suppress("UNCHECKED_CAST")
    fun uploads(store: Store) = store.extra.getOrPut("uploads") { java.util.concurrent.ConcurrentHashMap<String, Upload>() } as MutableMap<String, Upload>

    /** Member (device id) → serial → card object as card-keys/me lists it. */
    @Suppress("UNCHECKED_CAST")
    fun cards(store: Store) = store.extra.getOrPut("card-keys") { java.util.concurrent.ConcurrentHashMap<String, MutableMap<String, JsonObject>>() } as MutableMap<String, MutableMap<String, JsonObject>>

    fun register(s: ConclaveServer) {
        val store = s.store
        s.route("POST", "/api/audio/upload") { c ->
            val parts = multipart(c)
            val metadata = parts["metadata"]?.let { runCatching { JsonParser.parseString(String(it)).asJsonObject }.getOrNull() }
                ?: return@route Reply.error(400, "metadata missing")
            val file = parts["file"] ?: return@route Reply.error(400, "file missing")
            val id = "r-" + UUID.randomUUID().toString().take(8)
            uploads(store)[id] = Upload(metadata, file, parts["vault_lexicon"]?.let { String(it) })
            val row = JsonObject().apply {
                addProperty("id", id)
                addProperty("title", metadata["title"]?.asString ?: "Recording")
                addProperty("start_at", metadata["start_at"]?.asString ?: Store.now())
                addProperty("status", "uploaded")
                addProperty("mine", true)
                addProperty("has_audio", true)
                addProperty("encrypted", metadata["encrypted"]?.asBoolean ?: false)
                // Sealed audio's envelope, which the recording serves to its readers.
                metadata["envelope"]?.let { add("audio_envelope", it) }
                metadata["source"]?.let { add("source", it) }
                metadata["source_meta"]?.let { add("source_meta", it) }
                metadata["participants"]?.let { add("participants", it) }
                add("transcripts", JsonArray())
            }
            store.recordings[id] = row
            Reply.json(JsonObject().apply {
                add("recording", row)
                add("stored_sha256", JsonArray().apply { add(sha256(file)) })
            })
        }
        s.route("POST", "/api/audio/recordings/{id}/transcribe") { c ->
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val mode = c.json()["mode"]?.asString ?: "fast"
            row.getAsJsonArray("transcripts")?.add(JsonObject().apply { addProperty("mode", mode); addProperty("status", "queued") })
            row.addProperty("status", "transcribing")
            Reply.json(JsonObject().apply { addProperty("queued", true); addProperty("mode", mode) })
        }
        s.route("POST", "/api/audio/recordings/{id}/transcript") { c ->
            val id = c.param("id")
            store.recordings[id] ?: return@route Reply.notFound()
            val body = c.json()
            val mode = body["mode"]?.asString ?: "fast"
            val t = body.getAsJsonObject("transcript") ?: return@route Reply.error(400, "transcript missing")
            store.transcripts.getOrPut(id) { java.util.concurrent.ConcurrentHashMap() }[mode] = t.deepCopy().apply { addProperty("mode", mode) }
            Reply.ok()
        }
        s.route("POST", "/api/audio/phone-log") { c ->
            @Suppress("UNCHECKED_CAST")
            val log = store.extra.getOrPut("phone-log") { JsonArray() } as JsonArray
            synchronized(log) { c.json().getAsJsonArray("entries")?.forEach { log.add(it) } }
            Reply.ok()
        }
        s.route("POST", "/api/audio/recordings/{id}/participants") { c ->
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val names = c.json().getAsJsonArray("participants") ?: return@route Reply.error(400, "participants missing")
            row.add("participants", names)
            Reply.json(JsonObject().apply { add("participants", names) })
        }
        s.route("GET", "/api/audio/glossary") {
            @Suppress("UNCHECKED_CAST")
            val people = store.extra["glossary-people"] as? List<String> ?: emptyList()
            Reply.json(JsonObject().apply { add("people", JsonArray().apply { people.forEach { add(it) } }) })
        }
        s.route("PUT", "/api/conclave/devices/card-contact") { c ->
            store.extra["card-contact:" + c.device!!.id] = c.json()
            Reply.ok()
        }
        s.route("GET", "/api/conclave/card-keys/me") { c ->
            Reply.json(JsonObject().apply { add("cards", Store.array(cards(store)[c.device!!.id]?.values.orEmpty())) })
        }
        s.route("POST", "/api/conclave/card-keys/me/{serial}/share") { c ->
            val serial = c.param("serial").uppercase()
            val mine = cards(store)[c.device!!.id]?.get(serial) ?: return@route Reply.notFound()
            val body = c.json()
            val to = body["to"]?.asString ?: return@route Reply.error(400, "to missing")
            val toName = store.members.firstOrNull { it["id"]?.asString == to }?.get("name")?.asString ?: to
            val now = Store.now()
            val holders = mine.getAsJsonArray("holders") ?: JsonArray().also { mine.add("holders", it) }
            holders.add(JsonObject().apply { addProperty("member", to); addProperty("name", toName); addProperty("shared_at", now) })
            // The loan it opens, unless that member's is still open; the return closes it.
            val loans = mine.getAsJsonArray("loans") ?: JsonArray().also { mine.add("loans", it) }
            if (loans.none { it.asJsonObject["member"]?.asString == to && it.asJsonObject["until"] == null })
                loans.add(JsonObject().apply { addProperty("member", to); addProperty("name", toName); addProperty("from", now) })
            cards(store).getOrPut(to) { java.util.concurrent.ConcurrentHashMap() }[serial] = JsonObject().apply {
                addProperty("serial", serial)
                addProperty("role", "shared")
                body["key_id"]?.let { add("key_id", it) }
                body["sealed"]?.let { add("sealed", it) }
                addProperty("owner", c.device.id)
                addProperty("owner_name", c.device.name)
                addProperty("shared_at", now)
                addProperty("shared_by_name", c.device.name)
            }
            Reply.json(JsonObject().apply {
                addProperty("serial", serial); body["key_id"]?.let { add("key_id", it) }
                addProperty("to", to); addProperty("to_name", toName); addProperty("shared_at", now)
            })
        }
        s.route("POST", "/api/conclave/card-keys/me/{serial}/return") { c ->
            val serial = c.param("serial").uppercase()
            val me = c.device!!.id
            val card = cards(store)[me]?.get(serial) ?: return@route Reply.notFound()
            // The owner takes the card back from a member; a holder gives it back to its owner.
            val member = c.json()["member"]?.asString ?: if (card["role"]?.asString == "shared") me else return@route Reply.error(400, "member missing")
            val owner = if (card["role"]?.asString == "shared") card["owner"].asString else me
            cards(store)[member]?.remove(serial)
            val until = Store.now()
            cards(store)[owner]?.get(serial)?.let { o ->
                o.getAsJsonArray("holders")?.removeAll { it.asJsonObject["member"]?.asString == member }
                o.getAsJsonArray("loans")?.map { it.asJsonObject }?.filter { it["member"]?.asString == member && it["until"] == null }?.forEach { it.addProperty("until", until) }
            }
            Reply.json(JsonObject().apply { addProperty("serial", serial); addProperty("member", member); addProperty("until", until) })
        }
        s.route("POST", "/api/conclave/card-keys/me/{serial}/received") { c ->
            val serial = c.param("serial").uppercase()
            val card = cards(store)[c.device!!.id]?.get(serial) ?: return@route Reply.notFound()
            val now = Store.now()
            card.addProperty("received_at", now)
            card["owner"]?.asString?.let { owner ->
                cards(store)[owner]?.get(serial)?.getAsJsonArray("holders")?.forEach { h ->
                    if (h.asJsonObject["member"]?.asString == c.device.id) h.asJsonObject.addProperty("received_at", now)
                }
            }
            Reply.ok()
        }
    }

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The parts of a multipart/form-data body by field name. */
    fun multipart(c: Call): Map<String, ByteArray> {
        val boundary = c.header("content-type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        val body = c.body
        val delimiter = "--$boundary".toByteArray()
        val out = LinkedHashMap<String, ByteArray>()
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            val start = at + delimiter.size + 2
            val next = indexOf(body, delimiter, start)
            if (next < 0 || start >= body.size) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            val headers = String(body, start, headerEnd - start)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) out[name] = body.copyOfRange(headerEnd + 4, next - 2)
            at = next
        }
        return out
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - needle.size) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
