/*
 * Turns library rows into a bounded list of transcript jobs and hands them to WorkManager for
 * PrefetchWorker. The path runs from enqueue to planFor, which binds OfflineStore presence and
 * Vault confidentiality to the pure plan, and then to one network-constrained unique request. The
 * request carries ids and modes as two parallel string arrays, matched by index. Because the
 * policy is REPLACE, each enqueue supersedes a pass still pending under the same name.
 */
package systems.belvivio.app.recordings

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import systems.belvivio.app.ServerApi
import systems.belvivio.app.vault.Vault

/**
 * Background transcript prefetch: pulls up to [LIMIT] transcript variants of the given
 * library rows into [OfflineStore], so they can be read later without network.
 *
 *  - one variant per row, chosen by [mode];
 *  - confidential captures are skipped ([Vault.isConfidential]);
 *  - variants already stored are skipped, so prefetch never re-downloads.
 *
 * [plan] takes presence and confidentiality as functions, so the policy runs without
 * a network, a disk or WorkManager.
 */
object Prefetch {

    /** The maximum number of transcripts one prefetch pass targets. */
    const val LIMIT = 20

    /** A transcript variant to fetch. */
    data class Job(val id: String, val mode: String)

    /**
     * The transcript variant prefetch targets for [r]: the `shared` extract for a reduced
     * share (`shared.reduced`), otherwise the first of [Recordings.modes].
     */
    fun mode(r: ServerApi.Recording): String? =
        if (r.shared?.reduced == true) "shared" else Recordings.modes(r).firstOrNull()

    /**
     * The bounded prefetch plan: rows in order × targeted variant, non-blank ids only, one
     * job per id, without the ones [skip] or [kept] report, capped at [limit]. [kept] reports
     * an already-stored file; [skip] reports ids to leave alone.
     *
     * [first] names library IDs moved ahead of the other rows. Only the order changes: the
     * [limit] window and every filter apply as before. With [first] empty (the default) the
     * plan follows plain row order.
     */
    fun plan(
        rows: List<ServerApi.Recording>,
        kept: (id: String, mode: String) -> Boolean,
        skip: (id: String) -> Boolean,
        first: Collection<String> = emptyList(),
        limit: Int = LIMIT,
    ): List<Job> {
        // Stable partition: preempted rows first (server order kept), then the rest (kept).
        val ordered = rows.filter { it.id in first } + rows.filter { it.id !in first }
        /**
         * The filters run in a fixed order. Blank ids go first, then rows without a mode, then
         * duplicate ids, where distinctBy keeps the first surviving row. Skip and kept are checked
         * last, so a repeated id never gets a second chance with another mode. Because take comes
         * after the filters, limit counts only jobs that survive. The sequence is lazy, so skip
         * and kept stop being called once limit jobs exist. Example: rows a, b, c with first = {c}
         * are ordered c, a, b.
         */
        return ordered.asSequence()
            .filter { it.id.isNotBlank() }
            .mapNotNull { r -> mode(r)?.let { Job(r.id, it) } }
            .distinctBy { it.id }
            .filter { !skip(it.id) && !kept(it.id, it.mode) }
            .take(limit)
            .toList()
    }

    /** Production wiring around [plan]: presence from [OfflineStore], confidentiality from [Vault]. */
    fun planFor(
        context: Context,
        rows: List<ServerApi.Recording>,
        first: Collection<String> = emptyList(),
    ): List<Job> {
        // Both lambdas capture the application context rather than the caller's context, since
        // they may run after the caller is gone.
        val ctx = context.applicationContext
        return plan(
            rows,
            kept = { id, mode -> OfflineStore.has(ctx, id, mode) },
            skip = { id -> Vault.isConfidential(ctx, id) },
            first = first,
        )
    }

    /**
     * Unique work name: enqueueUniqueWork with REPLACE keeps at most one pending pass under it.
     */
    const val WORK = "conclave-prefetch"
    /**
     * PrefetchWorker reads these keys and pairs ids[i] with modes[i], so both arrays are built
     * from the same jobs list in the same order.
     */
    const val KEY_IDS = "ids"
    const val KEY_MODES = "modes"

    /**
     * Enqueue a prefetch pass over [rows], replacing any pending one. Nothing to fetch →
     * no work. Planning and WorkManager failures are swallowed, so the prefetch never
     * takes a caller down.
     */
    fun enqueue(
        context: Context,
        rows: List<ServerApi.Recording>,
        first: Collection<String> = emptyList(),
    ) {
        // Any exception while planning gives an empty plan, which returns before anything is
        // enqueued.
        val jobs = runCatching { planFor(context, rows, first) }.getOrDefault(emptyList())
        if (jobs.isEmpty()) return
        // The network constraint means the worker only starts when a connection is available.
        val request = OneTimeWorkRequestBuilder<PrefetchWorker>()
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setInputData(
                workDataOf(
                    KEY_IDS to jobs.map { it.id }.toTypedArray(),
                    KEY_MODES to jobs.map { it.mode }.toTypedArray(),
                ),
            )
            .build()
        // If WorkManager fails here, the pass is simply lost, with no error to the caller.
        runCatching {
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
