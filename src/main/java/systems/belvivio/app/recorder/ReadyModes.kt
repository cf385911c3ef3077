/*
 * Reads a server JSON response, using the object under "recording" when present and the top level
 * otherwise. From it come the transcript version states, the priority flag and the queue ranks.
 * Each reader parses the body on its own, and any parse or type error yields an empty map or false
 * instead of throwing. best returns "fast" even when fast itself is not done.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonParser

/** Lecture des versions de transcription d'une réponse du serveur :
 *  leur état, la priorité et la file d'attente. */
internal object ReadyModes {

    /** Les modes connus. */
    val KNOWN = setOf("corrected", "context", "retouched", "deep", "imported", "fast")

    /** L'état de chaque version (« none » à défaut). context, corrected et imported
     *  n'y figurent que si la réponse les mentionne. */
    fun of(body: String): Map<String, String> = runCatching {
        val rec = JsonParser.parseString(body).asJsonObject
                .let { it.getAsJsonObject("recording") ?: it }
        val transcripts = rec.getAsJsonObject("transcripts") ?: return emptyMap()
        // fast, deep and retouched are always in the result, set to "none" when absent or not a
        // primitive. The map's order follows this list.
        listOf("imported", "fast", "deep", "retouched", "context", "corrected")
            .filter { (it != "context" && it != "corrected" && it != "imported") || transcripts.has(it) }
            .associateWith { mode ->
                transcripts.getAsJsonObject(mode)?.get("status")?.takeIf { it.isJsonPrimitive }?.asString
                    ?: "none"
            }
    }.getOrDefault(emptyMap())

    /** Le serveur a-t-il marqué l'enregistrement comme prioritaire ? */
    fun priority(body: String): Boolean = runCatching {
        val rec = JsonParser.parseString(body).asJsonObject
                .let { it.getAsJsonObject("recording") ?: it }
        rec.get("priority")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    }.getOrDefault(false)

    /** Les entrées strictement positives de la file, par clé. */
    fun queue(body: String): Map<String, Int> = runCatching {
        val rec = JsonParser.parseString(body).asJsonObject
                .let { it.getAsJsonObject("recording") ?: it }
        val queue = rec.getAsJsonObject("queue") ?: return emptyMap()
        queue.entrySet().mapNotNull { (agent, rang) ->
            rang.takeIf { it.isJsonPrimitive }?.asInt?.takeIf { it > 0 }?.let { agent to it }
        }.toMap()
    }.getOrDefault(emptyMap())

    /** La meilleure version terminée, sinon « fast ». */
    fun best(versions: Map<String, String>): String =
        listOf("corrected", "context", "retouched", "deep", "imported")
            .firstOrNull { versions[it] == "done" } ?: "fast"
}
