/*
 * Runs one poll of the hub's audio recordings list per call and turns the answer into notification
 * events through RecordingsDiff. The ETag, a hash of the last diffed body and the encoded diff
 * state persist in private SharedPreferences between passes. poll reads the settings and sends a
 * conditional request. It stops early on 304 or on a body identical to the last one; otherwise it
 * diffs against the decoded previous state, stores the new hash and state, and returns an Outcome.
 * The companion holds a process-wide listener set; poll never fires it, so callers call
 * notifyChanged themselves.
 */
package systems.belvivio.app.sync

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import systems.belvivio.app.AppSettings
import systems.belvivio.app.HubJson
import systems.belvivio.app.ServerApi
import systems.belvivio.app.tunnel.withTunnel

/**
 * One pass of the audio upload-completion poll.
 *
 * Each pass:
 *
 *  1. asks `GET /api/audio/recordings` for the state, revalidating with the
 *     previous ETag;
 *  2. hashes the body and skips diffing entirely when it matches the last one;
 *  3. diffs against the remembered state, returning the events worth a
 *     notification plus the lookups for their titles.
 *
 * The caller decides what to do with the [Outcome]; this class only reports.
 * Failures never throw: they come back as an [Outcome] with a message.
 */
class RecordingsPoller(
    private val context: Context,
    private val client: OkHttpClient = defaultClient(),
) {
    /**
     * ok separates failures from quiet passes: a 304 or a hash match gives ok true with changed
     * false. The defaults leave titles, settled and idle empty and running and rows null on every
     * early return.
     */
    data class Outcome(
        /** Something in the list actually changed since the last stored state. */
        val changed: Boolean,
        val events: List<RecordingsDiff.Event>,
        val message: String,
        val ok: Boolean,
        val titles: Map<String, RecordingsDiff.TitleInfo> = emptyMap(),
        /** Audio ids whose recording is finished (uploaded or failed). */
        val settled: Set<String> = emptySet(),
        /** Audio ids still in flight, or null when the set is unknown. */
        val running: Set<String>? = null,
        /**
         * The server's own rows from this same answer, or null when they
         * are not available.
         */
        val rows: List<ServerApi.Recording>? = null,
        /** Audio ids the server still holds that are not uploading. */
        val idle: Set<String> = emptySet(),
    )

    /**
     * Taken from applicationContext, so every poller shares one preferences file, whichever
     * Context it was built with.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Performs one poll against the hub using the persisted settings. */
    fun poll(now: Long = System.currentTimeMillis()): Outcome {
        val settings = AppSettings(context)
        /**
         * A missing configuration returns before any request is built, leaving the stored ETag,
         * hash and state untouched.
         */
        settings.missingConfigMessage()?.let {
            return Outcome(false, emptyList(), it, ok = false)
        }

        /**
         * If-None-Match is added only once an ETag has been stored, so the first poll always
         * fetches the full list.
         */
        val request = Request.Builder()
            .url(settings.url("/api/audio/recordings?limit=100"))
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .header("Accept", "application/json")
            .apply { prefs.getString(KEY_ETAG, null)?.let { header("If-None-Match", it) } }
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (response.code == 304) {
                    // This return leaves poll itself from inside the use block; use still closes
                    // the response on the way out.
                    return Outcome(false, emptyList(), "unchanged (304)", ok = true)
                }
                if (!response.isSuccessful) {
                    return Outcome(false, emptyList(), "HTTP ${response.code}", ok = false)
                }

                val body = response.body?.string().orEmpty()
                // The ETag is saved only once the body has been matched or its diff stored.
                val etag = response.header("ETag")

                // A matching hash means the body has not moved since the last
                // diff: answer without touching the state at all.
                val hash = sha256(body)
                // With no stored hash, as on the first successful fetch, the null never equals a
                // hex string, so the diff always runs.
                if (hash == prefs.getString(KEY_HASH, null)) {
                    etag?.let { prefs.edit().putString(KEY_ETAG, it).apply() }
                    return Outcome(false, emptyList(), "unchanged", ok = true)
                }

                val result = RecordingsDiff.diff(
                    recordings = RecordingsDiff.parse(body),
                    previous = RecordingsDiff.decode(prefs.getString(KEY_STATE, null)),
                    now = now,
                )

                // Hash, state and any new ETag go into a single edit, so they are written together; apply
                // commits to disk asynchronously. A parse or diff exception skips this step and
                // leaves the old baseline for the next pass.
                prefs.edit()
                    .putString(KEY_HASH, hash)
                    .putString(KEY_STATE, RecordingsDiff.encode(result.state))
                    .apply { etag?.let { putString(KEY_ETAG, it) } }
                    .apply()

                // changed is true whenever the body differs, even if the diff produced zero
                // events.
                Outcome(
                    changed = true,
                    events = result.events,
                    message = "${result.events.size} event(s)",
                    ok = true,
                    titles = result.titles,
                    settled = result.settled,
                    running = result.running,
                    // Re-parsed from the same body; null when that fails.
                    rows = runCatching { HubJson.parseRecordings(body) }.getOrNull(),
                    idle = result.idle,
                )
            }
        } catch (error: IOException) {
            // Offline / server dead: leave the stored state untouched so the
            // next successful poll diffs against the same baseline.
            Outcome(false, emptyList(), "network: ${error.message ?: error.javaClass.simpleName}", false)
        } catch (error: Exception) {
            // Catches parse failures from RecordingsDiff and HubJson; a message-less exception
            // reads as "unreadable answer: null".
            Outcome(false, emptyList(), "unreadable answer: ${error.message}", false)
        }
    }

    /**
     * Each digest byte becomes two lowercase hex digits, e.g. 10 becomes "0a", not "a", so the
     * result is always 64 characters.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Keys shared only by poll; KEY_STATE holds RecordingsDiff.encode output.
         */
        private const val PREFS = "intranet_poll"
        private const val KEY_ETAG = "etag"
        private const val KEY_HASH = "body_sha256"
        private const val KEY_STATE = "seen"

        /**
         * Who wants to redraw when the upload-completion state changes.
         * Strong references: listeners must be removed with [offChanged].
         */
        private val listeners = CopyOnWriteArraySet<() -> Unit>()

        /**
         * Being a set, registering the same lambda instance twice keeps one entry, and offChanged
         * needs that same instance.
         */
        fun onChanged(listener: () -> Unit) {
            listeners.add(listener)
        }

        fun offChanged(listener: () -> Unit) {
            listeners.remove(listener)
        }

        /** Invokes every listener; one that throws does not stop the rest. */
        fun notifyChanged() {
            // CopyOnWriteArraySet iterates a snapshot, so a listener may remove itself mid-loop
            // without breaking iteration.
            for (listener in listeners) runCatching { listener() }
        }

        /** Client with short timeouts, routed through the tunnel. */
        fun defaultClient(): OkHttpClient =
            withTunnel(
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS),
            ).build()
    }
}
