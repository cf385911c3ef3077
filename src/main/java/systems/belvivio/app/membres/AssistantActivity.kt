/*
 * Decodes the assistant access log from a profile JSON object and turns it into display text. last
 * reads the single "last_access" block. batches reads the "reads" array into Batch values, newest
 * first by the parsed "to" time. Both skip malformed entries instead of failing. line and row then
 * build localized strings from these values, using Assistants.millis to parse dates and
 * CardContact.whenAfter for the relative time.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import java.util.TimeZone
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recorder.CardContact

/**
 * Le journal des accès de l'assistant (`last_access` et `reads` du profil)
 * et la manière de le montrer.
 *
 *  ```
 *  "last_access": { "at": "…", "files": 12 }
 *  ```
 *
 * Le décodage ignore tout ce qu'il ne sait pas lire.
 */
object AssistantActivity {

    /** Titre du journal. */
    val TITLE get() = L.t(R.string.assistant_activity_journal)

    /** Mention du journal vide. */
    val EMPTY get() = L.t(R.string.assistant_activity_journal_vide)

    /** Mention de la durée de conservation du journal. */
    val KEEP get() = L.t(R.string.assistant_activity_journal_duree)

    /** Le dernier accès : quand, et combien de fichiers. */
    data class Last(val at: String, val files: Int)

    /** Un relevé, tel que vu depuis le profil. */
    data class Batch(
        val from: String?,
        val to: String,
        val recordings: List<String>,
        val notes: Int,
        val files: Int
    )

    /**
     * Returns null if the block, a primitive "at" or a numeric "files" is missing; a negative
     * count is clamped, so {"at":"x","files":-3} gives Last("x", 0).
     */
    fun last(c: JsonObject): Last? {
        val block = c.get("last_access")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return null
        val at = block.get("at")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        val files = block.get("files")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt?.coerceAtLeast(0) ?: return null
        return Last(at, files)
    }

    /** Les relevés, du plus récent au plus ancien. */
    fun batches(o: JsonObject): List<Batch> = (o.getAsJsonArray("reads")?.mapNotNull { r ->
        val b = r.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        // "to" falls back to "from", and an entry with neither is dropped, so every Batch has a
        // non-null to.
        val to = str(b, "to") ?: str(b, "from") ?: return@mapNotNull null
        val recordings = b.getAsJsonArray("recordings")
            ?.mapNotNull { s -> s.takeIf { it.isJsonPrimitive }?.asString }
            ?: emptyList()
        Batch(
            from = str(b, "from"),
            to = to,
            recordings = recordings,
            notes = int(b, "notes"),
            // Sans compte du serveur, on déduit le total des enregistrements et des notes.
            files = int(b, "files").takeIf { it > 0 }
                ?: (recordings.size + int(b, "notes"))
        )
    } ?: emptyList()).sortedByDescending { Assistants.millis(it.to) ?: 0L }

    private fun str(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Missing or non-numeric values read as 0, so with files 0, three recordings and notes 2 the
     * batch gets files = 5.
     */
    private fun int(obj: JsonObject, key: String): Int =
        obj.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt ?: 0

    /**
     * Only exactly 1 takes the singular string; 0 uses the plural form.
     */
    fun files(n: Int) = if (n == 1) L.t(R.string.assistant_activity_un_fichier) else L.t(R.string.assistant_activity_fichiers, n)

    /**
     * « 2 fichiers · hier » — ou null tant que `at` n'est pas une date
     * lisible.
     */
    fun line(files: Int, at: String, now: Long = System.currentTimeMillis(), zone: TimeZone = TimeZone.getDefault()): String? {
        // Null when at is not a readable date, so callers can fall back to the bare count.
        val ms = Assistants.millis(at) ?: return null
        return "${files(files)} · ${CardContact.whenAfter(ms, now, zone)}"
    }

    /**
     * Une ligne du journal : ce qui a été relevé (au plus deux titres
     * connus, puis le compte du reste), et quand.
     */
    fun row(b: Batch, titles: Map<String, String>, now: Long = System.currentTimeMillis(), zone: TimeZone = TimeZone.getDefault()): Pair<String, String> {
        // Keeps only recordings with a known, non-blank title; at most two are quoted and every
        // other recording is counted.
        val known = b.recordings.mapNotNull { titles[it]?.takeIf(String::isNotBlank) }
        // Example: five recordings with three known titles shows two titles and gives unknown = 3.
        val unknown = b.recordings.size - known.take(2).size
        var seen = known.take(2).joinToString(", ") { L.quote(it) }
        if (unknown > 0) {
            val more = if (unknown == 1) L.t(R.string.assistant_activity_et_un_autre) else L.t(R.string.assistant_activity_et_autres, unknown)
            // With no title shown, the count replaces the "and others" form, e.g. "2 recordings".
            seen = if (seen.isEmpty()) recordings(unknown) else "$seen $more"
        }
        val notes = if (b.notes > 0) notes(b.notes) else ""
        var sentence = listOf(seen, notes).filter { it.isNotEmpty() }
            .joinToString(", ")
            .ifEmpty { files(b.files) }
            .let { if (it.isEmpty()) it else it[0].titlecase(L.locale()) + it.substring(1) }
        // When "to" is not a date, the time slot shows the file count instead.
        val when_ = line(b.files, b.to, now, zone) ?: files(b.files)
        return sentence to when_
    }

    private fun recordings(n: Int) = if (n == 1) L.t(R.string.assistant_activity_un_enregistrement) else L.t(R.string.assistant_activity_enregistrements, n)

    private fun notes(n: Int) = if (n == 1) L.t(R.string.assistant_activity_une_note) else L.t(R.string.assistant_activity_notes, n)
}
