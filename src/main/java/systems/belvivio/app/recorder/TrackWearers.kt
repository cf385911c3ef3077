/*
 * Turns a server JSON body into the worn tracks of a recording, cleans wearer names typed by the
 * user, and builds track URLs. It also models pending wearer corrections as Change values.
 * PersistedChanges receives a codec to store each Change as text. It also receives a shown test
 * and apply, which overlays changes onto a parsed track list.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R

/** Wearers of a recording's worn tracks: parsing, cleaning and pending corrections.
 *
 *  Only tracks whose role is `worn` (or that carry no role) are kept. */
object TrackWearers {

    /** A worn track of a recording. */
    data class Track(
        val id: String,
        val wearer: String?,
        /** `declared`, `context` or `voice`. */
        val source: String?,
        val speechS: Double?,
    ) {
        /**
         * Falls back to the localized unknown-wearer text when wearer is null.
         */
        val label: String get() = wearer ?: UNKNOWN
        /** Only `declared` comes from a correction made here; null when there
         *  is no wearer or the source is unknown. */
        val sourceLabel: String? get() = when {
            wearer == null -> null
            source == "declared" -> L.t(R.string.track_wearers_corrige_main)
            source == "context" -> L.t(R.string.track_wearers_deduit_participants)
            source == "voice" -> L.t(R.string.track_wearers_reconnu_voix)
            else -> null
        }
    }

    val UNKNOWN: String get() = L.t(R.string.track_wearers_porteur_inconnu)

    fun parse(body: String?): List<Track> {
        if (body == null) return emptyList()
        return try {
            val root = JsonParser.parseString(body).asJsonObject
            // Accepts tracks either nested under a transcript object or at the root; a non-object
            // transcript value falls back to the root.
            val transcript = root["transcript"]
                ?.takeIf { it.isJsonObject }?.asJsonObject ?: root
            val tracks = transcript["worn_tracks"]
                ?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
            tracks.filter { it.isJsonObject }.map { it.asJsonObject }
                .filter { (str(it, "role") ?: "worn") == "worn" }
                .mapNotNull { t ->
                    val id = str(t, "id") ?: return@mapNotNull null
                    Track(
                        id = id,
                        wearer = str(t, "wearer"),
                        source = str(t, "wearer_source"),
                        speechS = t["speech_s"]?.takeIf { it.isJsonPrimitive }?.asDouble,
                    )
                }
        } catch (_: Throwable) {
            // Any failure, such as a non-object root, returns no tracks rather than a partial
            // list.
            emptyList()
        }
    }

    /**
     * Non-primitive and blank values both read as absent.
     */
    private fun str(o: JsonObject, k: String): String? =
        o[k]?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    /** Trims the name, collapses whitespace runs to one space and caps it at
     *  64 characters; null when nothing is left. */
    fun clean(name: String?): String? =
        name?.trim()?.split(Regex("\\s+"))?.joinToString(" ")?.take(64)?.takeIf { it.isNotEmpty() }

    /** Server path of one track of a recording, both ids URL-encoded. */
    fun path(recordingId: String, track: String) =
        "/api/audio/recordings/${
            URLEncoder.encode(recordingId, "UTF-8")
        }/tracks/${URLEncoder.encode(track, "UTF-8")}"

    data class Change(
        val track: String,
        /** Null = clear the correction. */
        val wearer: String?,
    ) {
        /** One key per track, so changes for the same track share it. */
        val key get() = "wearer:$track"

        fun body(): JsonObject = JsonObject().apply {
            // Clearing is sent as an empty string, not as JSON null.
            addProperty("wearer", wearer ?: "")
        }

        /**
         * Tracks with other ids pass through unchanged.
         */
        fun applyTo(t: Track): Track = if (t.id != track) t else t.copy(
            wearer = wearer,
            // "declared" when naming, no source when clearing.
            source = if (wearer != null) "declared" else null,
        )

        /**
         * True only if the track exists and already has the wearer and source this change would
         * set; an absent track gives false.
         */
        fun shownIn(list: List<Track>): Boolean =
            list.firstOrNull { it.id == track }?.let { applyTo(it) == it } ?: false
    }


    fun apply(list: List<Track>, c: Change): List<Track> = list.map { c.applyTo(it) }

    /** Pending wearer changes kept in [store]. */
    fun persisted(store: PersistedChanges.Store) = PersistedChanges(
        store = store,
        codec = codec,
        shown = { list, c -> c.shownIn(list) },
        applier = ::apply,
    )

    val codec = object : PersistedChanges.Codec<Change> {
        override fun encode(c: Change) =
            JsonObject().also { o ->
                o.addProperty("track", c.track)
                // A null wearer is omitted, so decode reads it back as null.
                c.wearer?.let { o.addProperty("wearer", it) }
            }.toString()

        override fun decode(text: String) = runCatching {
            val o = JsonParser.parseString(text).asJsonObject
            // A missing track makes the non-null assertion throw, which runCatching turns into a
            // null result.
            Change(track = str(o, "track")!!, wearer = str(o, "wearer"))
        }.getOrNull()
    }
}
