/*
 * Keeps a local list of merge jobs to follow after the waiting screen is gone, and later settles
 * them against the server. note stores each job id as a preferences key whose value is the time it
 * was noted. watched keeps only Long entries younger than KEEP_MS. check prunes everything else,
 * fetches the account's jobs once, notifies for each watched job that has finished, and then
 * forgets it. check can only act on a job that was noted first.
 */
package systems.belvivio.app.recordings

import android.content.Context
import android.content.SharedPreferences
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recorder.AudioImports
import systems.belvivio.app.ui.Notice

/**
 * Suivi des fusions dont l'app a quitté l'écran : les jobs notés sont interrogés plus tard
 * auprès du serveur, et leur fin est notifiée.
 */
object MergeWatch {
    private const val PREFS = "merge_watch"

    /** Un job en suivi plus vieux que ça n'est plus suivi. */
    private const val KEEP_MS = 7L * 24 * 60 * 60_000

    /**
     * Every method reads and writes this one private preferences file, keyed by job id.
     */
    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Note un job en suivi, avec l'instant présent. */
    fun note(
        context: Context,
        job: String,
    ) {
        // Noting the same job again overwrites its time, which restarts its seven-day window.
        prefs(context).edit().putLong(job, System.currentTimeMillis()).apply()
    }

    /** Retire un job du suivi. */
    fun forget(
        context: Context,
        job: String,
    ) {
        prefs(context).edit().remove(job).apply()
    }

    /** Les jobs encore en suivi, les trop vieux écartés. */
    fun watched(context: Context): Set<String> {
        val now = System.currentTimeMillis()
        return prefs(context)
            .all
            .filter { (_, at) -> (at as? Long)?.let { now - it < KEEP_MS } ?: false }
            .keys
    }

    /**
     * Interroge le serveur pour chaque job en suivi et agit : nettoie les originaux d'un merge
     * réussi, prévient d'un échec, se tait pour un job encore en route. Renvoie un résumé, ou
     * null si aucun job n'a fini.
     */
    fun check(context: Context): String? {
        val prefs = prefs(context)
        val watched = watched(context)
        // Retire les entrées trop vieilles ou qui ne sont pas un instant.
        prefs
            .all
            .keys
            .filter { it !in watched }
            .forEach { prefs.edit().remove(it).apply() }
        // Pruning has already run at this point, even when no network call follows.
        if (watched.isEmpty()) return null
        val settings = AppSettings(context)
        if (!settings.isConfigured) return null
        // A single GET covers every job. If the body cannot be parsed, the list is empty and
        // nothing is acted on. Jobs absent from the list stay watched until they age out.
        val jobs = MergeWait.parseJobs(ServerApi(settings.baseUrl, settings.deviceToken).call("GET", MergeWait.JOBS_PATH).body)
        val mine = jobs.filter { it.id in watched }
        var acted = 0
        // WAITING and RUNNING jobs leave through return@forEach, so they are neither forgotten nor
        // counted.
        mine.forEach { job ->
            when (job.state) {
                MergeWait.State.DONE -> {
                    // Oublie les imports des originaux mis à la corbeille.
                    if (job.trashed.isNotEmpty()) AudioImports.forget(context, gone = job.trashed.toSet())
                    // The count in the message is the number of merged source ids.
                    Notice.done(context, L.t(R.string.main_activity_fusionne_enregistrements, job.ids.size))
                }
                MergeWait.State.FAILED -> {
                    // Every server-side failure is reported as CONCLAVE_REFUSED, together with the
                    // server's own error text.
                    val failure = MergeFailure.Failure(MergeFailure.Kind.CONCLAVE_REFUSED, job.error)
                    val explained = MergeFailure.explain(failure)
                    Notice.failed(context, explained.title + " : " + explained.lead)
                }
                else -> return@forEach // encore en route : rien n'est terminé, on continue d'attendre
            }
            // Only finished jobs reach this line, so each one is notified once and then leaves the
            // watch.
            forget(context, job.id)
            acted++
        }
        // With two DONE jobs and one RUNNING job, the result is "merges ended 2", and the running
        // job stays watched.
        return if (acted > 0) "merges ended $acted" else null
    }
}
