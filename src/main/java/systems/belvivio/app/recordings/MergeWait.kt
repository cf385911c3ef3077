/*
 * Turns the server's merge-job JSON into typed jobs and decides, from one job's status and the
 * time elapsed, what the wait should do next. accepted reads the acceptance reply, parseJobs and
 * parseJob read the job list, and next maps a job (or no job) to a Next step. The private helpers
 * at the end underlie all parsing: wrong JSON types and empty strings count as absent. Parsing
 * never throws; bad input yields null or an empty list.
 */
package systems.belvivio.app.recordings

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Suivi de la fusion : jobs du serveur et étape suivante de l'attente. Un merge absent ou
 * inconnu n'est jamais déclaré terminé : il "n'aboutit pas", point.
 */
object MergeWait {
    const val JOBS_PATH = "/api/audio/merge/jobs"

    /** Délai au-delà duquel un job absent échoue et un job en attente demande l'approbation. */
    const val APPROVAL_MS = 20_000L

    /** Délai au-delà duquel un merge "encore en attente" n'attend plus l'app. */
    const val MAX_MS = 20 * 60_000L

    const val POLL_MS = 2_000L

    enum class State {
        WAITING,
        RUNNING,
        DONE,
        FAILED,
    }

    data class Job(
        val id: String,
        val state: State,
        val ids: List<String> = emptyList(),
        val recording: String? = null,
        val error: String? = null,
        val trashed: List<String> = emptyList(),
        val pauses: Int = 0,
    )

    /** Réponse d'acceptation : le job et, le cas échéant, la demande de clé. */
    data class Accepted(val job: String, val keyRequest: JsonObject?, val keyRecording: String?)

    /** Lit la réponse d'acceptation. Le job est indispensable : sans lui, rien à suivre. */
    fun accepted(o: JsonObject): Accepted? {
        /**
         * A missing or non-object "merge", or an absent or empty id, gives null. The key request
         * is optional, and its recording is read only when the request exists.
         */
        val job = o.get("merge")?.obj()?.str("id") ?: return null
        val key = o.get("key_request")?.obj()
        return Accepted(job, key, key?.str("recording"))
    }

    /** Les jobs du compte, tels que le serveur les liste. Tableau absent : rien. */
    fun parseJobs(body: String?): List<Job> =
        runCatching {
            // A body that is not JSON, a root that is not an object, or a missing or non-array
            // "jobs" all throw inside runCatching and end as an empty list.
            val arr = JsonParser.parseString(body).asJsonObject.getAsJsonArray("jobs")
            // Entries that are not objects, or that parseJob rejects, are dropped one by one
            // without discarding the rest.
            arr.mapNotNull { el -> el.obj()?.let(::parseJob) }
        }.getOrDefault(emptyList())

    fun parseJob(o: JsonObject): Job? {
        val id = o.str("id") ?: return null
        // Three server states collapse into FAILED. A missing or unlisted state drops the whole
        // job, so next treats it like no job at all: "declined" gives FAILED, any other word gives
        // null.
        val state =
            when (o.str("state") ?: return null) {
                "waiting" -> State.WAITING
                "running" -> State.RUNNING
                "done" -> State.DONE
                "failed", "declined", "expired" -> State.FAILED
                else -> return null // état inconnu : on ne le déclare pas
            }
        // pauses is the length of the "gaps" array, or 0 when "gaps" is missing or not an array.
        return Job(
            id = id,
            state = state,
            ids = o.strings("ids"),
            recording = o.str("recording"),
            error = o.str("error"),
            trashed = o.strings("trashed"),
            pauses = o.get("gaps")?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0,
        )
    }

    /**
     * Étape suivante, à partir de ce que le serveur dit du job. Le temps sert de filet : un merge
     * inconnu ne doit pas faire tourner l'attente à l'infini.
     */
    fun next(
        job: Job?,
        elapsedMs: Long,
        waitingHere: Boolean,
    ): Next =
        when {
            // The first matching rule wins. A DONE job without a recording falls through to Poll,
            // or to StillRunning after MAX_MS. With APPROVAL_MS 20 000 and MAX_MS 1 200 000: no
            // job at 25 000 ms gives Failed(null); WAITING at 10 000 ms with waitingHere false
            // gives Poll; RUNNING at 1 300 000 ms gives StillRunning.
            job?.state == State.DONE && job.recording != null -> Next.Done(job)
            job?.state == State.FAILED -> Next.Failed(job.error)
            job == null && elapsedMs > APPROVAL_MS -> Next.Failed(null)
            // waitingHere asks for approval at once, without waiting out APPROVAL_MS.
            job?.state == State.WAITING && (waitingHere || elapsedMs > APPROVAL_MS) -> Next.NeedsApproval
            elapsedMs > MAX_MS -> Next.StillRunning // trop long : on cesse de bloquer, le job continue
            else -> Next.Poll
        }

    sealed class Next {
        object Poll : Next()

        object NeedsApproval : Next()

        data class Done(val job: Job) : Next()

        data class Failed(val error: String?) : Next()

        /** Toujours en cours au bout du délai : on le dit, sans échouer. */
        object StillRunning : Next()
    }

    // ─── extraction JSON ─────────────────────────────────────────────────────

    private fun JsonElement.obj(): JsonObject? = if (isJsonObject) asJsonObject else null

    /**
     * A non-primitive value, a JSON null or an empty string gives null. Numbers and booleans come
     * back as their text.
     */
    private fun JsonObject.str(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }

    private fun JsonObject.strings(k: String): List<String> {
        val arr = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        // Non-primitive entries are skipped. Unlike str, empty strings are kept.
        return arr.mapNotNull { it.takeIf { el -> el.isJsonPrimitive }?.asString }
    }
}
