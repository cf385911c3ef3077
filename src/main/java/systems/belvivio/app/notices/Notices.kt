/*
 * The server's notices, as the bell shows them: fetch() reads the feed (GET /api/conclave/notices)
 * and keeps it for cached(); send() applies one gesture on the server (mark read, dismiss) and
 * returns the new feed; drop() forgets a notice whose object was settled elsewhere. A Notices
 * instance is the layer of gestures not yet shown by the server (apply/shown), and pendingLayer()
 * keeps the auto-share offers already handled.
 */
package systems.belvivio.app.notices

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.AutoShare

class Notices {

    /** One notice; the fields a kind does not use stay empty. */
    data class Notice(
        val id: String,
        val kind: String,
        val title: String? = null,
        val body: String? = null,
        val at: Long? = null,
        val target: String? = null,
        val recordingId: String? = null,
        val commentId: String? = null,
        val documentId: String? = null,
        val device: String? = null,
        val gone: Boolean = false,
        val serial: String? = null,
        val request: String? = null,
        val code: String? = null,
        val access: String? = null,
        val assistant: String? = null,
        val recordings: List<String> = emptyList(),
        val notes: Int = 0,
        val always: Boolean = false,
        val active: Boolean = false,
        val read: Boolean = false,
        /** The event the member may say was not theirs ("not me"). */
        val event: String? = null,
    )

    data class Feed(val notices: List<Notice>) {
        val unread: Int get() = notices.count { !it.read }
    }

    /** A gesture on a notice: [action] is [READ] or [DISMISS]. */
    data class Change(val id: String, val action: String) {
        val key: String get() = "$action:$id"
    }

    /** An auto-share offer handled here, until the server stops offering it. */
    data class Gone(val key: String)

    /** A server answer: the [feed], or [missing] (no such endpoint: an older server), or the [error]. */
    data class Answer(val feed: Feed? = null, val missing: Boolean = false, val error: String? = null)

    /** The feed with [change] made. */
    fun apply(feed: Feed, change: Change): Feed = Feed(when (change.action) {
        READ -> feed.notices.map { if (it.id == change.id) it.copy(read = true) else it }
        else -> feed.notices.filter { it.id != change.id }
    })

    /** True when the server's [feed] already shows [change]. */
    fun shown(feed: Feed, change: Change): Boolean {
        val n = feed.notices.firstOrNull { it.id == change.id } ?: return true
        return change.action == READ && n.read
    }

    companion object {
        const val PATH = "/api/conclave/notices"
        const val READ = "read"
        const val DISMISS = "dismiss"
        private const val PREFS = "notices"
        private const val FEED = "feed"

        /** Reads the feed from the server, and keeps it. */
        fun fetch(ctx: Context): Answer {
            val r = api(ctx)?.call("GET", PATH) ?: return Answer(error = L.t(systems.belvivio.app.R.string.direct_mode_conclave_injoignable))
            return answer(ctx, r)
        }

        /** The feed last read, without asking the server. */
        fun cached(ctx: Context): Feed? =
            prefs(ctx).getString(FEED, null)?.let { runCatching { parse(JsonParser.parseString(it)) }.getOrNull() }

        /** Makes [change] on the server; the answer holds the new feed. */
        fun send(ctx: Context, change: Change): Answer {
            val api = api(ctx) ?: return Answer(error = L.t(systems.belvivio.app.R.string.direct_mode_conclave_injoignable))
            val path = "$PATH/${enc(change.id)}"
            val r = if (change.action == READ) api.call("POST", "$path/read", "{}") else api.call("DELETE", path)
            return answer(ctx, r)
        }

        /** Tells the server the [event] was not the member's own; the error, or null. */
        fun notMe(ctx: Context, event: String): String? {
            val api = api(ctx) ?: return L.t(systems.belvivio.app.R.string.direct_mode_conclave_injoignable)
            return api.call("POST", "$PATH/not-me", JsonObject().apply { addProperty("event", event) }.toString()).error
        }

        fun notMeError(ctx: Context, event: String): String? = notMe(ctx, event)

        /** Takes the theme off [row]'s recording, which ends its auto-share; the error, or null. */
        fun untag(ctx: Context, row: AutoShare.Row): String? {
            val api = api(ctx) ?: return L.t(systems.belvivio.app.R.string.direct_mode_conclave_injoignable)
            val body = JsonObject().apply { addProperty("recording", row.recordingId); addProperty("theme", row.theme) }
            return api.call("POST", "$PATH/untag", body.toString()).error
        }

        /** The auto-share offers handled here, hidden until the server stops offering them. */
        fun pendingLayer(ctx: Context): PersistedChanges<List<AutoShare.Row>, Gone> = PersistedChanges(
            NoticesStore(ctx, "auto_share_gone"),
            object : PersistedChanges.Codec<Gone> {
                override fun encode(c: Gone) = c.key
                override fun decode(text: String) = Gone(text)
            },
            shown = { rows, gone -> rows.none { it.recordingId == gone.key } },
            applier = { rows, gone -> rows.filter { it.recordingId != gone.key } },
        )

        /** Forgets the notice [id] in the kept feed (its object was settled elsewhere). */
        fun drop(ctx: Context, id: String) {
            val feed = cached(ctx) ?: return
            keep(ctx, Feed(feed.notices.filter { it.id != id && it.request != id }))
        }

        /** True when a request answered [code] because it is already settled or gone. */
        fun settled(code: Int): Boolean = code == 404 || code == 409 || code == 410

        /** When a recording was made, shortly: the time today, "yesterday" and the time, else the date. */
        fun stamp(recordingAtMs: Long, nowMs: Long): String {
            val zone = ZoneId.systemDefault()
            val days = (Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().toEpochDay() -
                Instant.ofEpochMilli(recordingAtMs).atZone(zone).toLocalDate().toEpochDay()).toInt()
            val time = SimpleDateFormat("HH:mm", L.locale()).format(Date(recordingAtMs))
            return when (days) {
                0 -> time
                1 -> L.t(systems.belvivio.app.R.string.notices_yesterday, time)
                else -> SimpleDateFormat("d MMM, HH:mm", L.locale()).format(Date(recordingAtMs))
            }
        }

        private fun api(ctx: Context): ServerApi? {
            val settings = AppSettings(ctx)
            if (!settings.isConfigured) return null
            return ServerApi(settings.baseUrl, settings.deviceToken)
        }

        private fun answer(ctx: Context, r: ServerApi.Raw): Answer {
            if (r.code == 404) return Answer(missing = true)
            if (r.error != null) return Answer(error = r.error)
            val feed = runCatching { parse(JsonParser.parseString(r.body ?: "")) }.getOrNull()
                ?: return Answer(error = L.t(systems.belvivio.app.R.string.notices_reponse_illisible))
            keep(ctx, feed)
            return Answer(feed)
        }

        private fun keep(ctx: Context, feed: Feed) {
            prefs(ctx).edit().putString(FEED, json(feed).toString()).apply()
        }

        private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        internal fun parse(root: JsonElement): Feed = Feed(root.asJsonObject.getAsJsonArray("notices").map { e ->
            val o = e.asJsonObject
            fun s(k: String) = o[k]?.takeIf { it.isJsonPrimitive }?.asString
            fun b(k: String) = o[k]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            Notice(
                id = o["id"].asString, kind = s("kind").orEmpty(), title = s("title"), body = s("body"),
                at = s("at")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
                target = s("target"), recordingId = s("recording"), commentId = s("comment"), documentId = s("document"),
                device = s("device"), gone = b("gone"), serial = s("serial"), request = s("request"), code = s("code"),
                access = s("access"), assistant = s("assistant"),
                recordings = o.getAsJsonArray("recordings")?.map { it.asString }.orEmpty(),
                notes = o["notes"]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
                always = b("always"), active = b("active"), read = b("read"), event = s("event"),
            )
        })

        private fun json(feed: Feed) = JsonObject().apply {
            add("notices", JsonArray().apply {
                feed.notices.forEach { n ->
                    add(JsonObject().apply {
                        addProperty("id", n.id); addProperty("kind", n.kind); addProperty("title", n.title)
                        addProperty("body", n.body); n.at?.let { addProperty("at", Instant.ofEpochMilli(it).toString()) }
                        addProperty("target", n.target); addProperty("recording", n.recordingId)
                        addProperty("comment", n.commentId); addProperty("document", n.documentId)
                        addProperty("device", n.device); addProperty("gone", n.gone); addProperty("serial", n.serial)
                        addProperty("request", n.request); addProperty("code", n.code); addProperty("access", n.access)
                        addProperty("assistant", n.assistant)
                        add("recordings", JsonArray().apply { n.recordings.forEach { add(it) } })
                        addProperty("notes", n.notes); addProperty("always", n.always); addProperty("active", n.active)
                        addProperty("read", n.read); addProperty("event", n.event)
                    })
                }
            })
        }
    }
}
