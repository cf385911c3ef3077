/*
 * Endpoints of the Conclave stand-in for the vault: sealed notes (list, put with
 * versions, delete), the search that opens notes with the data keys the phone hands over, sealed
 * files uploaded in parts (create an upload, put its parts, put the entry, list, fetch, delete,
 * grant), their versions (made from a text by a plain rule, stored sealed), treatment templates
 * (interpret an instruction, apply rules, store sealed bodies), the vault lexicon, and the sealed
 * correction log. The readers' keys are set with [reader]. Nothing here can read a sealed body without a key it was handed.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import systems.belvivio.audio.AudioEnvelope

object VaultRoutes {
    class Upload(val bytes: Long, val sha256: String, val partBytes: Long) {
        val parts = ConcurrentHashMap<Int, ByteArray>()
        val count: Int get() = ((bytes + partBytes - 1) / partBytes).toInt()
    }

    class State {
        val keys = JsonArray()
        val notes = ConcurrentHashMap<String, JsonObject>()
        val uploads = ConcurrentHashMap<String, Upload>()
        val files = ConcurrentHashMap<String, JsonObject>()
        val content = ConcurrentHashMap<String, ByteArray>()
        val versions = ConcurrentHashMap<String, JsonObject>()
        val templates = ConcurrentHashMap<String, JsonObject>()
        var lexicon: JsonObject? = null
        val lexiconParts = mutableListOf<JsonObject>()
        var partBytes = 1024L * 1024
        /** The sealed correction log and its version (null before the first write). */
        var correctionLog: JsonObject? = null
        var correctionVersion: Int? = null
    }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("vault") { State() } as State

    /** Adds a reader of the vault: the first one is the member's own key. */
    fun reader(s: ConclaveServer, name: String, public: String) {
        state(s).keys.add(JsonObject().apply { addProperty("name", name); addProperty("public", public) })
    }

    private var counter = 0
    @Synchronized private fun next(prefix: String) = prefix + (++counter)

    private fun conflict() = Reply.error(409, "A newer version is on the conclave")

    fun register(s: ConclaveServer) {
        val v = "/api/conclave/vault"
        val f = "$v/files"
        s.route("GET", v) { Reply.json(JsonObject().apply {
            add("notes", Store.array(state(s).notes.values.sortedBy { it["updated_at"].asString }))
            if (state(s).keys.size() > 0) add("keys", state(s).keys)
        }) }
        s.route("GET", "$v/lexicon") { Reply.json(JsonObject().apply {
            add("current", state(s).lexicon ?: JsonNull.INSTANCE); add("parts", Store.array(state(s).lexiconParts))
        }) }
        s.route("PUT", "$v/lexicon") { c ->
            val st = state(s); val body = c.json()
            val from = body["version"]?.takeIf { !it.isJsonNull }?.asString
            if (from != st.lexicon?.get("version")?.asString) return@route conflict()
            val folded = body.getAsJsonArray("folded")?.map { it.asString }.orEmpty()
            st.lexiconParts.removeAll { it["id"].asString in folded }
            val version = next("l")
            st.lexicon = JsonObject().apply { addProperty("version", version); add("sealed", body["sealed"]) }
            Reply.json(JsonObject().apply { addProperty("version", version) })
        }
        // The correction log: one sealed slot, written over the version it was read at (else 409).
        s.route("GET", "$v/correction-log") {
            val st = state(s)
            Reply.json(JsonObject().apply { add("sealed", st.correctionLog ?: JsonNull.INSTANCE); addProperty("version", st.correctionVersion?.toString()) })
        }
        s.route("PUT", "$v/correction-log") { c ->
            val st = state(s)
            val b = c.json()
            val sealed = b["sealed"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return@route Reply.error(400, "sealed missing")
            val base = b["version"]?.takeIf { it.isJsonPrimitive }?.asString
            synchronized(st) {
                if (base != st.correctionVersion?.toString()) return@route conflict()
                st.correctionLog = sealed; st.correctionVersion = (st.correctionVersion ?: 0) + 1
            }
            Reply.json(JsonObject().apply { addProperty("version", st.correctionVersion.toString()) })
        }
        s.route("POST", "$v/unseal") { c -> Reply.json(search(state(s), c.json())) }

        // Files (before the notes' /vault/{id}, which would match /vault/files).
        s.route("GET", f) { Reply.json(listing(state(s))) }
        s.route("POST", "$f/uploads") { c ->
            val body = c.json(); val st = state(s)
            val id = next("u")
            st.uploads[id] = Upload(body["bytes"].asLong, body["sha256"].asString, st.partBytes)
            Reply.json(JsonObject().apply { addProperty("upload", id); addProperty("part_bytes", st.partBytes) }, 201)
        }
        s.route("PUT", "$f/uploads/{u}/{n}") { c ->
            val up = state(s).uploads[c.param("u")] ?: return@route Reply.notFound()
            val n = c.param("n").toInt()
            if (n !in 0 until up.count) return@route Reply.error(400, "No such part")
            up.parts[n] = c.body
            Reply.ok()
        }
        s.route("GET", "$f/templates") { Reply.json(JsonObject().apply { add("templates", Store.array(state(s).templates.values)) }) }
        s.route("POST", "$f/templates/interpret") { c -> Reply.json(interpret(c.json())) }
        s.route("POST", "$f/templates/apply") { c ->
            val body = c.json()
            val kind = body["kind"]?.asString ?: "pseudonymised"
            Reply.json(made(kind, body["plain_text"].asString, null, body["name"]?.asString, body.getAsJsonObject("rules"), body["template"]?.asString))
        }
        s.route("PUT", "$f/templates/{t}") { c ->
            val st = state(s); val body = c.json(); val id = c.param("t")
            val from = body["version"]?.takeIf { !it.isJsonNull }?.asString
            if (from != st.templates[id]?.get("version")?.asString) return@route conflict()
            val version = next("t")
            st.templates[id] = JsonObject().apply {
                addProperty("id", id); add("kind", body["kind"]); add("sealed", body["sealed"])
                addProperty("version", version); addProperty("updated_at", Store.now())
            }
            Reply.json(JsonObject().apply { addProperty("version", version) })
        }
        s.route("DELETE", "$f/templates/{t}") { c ->
            val st = state(s); val id = c.param("t")
            val current = st.templates[id] ?: return@route Reply.notFound()
            c.json()["version"]?.asString?.let { if (it != current["version"].asString) return@route conflict() }
            st.templates.remove(id)
            Reply.ok()
        }
        s.route("PUT", "$f/{id}") { c -> putFile(state(s), c.param("id"), c.json()) }
        s.route("DELETE", "$f/{id}") { c ->
            val st = state(s); val id = c.param("id")
            st.files.remove(id) ?: return@route Reply.notFound()
            st.content.remove(id); st.versions.keys.removeAll { it.startsWith("$id/") }
            Reply.ok()
        }
        s.route("GET", "$f/{id}/content") { c -> state(s).content[c.param("id")]?.let { Reply.bytes(it, "application/octet-stream") } ?: Reply.notFound() }
        s.route("POST", "$f/{id}/grants") { c ->
            val file = state(s).files[c.param("id")] ?: return@route Reply.notFound()
            val body = c.json()
            val kind = body["kind"]?.asString
            if (file.getAsJsonObject("versions")?.getAsJsonObject(kind)?.get("verified")?.asBoolean != true)
                return@route Reply.error(409, "Only a reviewed version can be given")
            val assistant = body["assistant"]?.asString
            if (MembersRoutes.state(s).assistants.none { it["id"].asString == assistant }) return@route Reply.error(404, "Unknown assistant")
            file.addProperty("grants", (file["grants"]?.asInt ?: 0) + 1)
            val given = file.getAsJsonArray("given") ?: JsonArray().also { file.add("given", it) }
            given.add(JsonObject().apply {
                addProperty("assistant", assistant); addProperty("kind", kind)
                addProperty("until", Store.now(body["seconds"].asLong))
            })
            Reply.ok()
        }
        s.route("POST", "$f/{id}/versions/{kind}/ask") { c ->
            val file = state(s).files[c.param("id")] ?: return@route Reply.notFound()
            val body = c.json()
            Reply.json(made(c.param("kind"), body["plain_text"].asString, file["version"].asString, body["name"]?.asString, null, null))
        }
        s.route("GET", "$f/{id}/versions/{kind}") { c -> state(s).versions["${c.param("id")}/${c.param("kind")}"]?.let { Reply.json(it) } ?: Reply.notFound() }
        s.route("PUT", "$f/{id}/versions/{kind}") { c ->
            val st = state(s); val id = c.param("id"); val kind = c.param("kind")
            val file = st.files[id] ?: return@route Reply.notFound()
            val body = c.json()
            val key = "$id/$kind"
            val from = body["version"]?.takeIf { !it.isJsonNull }?.asString
            if (from != st.versions[key]?.get("version")?.asString) return@route conflict()
            val version = next("x")
            st.versions[key] = body.deepCopy().apply { addProperty("version", version); addProperty("updated_at", Store.now()) }
            val versions = file.getAsJsonObject("versions") ?: JsonObject().also { file.add("versions", it) }
            versions.add(kind, JsonObject().apply {
                addProperty("version", version); addProperty("updated_at", Store.now())
                add("edited", body["edited"]); add("verified", body["verified"]); addProperty("stale", false)
            })
            Reply.json(JsonObject().apply { addProperty("version", version) })
        }

        // Sealed notes.
        s.route("PUT", "$v/{id}") { c ->
            val st = state(s); val id = c.param("id"); val body = c.json()
            val from = body["version"]?.takeIf { !it.isJsonNull }?.asString
            if (from != st.notes[id]?.get("version")?.asString) return@route conflict()
            val version = next("n")
            st.notes[id] = JsonObject().apply {
                addProperty("id", id); add("sealed", body["sealed"]); addProperty("updated_at", Store.now()); addProperty("version", version)
            }
            Reply.json(JsonObject().apply { addProperty("version", version) })
        }
        s.route("DELETE", "$v/{id}") { c -> if (state(s).notes.remove(c.param("id")) != null) Reply.ok() else Reply.notFound() }
    }

    private fun listing(st: State) = JsonObject().apply {
        add("files", Store.array(st.files.values.sortedByDescending { it["updated_at"].asString }))
        add("keys", st.keys)
        add("limits", JsonObject().apply {
            add("types", JsonArray().apply {
                listOf("pdf" to "application/pdf", "txt" to "text/plain", "md" to "text/markdown", "csv" to "text/csv").forEach { (e, m) ->
                    add(JsonObject().apply { addProperty("ext", e); addProperty("mime", m) })
                }
            })
            addProperty("max_bytes", 50L * 1024 * 1024); addProperty("part_bytes", st.partBytes)
        })
    }

    private fun putFile(st: State, id: String, body: JsonObject): Reply {
        val up = st.uploads[body["upload"]?.asString] ?: return Reply.notFound()
        val missing = (0 until up.count).filter { !up.parts.containsKey(it) }
        if (missing.isNotEmpty()) return Reply.json(JsonObject().apply {
            addProperty("error", "Parts missing"); add("missing", JsonArray().apply { missing.forEach { add(it) } })
        }, 409)
        val from = body["version"]?.takeIf { !it.isJsonNull }?.asString
        if (from != st.files[id]?.get("version")?.asString) return conflict()
        val out = ByteArrayOutputStream()
        (0 until up.count).forEach { out.write(up.parts.getValue(it)) }
        val bytes = out.toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (bytes.size.toLong() != up.bytes || !sha.equals(up.sha256, true)) return Reply.error(400, "The parts do not match the upload")
        st.uploads.remove(body["upload"].asString)
        st.content[id] = bytes
        val entry = JsonObject().apply {
            addProperty("id", id); add("name_sealed", body["name_sealed"]); add("envelope", body["envelope"])
            add("mime", body["mime"]); add("ext", body["ext"])
            addProperty("bytes", body.getAsJsonObject("envelope")?.get("plain_bytes")?.asLong ?: 0)
            addProperty("stored_bytes", bytes.size); addProperty("sha256", sha); addProperty("parts", up.count)
            addProperty("version", next("f")); addProperty("updated_at", Store.now())
            add("versions", JsonObject()); addProperty("grants", 0)
        }
        st.files[id]?.getAsJsonObject("versions")?.entrySet()?.forEach { (k, e) -> entry.getAsJsonObject("versions").add(k, e.asJsonObject.deepCopy().apply { addProperty("stale", true) }) }
        st.files[id] = entry
        return Reply.json(JsonObject().apply { add("file", entry) })
    }

    /** Opens each note whose data key was handed over and returns those holding every word. */
    private fun search(st: State, body: JsonObject): JsonObject {
        val words = body["q"]?.asString.orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val hits = JsonArray()
        body.getAsJsonObject("keys")?.entrySet()?.forEach { (id, key) ->
            val sealed = st.notes[id]?.getAsJsonObject("sealed") ?: return@forEach
            val text = runCatching {
                val out = ByteArrayOutputStream()
                AudioEnvelope.decrypt(AudioEnvelope.unb64u(key.asString), AudioEnvelope.unb64u(sealed["ciphertext"].asString).inputStream(), out)
                String(out.toByteArray(), Charsets.UTF_8)
            }.getOrNull() ?: return@forEach
            val low = text.lowercase()
            if (words.isNotEmpty() && words.all { it in low }) {
                val at = low.indexOf(words.first())
                hits.add(JsonObject().apply { addProperty("id", id); addProperty("snippet", text.substring((at - 30).coerceAtLeast(0), (at + 60).coerceAtMost(text.length))) })
            }
        }
        return JsonObject().apply { add("notes", hits) }
    }

    /** Names: capitalised words that do not start a sentence. */
    private val NAME = Regex("""(?<![.!?]\s|^)\b\p{Lu}[\p{L}'-]+""")

    /** A version of [text]: names become tokens (pseudonymised, with their map) or are removed (anonymised). */
    private fun made(kind: String, text: String, from: String?, name: String?, rules: JsonObject?, template: String?): JsonObject {
        val map = JsonObject(); val entities = JsonArray(); val tokens = LinkedHashMap<String, String>()
        val out = NAME.replace(text) { m ->
            val token = tokens.getOrPut(m.value) { "⟦P${tokens.size + 1}⟧" }
            if (kind == "anonymised") "[personne]" else token
        }
        tokens.forEach { (n, t) ->
            if (kind != "anonymised") map.add(t, JsonObject().apply { addProperty("name", n) })
            entities.add(JsonObject().apply { addProperty("token", t); addProperty("category", "person") })
        }
        val columns = rules?.getAsJsonArray("columns")?.let { cols ->
            JsonArray().apply { add(JsonArray().apply { cols.forEach { c -> add(JsonObject().apply {
                addProperty("column", c.asString); addProperty("category", "person"); addProperty("action", "pseudonymise")
            }) } }) }
        }
        return JsonObject().apply {
            addProperty("kind", kind); addProperty("from_version", from); addProperty("text", out); addProperty("name", name)
            add("entities", entities); if (kind != "anonymised") add("map", map); addProperty("made_at", Store.now())
            columns?.let { add("columns", it) }; rules?.let { add("rules", it) }; template?.let { addProperty("template", it) }
        }
    }

    /** Reads an instruction as rules: each sentence is a rule, each named column is pseudonymised. */
    private fun interpret(body: JsonObject): JsonObject {
        val instruction = body["instruction"]?.asString.orEmpty()
        val sentences = instruction.split(Regex("[.;\\n]")).map { it.trim() }.filter { it.isNotEmpty() }
        val columns = body.getAsJsonArray("columns")?.map { it.asString }.orEmpty().filter { instruction.contains(it, true) }
        return JsonObject().apply {
            add("rules", JsonObject().apply {
                add("sentences", JsonArray().apply { sentences.forEach { add(it) } })
                add("columns", JsonArray().apply { columns.forEach { add(it) } })
            })
            add("kind", body["kind"] ?: com.google.gson.JsonPrimitive("pseudonymised"))
            add("summary", JsonArray().apply { sentences.forEach { add(it) } })
            add("unknown", JsonArray())
            addProperty("via", "stand-in")
        }
    }
}
