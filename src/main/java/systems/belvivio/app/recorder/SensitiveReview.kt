/*
 * Keeps this device's open-review counts in SharedPreferences and lays them over the server's
 * recording rows through PersistedChanges, with shown and apply as its callbacks. record stores a
 * Change for a recording, view applies the pending changes to rows for display, and reconcile lets
 * the layer check them against fresh rows. Exceptions in all three entry points are swallowed, and
 * view falls back to the unchanged rows.
 */
package systems.belvivio.app.recorder

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.ServerApi

/**
 * Sensitive-passages review counts recorded on this device, laid over the
 * server's rows until the server shows the same count.
 */
object SensitiveReview {

    private const val KEY = "sensitive_review"

    /**
     * @property open how many of the recording's flagged passages are still open.
     */
    data class Change(val id: String, val open: Int) {
        val key: String get() = "review:$id"
    }

    /**
     * Stores a Change as a JSON object with id and open; decode returns null for text that is not
     * such an object, for example one missing a field.
     */
    val codec: PersistedChanges.Codec<Change> = object : PersistedChanges.Codec<Change> {
        override fun encode(c: Change) = JsonObject()
            .apply { addProperty("id", c.id); addProperty("open", c.open) }.toString()

        override fun decode(text: String): Change? = runCatching {
            val o = JsonParser.parseString(text).asJsonObject
            Change(id = o["id"].asString, open = o["open"].asInt)
        }.getOrNull()
    }

    // Sets the change's open count on the matching row.
    fun apply(rows: List<ServerApi.Recording>, c: Change): List<ServerApi.Recording> =
        rows.map { r ->
            val s = r.sensitivePassages
            // Rows for other recordings, or without passages, pass through unchanged; a negative
            // count is clamped, so open -1 sets review to 0.
            if (r.id != c.id || s == null) r
            else r.copy(sensitivePassages = s.copy(open = c.open.coerceAtLeast(0)))
        }

    // The server's answer has landed once it renders the count we asked for.
    // A row that is gone is not shown; a row without passages counts as shown.
    fun shown(rows: List<ServerApi.Recording>, c: Change): Boolean =
        rows.firstOrNull { it.id == c.id }
            ?.let { r ->
                r.sensitivePassages
                    ?.let { SensitivePassages.toReview(it) == c.open.coerceAtLeast(0) }
                    ?: true
            }
            ?: false

    /**
     * Wires the codec and the two callbacks to a given store, which lets a store other than
     * preferences be supplied.
     */
    fun layer(store: PersistedChanges.Store): PersistedChanges<List<ServerApi.Recording>, Change> =
        PersistedChanges(store, codec, ::shown, ::apply)

    private fun store(ctx: Context) = object : PersistedChanges.Store {
        // All counts live under one key of the "local_changes" preferences file; writing null
        // removes that key.
        private val prefs = ctx.applicationContext.getSharedPreferences("local_changes", Context.MODE_PRIVATE)
        override fun read(): String? = prefs.getString(KEY, null)
        override fun write(text: String?) {
            prefs.edit().apply { if (text == null) remove(KEY) else putString(KEY, text) }.apply()
        }
    }

    fun layer(ctx: Context): PersistedChanges<List<ServerApi.Recording>, Change> =
        layer(store(ctx))

    /**
     * Passes the current time to the layer; any exception returns the server rows unchanged.
     */
    fun view(ctx: Context, rows: List<ServerApi.Recording>): List<ServerApi.Recording> =
        runCatching { layer(ctx).apply(rows, System.currentTimeMillis()) }.getOrDefault(rows)

    fun reconcile(ctx: Context, rows: List<ServerApi.Recording>) {
        // Exceptions are ignored, so a failed reconcile leaves the stored changes as they were.
        runCatching { layer(ctx).reconcile(rows, System.currentTimeMillis()) }
    }

    /** Records the open count for a recording. */
    fun record(ctx: Context, id: String, open: Int) {
        val c = Change(id, open)
        // The change is added under its per-recording key with the current time; any failure is
        // silently dropped.
        runCatching { layer(ctx.applicationContext).add(c.key, c, System.currentTimeMillis()) }
    }
}
