/*
 * Tracks the write requests waiting on this home and keeps one system notification per pending
 * batch. fetch and answer serve the screen through MembresApi. run fetches the same list, cancels
 * the alerts of batches no longer listed and posts one for each batch not yet notified. It stores
 * the notified ids in shared preferences so later runs skip them. idOf ties a batch id to a fixed
 * notification id, so posting in run and cancelling in done reach the same alert.
 */
package systems.belvivio.app.membres

import android.content.Context
import android.content.Intent

import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.reglages.SensitiveThemes
import systems.belvivio.app.reglages.Tag
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.sync.Notifications
import systems.belvivio.app.ui.ErrorText

/**
 * The write requests awaiting my home plus the one alert each raises; [done] is its settlement, wherever it comes from. The set
 * already notified stays memorised so each alert fires once, and a batch that leaves it clears its notification, even one answered
 * from another device.
 */
class WriteRequestsSync(context: Context) {

    /**
     * Application context, so an instance holds no Activity; settings and the notification calls
     * all use it.
     */
    private val ctx = context.applicationContext
    private val settings = AppSettings(ctx)
    /**
     * Lazy, so the API client is only built when fetch or answer first needs it.
     */
    private val api: MembresApi by lazy { MembresApi(settings) }

    /** The write requests awaiting my home, for the screen (null when unconfigured, empty while unavailable). */
    fun fetch(): List<WriteRequests.Batch>? {
        if (!settings.isConfigured) return null
        val result = api.writeRequests()
        // Unavailable yields an empty list rather than null, keeping null for the unconfigured
        // case alone.
        if (result.unavailable) return emptyList()
        return result.value
    }

    /** Answer one as my home; once answered successfully its notification is cleared. */
    fun answer(b: WriteRequests.Batch, d: WriteRequests.Decision): WriteRequests.Outcome {
        // Any exception thrown by the call becomes an Outcome carrying a readable error, so
        // failure is reported through the result.
        val outcome = runCatching { api.answerWriteRequest(b.id, d) }
            .getOrElse { WriteRequests.Outcome(error = ErrorText.exception(it, L.t(R.string.main_activity_repondre_demande))) }
        // Only a successful answer cancels the alert. The id stays in the memorised set until run
        // no longer sees the batch.
        if (outcome.ok) done(ctx, b.id)
        return outcome
    }

    companion object {
        /**
         * Name of the shared-preferences file that holds the notified set.
         */
        private const val STATE = "write_requests"
        /** Ids already notified, so a pending move alerts once, not on every run. */
        private const val NOTIFIED = "notified"
        /** Base of the notification ids used for write requests. */
        private const val ID_BASE = 0x1d000

        /** The notification id a batch's pling uses (stable, so it can be found and cleared). */
        fun idOf(batchId: String): Int = ID_BASE + (batchId.hashCode() and 0xfff)

        /**
         * A reader of the targets' names for a notification's title, off the cached tag catalogue, never the network: with no cached
         * catalogue, or a label that is the id itself or sealed, a target gets no name.
         */
        fun opener(context: Context): (String) -> String? {
            // If reading the cache throws or yields null, every name lookup returns null.
            val byId = runCatching { TagsStore.cached(context) }.getOrNull() ?: return { _ -> null }
            return { tagId ->
                byId.tag(tagId)?.let(Tag::label)
                    ?.takeIf { it != tagId && !SensitiveThemes.isSealedId(it) }
            }
        }

        /** Query the pending write requests and alert each one once: post a pling per fresh batch, cancel the ones settled elsewhere. */
        fun run(context: Context) {
            val ctx = context.applicationContext
            val batches = WriteRequestsSync(ctx).fetch() ?: return
            val prefs = ctx.getSharedPreferences(STATE, Context.MODE_PRIVATE)
            // A missing key reads as empty, so on the first run every batch counts as fresh.
            val notified = prefs.getStringSet(NOTIFIED, emptySet()).orEmpty()
            val live = batches.map { it.id }.toSet()

            // A batch that left the set settles its pling, wherever it was answered from.
            notified.filter { it !in live }.forEach { done(ctx, it) }

            // Post each fresh batch once; names come only from the catalogue already on the device.
            val fresh = batches.filter { it.id !in notified }
            val nameOf = opener(ctx)
            fresh.forEach { firstPendingMove ->
                val id = idOf(firstPendingMove.id)
                val title = WriteRequests.title(firstPendingMove, nameOf)
                val text = L.t(R.string.write_requests_notify_text)
                // NEW_TASK lets a non-Activity context start it; CLEAR_TOP brings an existing
                // MainActivity forward and drops the activities above it.
                val open = Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("systems.belvivio.app.extra.WRITE_REQUEST", firstPendingMove.id)
                Notifications.post(ctx, "notify_approvals", "access_requests", id, title, text, open, icon = R.drawable.ic_edit)
            }

            // Only the batches still to answer stay memorised, so a settled one's id frees up (and a recurring move notifies afresh).
            val settledOnes = notified.filter { it in live } + fresh.map { it.id }
            // Writes only when the set changed. Example: notified {a, b} and live {b, c} give [b,
            // c], so a is dropped, c is added and the set is saved.
            if (settledOnes.toSet() != notified) {
                // takeLast keeps at most 50 ids and favours the fresh ones, since they are
                // appended last.
                prefs.edit().putStringSet(NOTIFIED, settledOnes.takeLast(50).toSet()).apply()
            }
        }

        /** Clear a batch's notification, once answered. */
        fun done(context: Context, batchId: String) {
            Notifications.cancel(context.applicationContext, idOf(batchId))
        }
    }
}
