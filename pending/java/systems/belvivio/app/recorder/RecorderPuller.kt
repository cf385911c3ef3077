/*
 * Runs one recorder transfer at a time in list, pull-new or pull-one mode, and reports text
 * through the progress callback. run gets a token from the shared STOP gate and keeps it so stop
 * can target that transfer. It hands the work to runLocked, then in finally releases the token and
 * resets the companion's batch, approval and live state. Companion fields are shared by every
 * instance, so the one-transfer rule and the reset apply across the whole process.
 */
package systems.belvivio.app.recorder

import android.content.Context
import systems.belvivio.app.L
import systems.belvivio.app.R
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RecorderPuller(context: Context, private val progress: (String) -> Unit = {}) {

    enum class Mode {
        LIST,
        PULL_NEW,
        PULL_ONE
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val store = RecorderStore(File(appContext.filesDir, "plaud/store"))

    /** Jeton du transfert en cours, `null` hors transfert. */
    @Volatile private var run: Long? = null

    companion object {
        private const val KEY_ADDRESS = "last_address"
        private const val KEY_EMPTY_TRIED = "card_emptying_tried"
        private const val KEY_INTRANET_OK_AT = "intranet_ok_at"
        private const val KEY_LISTING = "last_listing"
        private const val PREFS = "plaud_note"
        const val SHORT_MS = 3000L
        const val WIFI_MIN_BYTES = 4194304L

        @Volatile private var askingApproval = false
        @Volatile private var batch = 0
        @Volatile private var batchToken = 0L
        @Volatile private var lastBatch: TransferBatch.Batch? = null
        @Volatile private var lastFailed = false
        @Volatile private var lastResult: String? = null
        @Volatile internal var live: Live? = null
        @Volatile private var queuedAt = 0L
        @Volatile private var wifiNext = false
        @Volatile private var wifiNote: String? = null

        private val STOP = TransferStop()
        @Volatile private var batchItems: List<TransferBatch.Item> = emptyList()
        @Volatile private var batchFinished: Set<Long> = emptySet()
        private val sealedSessions: MutableSet<Long> = ConcurrentHashMap.newKeySet()
        private val liveListeners = CopyOnWriteArrayList<() -> Unit>()
    }

    // The busy Outcome is returned before the try block, so a rejected call never reaches the
    // finally cleanup and cannot clear the state of the transfer that is already running.
    fun run(
        mode: Mode,
        foreground: Boolean,
        onlySession: Long? = null,
        upload: Boolean = true,
        onFound: () -> Unit = {},
        options: Options = Options()
    ): Outcome {
        // Un seul transfert à la fois : sans jeton, un autre est déjà en cours.
        val token = STOP.begin() ?: return Outcome(
            reachable = false,
            message = L.t(R.string.recorder_puller_transfert_est_deja_cours),
            busy = true
        )
        // Kept here so stop() can pass this same token to STOP.request; it is cleared again in
        // finally.
        run = token
        try {
            return runLocked(mode, foreground, onlySession, upload, onFound, options)
        } finally {
            // This runs even when runLocked throws. Batch items, finished sessions, the approval
            // flag and live are companion fields, so leaving them set would show up in the next
            // transfer's view.
            STOP.end(token)
            run = null
            batchItems = emptyList()
            batchFinished = emptySet()
            askingApproval = false
            live = null
        }
    }

    /**
     * Demande l'arrêt du transfert en cours.
     *
     * @return `false` s'il n'y a aucun transfert en cours ou si la demande n'a pas été prise
     */
    fun stop(reason: String): Boolean {
        // The volatile field is read once, so the null check and the request use the same token
        // even if the transfer ends in between.
        val current = run ?: return false
        return STOP.request(reason, current)
    }
}
