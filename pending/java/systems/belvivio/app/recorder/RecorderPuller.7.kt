/*
 * Holds process-wide transfer state for pulling recordings: the current live status, the last
 * outcome line, batch fields and a stop request, all in the companion so every caller sees the
 * same values. Listeners registered through onLive are called on every write to live and on every
 * report, and they read the state back themselves. Persisted results are read from shared
 * preferences, and armPendingSend asks the sync policy whether to schedule a send that waits for
 * connectivity. Each instance only holds a RecorderStore alongside private holder types.
 */
package systems.belvivio.app.recorder

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.sync.SyncPolicy

class RecorderPuller(private val store: RecorderStore) {
    enum class Mode { LIST, PULL_NEW, PULL_ONE }

    /** A session the device reported, matched against the local cache. */
    data class DeviceRecording(
        val info: RecorderProtocol.SessionInfo,
        val stored: Boolean,
        val recordingNow: Boolean
    )

    companion object {
        /**
         * One stop token is shared by every caller, so requestStop and stopping always consult the
         * same state.
         */
        private val STOP = TransferStop()

        /**
         * Iterating this list walks a snapshot, so a listener may call offLive on itself while
         * being notified.
         */
        private val liveListeners = CopyOnWriteArrayList<() -> Unit>()

        /**
         * Each of these fields is volatile, so a write on one thread is visible to readers on
         * others; each is written separately, not as a group.
         */
        @Volatile var wifiNext = false
        @Volatile var batch = 0
        @Volatile var batchItems: List<TransferBatch.Item> = emptyList()
        @Volatile var batchFinished: Set<Long> = emptySet()
        @Volatile var batchToken = 0L
        @Volatile var askingApproval = false
        @Volatile var wifiNote: String? = null

        /**
         * A concurrent key set, so threads can add and remove session ids without locking.
         */
        val sealedSessions: MutableSet<Long> = ConcurrentHashMap.newKeySet()

        /** The current transfer status; every change is passed on to the live listeners. */
        @Volatile
        var live: Live? = null
            /**
             * Listeners fire on every assignment, even when the value is unchanged. runCatching
             * keeps one throwing listener from skipping the rest.
             */
            internal set(value) {
                field = value
                liveListeners.forEach { runCatching { it() } }
            }

        /**
         * Written only through report, which keeps lastFailed consistent with it.
         */
        @Volatile var lastResult: String? = null
            private set
        @Volatile var lastFailed = false
            private set

        /**
         * Arm a send for when the phone is back online if the upload policy
         * allows it for the recordings still pending. Returns whether it was
         * armed; any failure counts as not armed.
         */
        @JvmStatic
        fun armPendingSend(context: Context): Boolean = runCatching {
            // The companion has no instance store, so one is built over the app's files directory.
            val store = RecorderStore(File(context.applicationContext.filesDir, "plaud/store"))
            // For example, 3 manifests of which 2 summarise as pending passes 2 to the policy.
            val waiting = store.manifests().count { store.summary(it).pending }
            if (SyncPolicy.armSend(waiting, SyncSettings.uploadMode(context))) {
                RecorderTransferWorker.enqueueSendWhenOnline(context)
                true
            } else false
        }.getOrDefault(false)

        /** The manifests sorted oldest first. */
        fun oldestFirst(manifests: List<JsonObject>): List<JsonObject> =
            manifests.sortedBy { it.get("sid")?.asLong ?: 0L }

        fun requestStop(reason: String): Boolean {
            val requested = STOP.request(reason)
            // Re-publish the current status so listeners notice the stop.
            if (requested) live = live
            return requested
        }

        /**
         * True while the stop token holds a reason.
         */
        fun stopping(): Boolean = STOP.requested() != null

        fun onLive(listener: () -> Unit) {
            liveListeners.add(listener)
        }

        fun offLive(listener: () -> Unit) {
            liveListeners.remove(listener)
        }

        /** When [markQueued] last stamped a queued status. */
        @Volatile private var queuedAt = 0L

        /**
         * Show a queued status until the worker reports, unless a status is
         * already live.
         */
        fun markQueued() {
            // A worker status already in place is never overwritten, and queuedAt is stamped only
            // when the queued status is set.
            if (live != null) return
            queuedAt = System.currentTimeMillis()
            live = Live(step = "queued")
        }

        /**
         * How long the current status has been queued. Null unless the status
         * is still queued.
         */
        internal fun queuedFor(): Long? =
            live?.takeIf { it.step == "queued" }?.let { System.currentTimeMillis() - queuedAt }

        /**
         * The live status, or null once a queued one has gone unanswered for
         * more than two minutes.
         */
        fun current(): Live? {
            // For example, queued at t and read at t+130000 gives null, though the field keeps its
            // value. Statuses other than queued never expire here.
            val status = live
            return if (status == null ||
                status.step == "queued" && System.currentTimeMillis() - queuedAt > 120_000L
            ) null else status
        }

        /** Record the outcome line; an empty text clears it. */
        fun report(text: String, failed: Boolean = false) {
            // For example, report("", true) clears the line and leaves lastFailed false.
            lastResult = text.ifEmpty { null }
            lastFailed = failed && lastResult != null
            // Listeners are called even though live is unchanged, so they re-read the outcome.
            liveListeners.forEach { runCatching { it() } }
        }

        /** What the device listed last, as persisted; null if none or unreadable. */
        @JvmStatic
        fun lastListing(context: Context): Listing? = runCatching {
            val prefs = context.applicationContext.getSharedPreferences("plaud_note", Context.MODE_PRIVATE)
            // This return leaves lastListing itself, because the runCatching lambda is inline.
            val json = prefs.getString("last_listing", null) ?: return null
            val o = JsonParser.parseString(json).asJsonObject
            Listing(
                serial = o.get("serial").asString,
                at = o.get("at").asLong,
                items = o.getAsJsonArray("items").map {
                    // Fields sid and size are required, and a missing one turns the whole listing
                    // into null; now defaults to false.
                    it.asJsonObject.let { i ->
                        Listed(i.get("sid").asLong, i.get("size").asLong, i.get("now")?.asBoolean ?: false)
                    }
                }
            )
        }.getOrNull()

        /** When the intranet was last reached, as persisted; 0 if never. */
        @JvmStatic
        fun lastIntranetOkAt(context: Context): Long =
            context.applicationContext.getSharedPreferences("plaud_note", Context.MODE_PRIVATE)
                .getLong("intranet_ok_at", 0L)

        data class Listed(val sessionId: Long, val size: Long, val recordingNow: Boolean)

        data class Listing(val serial: String, val at: Long, val items: List<Listed>)

        /**
         * The step value "queued" is the one markQueued and current treat specially; done and
         * total start at 0.
         */
        data class Live(
            val step: String,
            val sessionId: Long? = null,
            val done: Long = 0,
            val total: Long = 0,
            val transport: String? = null,
            val sealing: Boolean = false
        )
    }

    /**
     * The set removed is filled as sessions are emptied, and done starts true when targets is
     * empty.
     */
    private class Emptying(
        val targets: Set<Long> = emptySet(),
        val sizes: Map<Long, Long> = emptyMap(),
        val opensWifi: Boolean = false
    ) {
        /** Starts done when there is nothing to empty. */
        var done = targets.isEmpty()

        /** Session ids removed so far. */
        val removed = mutableSetOf<Long>()
    }

    /**
     * Groups the values for one pending item, all fixed at construction.
     */
    private class NanoTodo(
        val serial: String,
        val sid: Long,
        val manifest: JsonObject,
        val recordingId: String,
        val audio: File
    )
}
