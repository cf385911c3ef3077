/*
 * Caches the theme catalogue in a volatile field and in a file under the app's files directory, so
 * readers get the last known set without waiting on the network. cached fills the field from the
 * file on first use, and keep and refresh write both. withSharing patches only the field, so a
 * cold start reads the disk copy without that change, and forget clears both. refresh fetches
 * through ReglagesApi, lets ThemeSealing maintain the result and stores what comes back.
 */
package systems.belvivio.app.reglages

import android.content.Context
import com.google.gson.JsonParser
import java.io.File
import systems.belvivio.app.AppSettings

/**
 * The set of themes, kept across launches.
 *
 * Mirrored in memory, and written to disk so the first read after a cold start does not
 * wait on a request. Until the server answers, the last successful read is used.
 */
object TagsStore {

    private const val FILE = "tags-cache.json"

    @Volatile private var memory: Catalogue? = null

    /** The last known set of themes. Never blocks on the network. */
    fun cached(context: Context): Catalogue? {
        memory?.let { return it }
        val raw = runCatching {
            File(context.filesDir, FILE).takeIf { it.isFile }?.readText()
        }.getOrNull() ?: return null
        // A file that fails to parse is ignored and leaves memory unset, so each later call reads
        // and parses the file again.
        return runCatching { ReglagesJson.catalogue(JsonParser.parseString(raw).asJsonObject) }
            .getOrNull()
            ?.also { memory = it }
    }

    /**
     * Keep a change of visibility in memory until the cache is next rewritten.
     */
    fun withSharing(context: Context, id: String, sharing: ThemeSpaces.Sharing) {
        val base = cached(context) ?: return
        memory = base.copy(
            tags = base.tags.map { if (it.id == id) it.copy(sharing = sharing) else it },
        )
    }

    /**
     * Keep a result in memory and, when its raw text is given, on disk.
     */
    fun keep(context: Context, catalogue: Catalogue, raw: String?) {
        memory = catalogue
        if (raw == null) return
        runCatching { File(context.filesDir, FILE).writeText(raw) }
    }

    /**
     * Read the set of themes from the reglages workspace, let sealing maintain it, and
     * store the result. Falls back to the cached set when nothing could be read.
     */
    fun refresh(context: Context): Catalogue? {
        val settings = AppSettings(context)
        if (!settings.isConfigured) return null
        val api = ReglagesApi(settings)
        var result = api.catalogue()
        result.value?.let { catalogue ->
            val sealed = runCatching { ThemeSealing(context).maintain(api, catalogue) }.getOrNull()
            // A failed sealing pass, or one that returns no catalogue, keeps the plain read, so
            // maintenance never costs the fetched catalogue.
            if (sealed != null && sealed.value != null) result = sealed
        }
        result.value?.let { keep(context, it, result.raw) }
        return result.value ?: cached(context)
    }

    fun forget(context: Context) {
        memory = null
        runCatching { File(context.filesDir, FILE).delete() }
    }
}
