/*
 * Endpoints of the Conclave stand-in that the server clients, pairing and tunnel use:
 * device claim, account, linked devices, recordings list/detail/transcript/search/tags, the
 * recorder sessions the server holds, tag list, TLS pins and the evidence dossier. Each does the
 * real work on the Store.
 */
package systems.belvivio.app.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CoreRoutes {
    /** Transcript route suffix: the app's R.string.server_api_transcript_mode followed by the mode. */
    const val TRANSCRIPT = "/transcript"

    fun register(s: ConclaveServer) {
        val store = s.store
        // Device claim (pairing link) and invitation claim: mint a token.
        s.route("POST", "/api/devices/claim", open = true) { c -> claim(s, c, c.json()["code"]?.asString) }
        s.route("POST", "/api/invitations/claim", open = true) { c -> claim(s, c, c.json()["invitation"]?.asString) }
        s.route("POST", "/api/devices/self/revoke") { c -> store.devices.remove(c.device!!.id); Reply.ok() }

        s.route("GET", "/api/conclave/account") { c ->
            Reply.json(store.account.deepCopy().apply {
                val user = getAsJsonObject("user") ?: JsonObject().also { add("user", it) }
                user.addProperty("device_id", c.device!!.id)
                user.add("scopes", JsonArray().apply { c.device.scopes.forEach { add(it) } })
                if (AccountRoutes.state(s).photo != null) user.add("avatar", JsonObject().apply {
                    add("initials", user["initials"]); add("color", user["color"]); addProperty("url", "/api/conclave/members/me/photo")
                })
                add("devices", Store.array(store.devices.values.map(::deviceJson)))
            })
        }
        // The registry: each device as the devices page reads it (kind, its label, holder, ownership, rights), then each
        // card a device reported contact with; the rule says who may rename them.
        s.route("GET", "/api/conclave/devices") {
            val me = store.members.firstOrNull()?.get("name")?.asString
            Reply.json(JsonObject().apply {
                add("devices", Store.array(store.devices.values.map { registryJson(it, me) } + cardRows(store, me)))
                addProperty("rule", "A device is renamed by its member or an administrator.")
            })
        }
        s.route("PATCH", "/api/conclave/devices/{id}") { c ->
            val d = store.devices[c.param("id")] ?: return@route Reply.notFound()
            d.nickname = (c.json()["nickname"] ?: c.json()["name"])?.asString?.trim()?.take(40)
            Reply.json(JsonObject().apply { add("device", deviceJson(d)) })
        }
        s.route("DELETE", "/api/conclave/devices/{id}") { c -> if (store.devices.remove(c.param("id")) != null) Reply.ok() else Reply.notFound() }

        // The list carries an ETag (a hash of the page); a poll that sends it back unchanged gets 304.
        s.route("GET", "/api/audio/recordings") { c ->
            val body = page(store, c.query).toString().toByteArray()
            val tag = "\"" + MessageDigest.getInstance("SHA-256").digest(body).take(16).joinToString("") { "%02x".format(it) } + "\""
            if (c.header("If-None-Match") == tag) Reply(304, ByteArray(0), headers = mapOf("ETag" to tag))
            else Reply(200, body, headers = mapOf("ETag" to tag))
        }
        s.route("GET", "/api/audio/recordings/{id}") { c -> store.recordings[c.param("id")]?.let { Reply.json(titled(queue(store, it))) } ?: Reply.notFound() }
        s.route("DELETE", "/api/audio/recordings/{id}") { c ->
            val row = store.recordings.remove(c.param("id")) ?: return@route Reply.notFound()
            sessionOf(row)?.let { deletedSessions(store) += it }
            TrashRoutes.keep(store, row)
            // Where it went: the trash, until its purge date (the app offers Undo for it).
            Reply.json(JsonObject().apply { add("trash", JsonObject().apply { add("purge_at", row["purge_at"]) }) })
        }
        // The phone's recorder sessions the server holds (recording id), deleted, or never received.
        s.route("POST", "/api/audio/sessions") { c ->
            val asked = c.json().getAsJsonArray("session_ids")?.mapNotNull { runCatching { it.asLong }.getOrNull() }?.take(1000)
                ?: return@route Reply.error(400, "session_ids missing")
            val rows = store.recordings.values.mapNotNull { r -> sessionOf(r)?.let { it to r } }.toMap()
            Reply.json(JsonObject().apply {
                add("known", JsonObject().apply { asked.forEach { n -> rows[n]?.let { addProperty(n.toString(), it["id"].asString) } } })
                add("deleted", JsonArray().apply { asked.filter { it !in rows && it in deletedSessions(store) }.forEach { add(it) } })
                add("unknown", JsonArray().apply { asked.filter { it !in rows && it !in deletedSessions(store) }.forEach { add(it) } })
                add("titles", JsonObject().apply {
                    asked.forEach { n -> rows[n]?.let { r -> (r["display_title"] ?: r["title"])?.takeIf { it.isJsonPrimitive }?.let { add(n.toString(), it) } } }
                })
            })
        }
        s.route("GET", "/api/audio/recordings/{id}$TRANSCRIPT") { c ->
            val modes = store.transcripts[c.param("id")] ?: return@route Reply.notFound()
            // A past version (?entry=, a history entry): the snapshot kept with it, its corrected text first.
            val past = c.query["entry"]?.let { e -> RecordingRoutes.detail(store, c.param("id")).snapshots[e] ?: return@route Reply.error(404, "Unknown version") }
            val t = past?.let { it[c.query["mode"]] ?: it["corrected"] ?: it.values.first() } ?: modes[c.query["mode"]] ?: modes.values.first()
            // A sealed transcript ({sealed: …}) is served as it is kept.
            Reply.json(if (t.has("sealed")) t else JsonObject().apply { add("transcript", t) })
        }
        s.route("POST", "/api/audio/recordings/{id}/tags") { c ->
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val body = c.json()
            val tags = row.getAsJsonArray("projects")?.map { it.asString }.orEmpty().toMutableList()
            body.getAsJsonArray("add")?.forEach { if (it.asString !in tags) tags += it.asString }
            body.getAsJsonArray("remove")?.forEach { tags -= it.asString }
            row.add("projects", JsonArray().apply { tags.forEach { add(it) } })
            Reply.json(JsonObject().apply { add("projects", row["projects"]) })
        }
        s.route("POST", "/api/audio/recordings/{id}/titles") { c ->
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            row.addProperty("display_title", c.json()["display_title"]?.asString)
            Reply.json(JsonObject().apply { add("recording", row) })
        }
        // A sealed recording's title asked from its handed-over text: queued for the titling pass
        // (the stand-in runs no language model, so it stays queued) and no longer wanted.
        s.route("POST", "/api/audio/recordings/{id}/title/sealed") { c ->
            val row = store.recordings[c.param("id")] ?: return@route Reply.notFound()
            val text = c.json()["text"]?.takeIf { it.isJsonObject } ?: return@route Reply.error(400, "text missing")
            @Suppress("UNCHECKED_CAST")
            (store.extra.getOrPut("titles.queued") { ConcurrentHashMap<String, Any>() } as MutableMap<String, Any>)[c.param("id")] = text
            row.addProperty("sealed_title_wanted", false)
            Reply(202, JsonObject().apply { addProperty("queued", true) }.toString().toByteArray())
        }
        s.route("GET", "/api/audio/search") { c -> Reply.json(search(store, c.query["q"].orEmpty(), c.query["limit"]?.toIntOrNull() ?: 100)) }
        s.route("GET", "/api/conclave/tags") { Reply.json(ReglagesRoutes.catalogue(s)) }
        s.route("GET", "/api/conclave/tls-pins") { store.pins?.let { Reply.json(it) } ?: Reply.notFound() }
        s.route("GET", "/api/conclave/evidence") { Reply.json(store.evidence) }
        // Remote access (NetBird): the intent and its management server; POST mints a setup key.
        s.route("GET", "/api/conclave/members/me/remote-access") { Reply.json(store.remoteAccess) }
        s.route("POST", "/api/conclave/members/me/remote-access") { c ->
            val key = UUID.randomUUID().toString()
            store.remoteAccess.getAsJsonArray("devices").add(JsonObject().apply {
                addProperty("id", c.device!!.id); addProperty("name", c.device.name); addProperty("os", c.device.platform)
            })
            Reply.json(JsonObject().apply {
                addProperty("cle", key); addProperty("serveur", store.remoteAccess["server"]?.asString.orEmpty())
                addProperty("expires_at", Store.now(3600))
            })
        }
    }

    /** The recorder session a row came from (source_meta.session_id). */
    private fun sessionOf(row: JsonObject): Long? =
        row.getAsJsonObject("source_meta")?.get("session_id")?.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull()

    @Suppress("UNCHECKED_CAST")
    private fun deletedSessions(store: Store) = store.extra.getOrPut("sessions.deleted") { ConcurrentHashMap.newKeySet<Long>() } as MutableSet<Long>

    private fun claim(s: ConclaveServer, c: Call, code: String?): Reply {
        if (code.isNullOrBlank()) return Reply.error(400, "Missing code")
        val body = c.json()
        val d = s.issueToken(body["device_name"]?.asString ?: "Phone", body["platform"]?.asString ?: "android")
        return Reply.json(JsonObject().apply {
            addProperty("token", d.token); addProperty("device_id", d.id)
            add("scopes", JsonArray().apply { d.scopes.forEach { add(it) } })
        })
    }

    private fun deviceJson(d: Device) = JsonObject().apply {
        addProperty("id", d.id); addProperty("name", d.name); addProperty("platform", d.platform)
        addProperty("created_at", d.createdAt); addProperty("last_seen_at", d.lastSeenAt); addProperty("nickname", d.nickname)
    }

    /** A registry row: every device the stand-in holds is the signed-in member's ([me]) own, and theirs to rename. */
    private fun registryJson(d: Device, me: String?) = JsonObject().apply {
        addProperty("id", d.id); addProperty("kind", d.platform); addProperty("name", d.nickname?.takeIf { it.isNotBlank() } ?: d.name)
        addProperty("kind_label", kindLabel(d.platform)); addProperty("member_name", me)
        addProperty("last_seen_at", d.lastSeenAt); addProperty("mine", true); addProperty("can_edit", true); addProperty("plugged", false)
    }

    /** What a device of [platform] is, by the platform's first word. */
    private fun kindLabel(platform: String) = when (platform.lowercase().substringBefore(' ')) {
        "android", "ios" -> "Phone"
        "windows", "linux", "desktop" -> "Computer"
        "macos", "mac" -> "Mac"
        "mcp", "assistant", "agent" -> "Assistant"
        else -> "Device"
    }

    /**
     * The cards the devices reported contact with (PUT devices/card-contact): one row per serial, its id the
     * card id the app derives from it, with the latest contact and the device that saw it.
     */
    private fun cardRows(store: Store, me: String?) = store.extra.entries.filter { it.key.startsWith("card-contact:") }
        .mapNotNull { (k, v) -> (v as JsonObject)["serial"]?.asString?.let { it to (store.devices[k.removePrefix("card-contact:")]?.name to v) } }
        .groupBy({ it.first }, { it.second }).map { (serial, seen) ->
            val (by, b) = seen.maxBy { it.second["last_contact_at"]?.asString.orEmpty() }
            JsonObject().apply {
                addProperty("id", "rd_" + RecorderRoutes.sha256("recorder:$serial".toByteArray()).take(12)); addProperty("kind", "recorder")
                addProperty("kind_label", "Recorder card"); addProperty("name", "Card " + serial.takeLast(4)); addProperty("member_name", me)
                addProperty("mine", true); addProperty("can_edit", false); addProperty("plugged", false)
                add("last_contact", JsonObject().apply {
                    add("at", b["last_contact_at"]); add("battery", b["battery"]); add("charging", b["charging"]); add("last_sync_at", b["last_sync_at"]); addProperty("by", by)
                })
            }
        }

    /** One page, newest first: `limit`, then `before` (cursor: the last id of the previous page) or `offset`. */
    private fun page(store: Store, q: Map<String, String>): JsonObject {
        val all = store.sortedRecordings()
        val limit = q["limit"]?.toIntOrNull() ?: 200
        val from = q["before"]?.let { b -> all.indexOfFirst { it["id"].asString == b } + 1 } ?: (q["offset"]?.toIntOrNull() ?: 0)
        val rows = all.drop(from).take(limit)
        // A recording whose key request is still unanswered carries it as waiting_key.
        val asked = AudioKeyRoutes.keyRequests(store).filter { it["status"] == null }.associateBy { it["recording"]?.asString }
        return JsonObject().apply {
            add("recordings", Store.array(rows.map { r ->
                titled(voices(store, asked[r["id"].asString]?.let { k -> r.deepCopy().apply { add("waiting_key", JsonObject().apply { add("request", k["id"]) }) } } ?: r))
            }))
            addProperty("total", all.size)
            if (from + rows.size < all.size) addProperty("next", rows.last()["id"].asString)
        }
    }

    /**
     * [r] with its place in each pass's queue ({mode: rank}): the queued passes of that mode, oldest
     * recording first, a priority one before the others.
     */
    private fun queue(store: Store, r: JsonObject): JsonObject {
        fun queued(row: JsonObject, mode: String) = row.getAsJsonObject("transcripts")?.getAsJsonObject(mode)?.get("status")?.asString == "queued"
        val places = r.getAsJsonObject("transcripts")?.keySet().orEmpty().filter { queued(r, it) }.associateWith { mode ->
            store.sortedRecordings().reversed().filter { queued(it, mode) }
                .sortedByDescending { it["priority"]?.asBoolean == true }.indexOf(r) + 1
        }
        return if (places.isEmpty()) r else r.deepCopy().apply { add("queue", JsonObject().apply { places.forEach { (m, n) -> addProperty(m, n) } }) }
    }

    /** [r] with its display_title: the one given (POST .../titles), else its title when it has one. */
    private fun titled(r: JsonObject): JsonObject {
        val title = r["title"]?.takeIf { it.isJsonPrimitive && it.asString.isNotBlank() }
        return if (r["display_title"]?.isJsonPrimitive == true || title == null) r else r.deepCopy().apply { add("display_title", title) }
    }

    /** [r] with its voices line ({count, named}): the speakers its stored transcripts' segments name; as stored when they name none. */
    private fun voices(store: Store, r: JsonObject): JsonObject {
        val named = store.transcripts[r["id"].asString]?.values.orEmpty()
            .flatMap { t -> t.getAsJsonArray("segments")?.mapNotNull { (it as? JsonObject)?.get("speaker")?.asString }.orEmpty() }.distinct()
        return if (named.isEmpty()) r else r.deepCopy().apply {
            add("voices", JsonObject().apply { addProperty("count", named.size); add("named", JsonArray().apply { named.forEach(::add) }) })
        }
    }

    /** Case-insensitive search over titles and transcript texts; one hit per recording with its count. */
    private fun search(store: Store, q: String, limit: Int): JsonObject {
        val needle = q.trim().lowercase()
        val results = JsonArray()
        if (needle.isNotEmpty()) for (row in store.sortedRecordings()) {
            val id = row["id"].asString
            val texts = listOf(row["title"]?.asString.orEmpty()) +
                store.transcripts[id]?.values?.map { it["text"]?.asString.orEmpty() }.orEmpty()
            val text = texts.firstOrNull { needle in it.lowercase() } ?: continue
            val hits = texts.sumOf { it.lowercase().windowed(needle.length).count { w -> w == needle } }
            val at = text.lowercase().indexOf(needle)
            results.add(JsonObject().apply {
                addProperty("id", id); addProperty("hits", hits)
                addProperty("snippet", text.substring((at - 40).coerceAtLeast(0), (at + needle.length + 40).coerceAtMost(text.length)))
            })
            if (results.size() >= limit) break
        }
        return JsonObject().apply { add("results", results); addProperty("total", results.size()) }
    }
}
