/*
 * Keeps a capped, de-duplicated history of processing steps as a JSON array inside a manifest
 * object, changing that manifest in place. append checks the step and status against fixed sets
 * and skips repeats of a step's latest status and detail. ref gives the manifest a stable
 * "phone_ref" identifier. forPush returns nothing until ref has stored one, then returns copies of
 * the entries tagged with it.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID

object ProcessingLog {
    val STEPS = setOf("record", "nano", "encrypt", "upload", "key")
    val STATUSES = setOf("done", "skipped", "failed", "waiting")
    private const val MAX = 50

    const val FIELD = "processing_log"

    const val REF = "phone_ref"

    fun ref(
        manifest: JsonObject,
        fresh: () -> String = { UUID.randomUUID().toString() },
    ): String {
        // The first call stores a generated value, so later calls return the same one; fresh can
        // be swapped to control it.
        val current = manifest.get(REF)?.takeIf { it.isJsonPrimitive }?.asString
        if (current != null) return current
        val generated = fresh()
        manifest.addProperty(REF, generated)
        return generated
    }

    /**
     * A missing or non-array value is replaced by a new empty array, attached to the manifest.
     */
    fun entries(manifest: JsonObject): JsonArray =
        manifest.get(FIELD)?.takeIf { it.isJsonArray }?.asJsonArray
            ?: JsonArray().also { manifest.add(FIELD, it) }

    fun append(
        manifest: JsonObject,
        step: String,
        status: String,
        at: String,
        detail: String? = null,
        app: String? = null,
    ): Boolean {
        // An unknown step or status throws IllegalArgumentException and writes nothing.
        require(step in STEPS && status in STATUSES) { "unknown step or status" }
        val log = entries(manifest)

        // Skip the entry when the latest one for this step already has the same status and detail.
        val last = log.lastOrNull {
            it.isJsonObject && it.asJsonObject.get("step")?.asString == step
        }?.asJsonObject
        val same = last != null &&
            last["status"]?.asString == status &&
            (last["detail"]?.takeIf { !it.isJsonNull }?.asString) == detail?.replace(Regex("\\s+"), " ")?.take(200)
        if (same) return false

        val entry = JsonObject().apply {
            addProperty("at", at)
            addProperty("step", step)
            addProperty("status", status)
            // Runs of whitespace become one space, then the text is cut to 200 characters.
            detail?.let { addProperty("detail", it.replace(Regex("\\s+"), " ").take(200)) }
            app?.let { addProperty("app", it) }
        }
        log.add(entry)
        // The oldest entries sit at the front, so a 51st entry drops index 0.
        while (log.size() > MAX) log.remove(0)
        return true
    }

    fun forPush(manifest: JsonObject): List<JsonObject> {
        val ref = manifest.get(REF)?.takeIf { it.isJsonPrimitive }?.asString ?: return emptyList()
        return entries(manifest).filter { it.isJsonObject }.map { e ->
            val o = e.asJsonObject.deepCopy()
            o.addProperty("ref", ref)
            o
        }
    }
}
