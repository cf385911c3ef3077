/*
 * Keeps the offline note cache on top of OfflineStore: the bases list, each base's tree, and
 * opened notes, all treated as stale after MAX_AGE_MS. Note entries are keyed by a hash of base
 * and path, so reads check the stored path. After each write, the number of note entries is
 * trimmed to KEEP_NOTES. Pending drafts and base changes are also persisted here, through a
 * PersistedChanges.Store. That store uses OfflineStore from API 23 and SharedPreferences on older
 * devices.
 */
package systems.belvivio.app.notes

import android.content.Context
import android.os.Build
import com.google.gson.JsonParser
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.recordings.OfflineStore

/** Le cache des notes : les bases, leur arbre, et les notes lues, gardés quatorze jours. */
object NotesStore {
    /**
     * Equals 14 × 86,400,000 ms. An entry saved 15 days ago fails the age check and is ignored.
     */
    const val MAX_AGE_MS = 1_209_600_000L

    /** Nombre de notes gardées en cache ; au-delà, on jette les premières de la liste. */
    private const val KEEP_NOTES = 60
    private const val BASES = "bases"
    private const val DRAFTS = "drafts"

    /**
     * Gives null for a missing entry, or one whose age is MAX_AGE_MS or more.
     */
    private fun fresh(saved: OfflineStore.Saved<String>?): String? =
        saved?.takeIf { System.currentTimeMillis() - it.at < MAX_AGE_MS }?.value

    /**
     * Unlike tree() and note(), this also returns the time the entry was saved.
     */
    fun bases(ctx: Context): Pair<String, Long>? =
        OfflineStore.notes(ctx, BASES)
            ?.takeIf { System.currentTimeMillis() - it.at < MAX_AGE_MS }
            ?.let { it.value to it.at }

    fun putBases(ctx: Context, json: String) = OfflineStore.putNotes(ctx, BASES, json)

    fun tree(ctx: Context, base: String): String? = fresh(OfflineStore.notes(ctx, "tree_$base"))

    fun putTree(ctx: Context, base: String, json: String) =
        OfflineStore.putNotes(ctx, "tree_$base", json)

    /**
     * Different paths can share a hashCode. Adding the base only separates bases, which is why
     * note() compares the stored path.
     */
    private fun noteName(base: String, path: String) = "note_${Integer.toHexString("$base/$path".hashCode())}_$base"

    /** Une note déjà ouverte, si elle est encore fraîche. Le chemin est vérifié : une
     *  collision de nom ne sert pas une autre note. */
    fun note(ctx: Context, base: String, path: String): String? {
        val body = fresh(OfflineStore.notes(ctx, noteName(base, path))) ?: return null
        // A body that fails to parse, or has no matching "path" field, is treated as absent.
        val kept = runCatching { JsonParser.parseString(body).asJsonObject["path"]?.asString }
            .getOrNull() == path
        return body.takeIf { kept }
    }

    fun putNote(ctx: Context, base: String, path: String, json: String) {
        OfflineStore.putNotes(ctx, noteName(base, path), json)
        // Counts every entry whose name starts with "note_", across all bases.
        val notes = OfflineStore.notesNames(ctx).filter { it.startsWith("note_") }
        // With 63 note entries, the first 3 names returned by notesNames are cleared by writing
        // null. The order comes from OfflineStore.
        if (notes.size > KEEP_NOTES) notes.take(notes.size - KEEP_NOTES)
            .forEach { OfflineStore.putNotes(ctx, it, null) }
    }

    fun dropNote(ctx: Context, base: String, path: String) =
        OfflineStore.putNotes(ctx, noteName(base, path), null)

    /** Les brouillons en attente d'envoi. */
    fun drafts(ctx: Context) = NoteDrafts(changes(ctx, DRAFTS))

    /** Les changements de bases pas encore enregistrés. */
    fun learning(ctx: Context) = BaseChanges.learning(changes(ctx, "learning"))

    /** Où garder les écritures en attente : le stockage hors ligne dès l'API 23, des
     *  préférences simples avant. */
    private fun changes(ctx: Context, name: String): PersistedChanges.Store {
        // The application context keeps the returned store from holding onto an activity.
        val app = ctx.applicationContext
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) object : PersistedChanges.Store {
            override fun read() = OfflineStore.notes(app, name)?.value
            // Writes lock on NotesStore, so drafts and learning writes on this path never
            // interleave.
            override fun write(text: String?) = synchronized(NotesStore) { OfflineStore.putNotes(app, name, text) }
        } else object : PersistedChanges.Store {
            /**
             * Drafts and learning share one preferences file, kept apart by key name.
             */
            private val prefs = app.getSharedPreferences("notes_drafts", Context.MODE_PRIVATE)
            override fun read() = prefs.getString(name, null)
            /**
             * A null text removes the key. apply() saves asynchronously.
             */
            override fun write(text: String?) = prefs.edit().apply {
                if (text == null) remove(name) else putString(name, text)
            }.apply()
        }
    }
}
