/*
 * Keeps the corrections journal as a JSON array in app storage and exposes the learned-or-refused
 * key set from preferences. add reads the whole journal, merges the new entries, runs
 * Corrections.compact with the skipped keys and rewrites the file. entries parses the file back,
 * and clear deletes it. All three are synchronized on the object, so a read-merge-write cannot
 * interleave with another call in the same process.
 */
package systems.belvivio.app.reglages

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistance locale du journal des corrections et de ses refus :
 * - `conclave_lexique` (préf) : les clés déjà apprises ou refusées ;
 * - `corrections-log.json` (filesDir) : le journal, compacté à chaque ajout. I/O silencieuse : un échec de lecture
 *   ou d'écriture ne remonte pas.
 */
object CorrectionLog {

    private const val FILE = "corrections-log.json"
    private const val PREFS = "conclave_lexique"
    /**
     * String-set preference holding the keys. This object reads it but never writes it.
     */
    private const val KEY_SKIP = "learned_or_refused"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Les clés déjà apprises ou refusées, passées à [Corrections.compact]. */
    fun skipped(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_SKIP, emptySet()) ?: emptySet()

    @Synchronized
    fun entries(context: Context): List<Corrections.Entry> {
        // A missing file or a read error yields an empty journal.
        val text = runCatching {
            File(context.filesDir, FILE).takeIf { it.isFile }?.readText()
        }.getOrNull() ?: return emptyList()
        // One malformed element discards the whole journal, not just that entry.
        return runCatching {
            val arr = JSONArray(text)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // An empty recording reads back as null, matching how add stores null. A missing
                // at becomes 0, and count is raised to at least 1.
                Corrections.Entry(
                    original = obj.getString("original"),
                    corrected = obj.getString("corrected"),
                    recording = obj.optString("recording").takeIf { it.isNotEmpty() },
                    at = obj.optLong("at"),
                    count = obj.optInt("count", 1).coerceAtLeast(1),
                )
            }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun add(context: Context, entries: List<Corrections.Entry>) {
        // With nothing to add, the file is left untouched.
        if (entries.isEmpty()) return
        val all = Corrections.compact(entries(context) + entries, skipped(context))
        val arr = JSONArray()
        all.forEach { e ->
            arr.put(
                JSONObject()
                    .put("original", e.original)
                    .put("corrected", e.corrected)
                    .put("recording", e.recording ?: "")
                    .put("at", e.at)
                    .put("count", e.count),
            )
        }
        // Write failures are swallowed, so a failed add loses the new entries without notice.
        runCatching { File(context.filesDir, FILE).writeText(arr.toString()) }
    }

    /** Vide le journal ; les clés apprises ou refusées restent. */
    @Synchronized
    fun clear(context: Context) {
        // Deletion failures are ignored, and the preference keys are not touched.
        runCatching { File(context.filesDir, FILE).delete() }
    }
}
