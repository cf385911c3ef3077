/*
 * Collects the time ranges in which one speaker talks from a transcript's JSON segments. The
 * JsonObject overload walks the segments, and the String overload parses a body, turning any
 * failure into null. forSealed first tries stored transcripts for each source in
 * ContextPass.BEST_FIRST order. It then asks the server in the same order, and stores the first
 * body it gets before parsing it.
 */
package systems.belvivio.app.voix

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.recorder.ContextPass
import systems.belvivio.app.recordings.OfflineStore

/**
 * The time ranges in which one speaker talks, taken from a transcript's segments.
 */
object VoiceTurns {

    /**
     * The non-redacted segments of [voice] in one transcript, as start/end pairs. A missing or zero end
     * falls back to the next segment's start; ranges that end up empty are skipped.
     */
    fun of(transcript: JsonObject, voice: String): JsonArray {
        val segments = transcript.getAsJsonArray("segments")
            ?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()
        val out = JsonArray()
        segments.forEachIndexed { i, tour ->
            val who = str(tour, "speaker_id") ?: str(tour, "speaker")?.trim()?.takeIf { it.isNotEmpty() }
            val jete = tour.get("redacted")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
            if (who != voice || jete) return@forEachIndexed
            val start = num(tour, "start") ?: 0.0
            val next = segments.getOrNull(i + 1)
            // Example: an end of 0 with a next start of 12.5 gives 12.5. If both are missing or
            // zero, end equals start and the size check below drops the range.
            val end = num(tour, "end")?.takeIf { it != 0.0 }
                ?: next?.let { num(it, "start")?.takeIf { s -> s != 0.0 } }
                ?: start
            // Ranges that end before they start are dropped too.
            if (end > start) out.add(JsonObject().apply { addProperty("start", start); addProperty("end", end) })
        }
        return out
    }

    /** Parses [body] as a transcript; null when there is no body or it can't be read. */
    fun of(body: String?, voice: String): JsonArray? = runCatching {
        // A null body returns null straight from the function. Text that isn't a JSON object
        // throws and also becomes null.
        of(JsonParser.parseString(body ?: return null).asJsonObject, voice)
    }.getOrNull()

    /**
     * The ranges of [voice] in [recording]: from a locally stored transcript first, otherwise fetched from the
     * server, in which case the fetched transcript is also stored locally.
     */
    fun forSealed(
        context: Context,
        recording: String,
        voice: String,
    ): JsonArray? {
        for (source in ContextPass.BEST_FIRST) {
            // A stored transcript counts only if it yields at least one range. An empty result
            // moves on to the next source.
            OfflineStore.transcript(context, recording, source)?.value?.let { of(it, voice) }
                ?.takeIf { it.size() > 0 }?.let { return@forSealed it }
        }
        val settings = AppSettings(context)
        val vault = AudioKeyVault(context)
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        for (source in ContextPass.BEST_FIRST) {
            // A failed fetch moves on to the next source, and the private key is only asked for
            // through the lambda.
            val fetched = runCatching {
                api.fetchTranscript(recording, source) { vault.privateKey() }
            }.getOrNull() ?: continue
            val body = fetched.body ?: continue
            // A failed store is ignored. The fetched body is returned even if it gives no ranges,
            // so later sources aren't tried.
            runCatching { OfflineStore.putTranscript(context, recording, source, body) }
            return of(body, voice)
        }
        return null
    }

    /**
     * Empty strings count as absent. num takes only numeric primitives, so a quoted "3.5" gives
     * null.
     */
    private fun str(o: JsonObject, k: String): String? = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }
    private fun num(o: JsonObject, k: String): Double? = o.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
}
