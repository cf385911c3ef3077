/*
 * Keeps one Gson-serialized JSON snapshot per screen under the app's no-backup directory. file()
 * builds every path from a hash of the configured server and token, so read and write only reach
 * the current pair's files and do nothing while settings are unconfigured. write replaces a file
 * through a temporary sibling, or deletes it when given null, and forget removes the whole
 * directory.
 */
package systems.belvivio.app.ui

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import systems.belvivio.app.AppSettings

/**
 * The last successful read of each screen, kept to disk so the app can open
 * onto real (if stale) content. Per-screen, not cumulative: one file each.
 *
 * Keyed to (server, identity). A different key is a different app's memory
 * and is read as a miss.
 *
 * Only whole-screen payloads are cached here, one file each.
 */
object ScreenCache {
    private const val DIR = "screens"

    private val gson = Gson()

    private fun file(context: Context, screen: String): File? {
        val settings = AppSettings(context)
        if (!settings.isConfigured) return null
        // The first 8 digest bytes become 16 lowercase hex characters, so screen "inbox" maps to a
        // name of those 16 characters, a dash, then inbox.json.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("${settings.baseUrl}|${settings.deviceToken}".toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        return File(File(context.noBackupFilesDir, DIR), "$key-$screen.json")
    }

    /**
     * Every failure gives null, the same as a miss: unconfigured settings, no file, unreadable
     * text, or JSON that does not fit type.
     */
    fun <T> read(context: Context, screen: String, type: Class<T>): T? = runCatching {
        file(context, screen)?.takeIf { it.isFile }?.readText()?.let { gson.fromJson(it, type) }
    }.getOrNull()

    /**
     * Best-effort, deliberately: failures are swallowed. Written to a temporary
     * file and renamed into place so an interrupted write leaves the old file
     * intact rather than a truncated one.
     */
    fun write(context: Context, screen: String, value: Any?) {
        val f = file(context, screen) ?: return
        runCatching {
            // A null value removes the snapshot so the next read misses; the return leaves write
            // itself, since runCatching's block is inlined.
            if (value == null) {
                f.delete()
                return
            }
            f.parentFile?.mkdirs()
            // The temporary file sits in the same directory as the target, so renameTo only moves
            // a name within one folder.
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeText(gson.toJson(value))
            tmp.renameTo(f)
        }
    }

    /** Wipe everything in this device's screen cache. */
    fun forget(context: Context) = runCatching {
        // This clears snapshots for every server and identity pair, not just the configured one,
        // and works even when settings are unconfigured.
        File(context.noBackupFilesDir, DIR).deleteRecursively()
    }.let { }
}
