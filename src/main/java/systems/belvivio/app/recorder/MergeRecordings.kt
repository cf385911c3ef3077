/*
 * Asks the Conclave to merge an ordered list of recordings by sending only their server ids, then
 * turns its answer into a Result. run posts the merge: any answer other than a clean 202 is read
 * either as an already merged recording or as a failure, while a 202 hands the accepted job to
 * waitOnConclave. That loop may first release keys through KeyReleaseSync, notes the job in
 * MergeWatch, then polls the job list every 2 s until MergeWait.next decides to stop. undo
 * reverses a merge and hands the restored ids to ListReturns.
 */
package systems.belvivio.app.recorder

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.KeyReleaseSync
import systems.belvivio.app.recordings.ListReturns
import systems.belvivio.app.recordings.MergeFailure
import systems.belvivio.app.recordings.MergePlan
import systems.belvivio.app.recordings.MergeWait
import systems.belvivio.app.recordings.MergeWatch
import systems.belvivio.app.ui.ErrorText

/**
 * Fusion d'enregistrements ordonnés via le Conclave (le téléphone envoie
 * seulement la liste d'ids).
 */
class MergeRecordings(context: Context) {

    /**
     * run and waitOnConclave each build their own ServerApi from this context, so one merge reads
     * the settings twice.
     */
    private val ctx = context.applicationContext

    // Lu à l'appel : la fusion suit un changement d'URL du Conclave.
    private fun api(): ServerApi {
        val s = AppSettings(ctx)
        return ServerApi(s.baseUrl, s.deviceToken)
    }

    /**
     * In the polling path confidential always stays false, because only parse sets it.
     */
    sealed class Result {
        data class Uploaded(
            val recordingId: String,
            /** Enregistrements à jeter, `null` si le Conclave ne l'a pas dit. */
            val trashed: List<String>? = null,
            /** Nombre de trous (`gaps`). */
            val pauses: Int = 0,
            /** Lot confidentiel, selon le Conclave. */
            val confidential: Boolean = false,
            ) : Result()
        data class Failed(val failure: MergeFailure.Failure) : Result()
        /** Le job attend une approbation. */
        data class NeedsApproval(val job: String) : Result()
        /** Le job tourne toujours côté Conclave. */
        data class StillRunning(val job: String) : Result()
    }

    // La fusion répond tout de suite (202) et tourne côté Conclave ;
    // sinon la réponse porte directement l'enregistrement fusionné, ou un refus.
    fun run(plan: MergePlan.Verdict.Ok, onStep: (Step) -> Unit = {}): Result {
        val api = api()
        // A recording without a server id becomes an empty string, so the id list keeps the plan's
        // order and length.
        val ids = plan.ordered.map { it.serverId ?: "" }
        val raw = api.mergeOnConclave(ids)
        // A transport error or any code other than 202 comes here; a 200 carrying the merged
        // recording is still a success, e.g. {"recording":{"id":"r9"},"gaps":[{},{}]} gives
        // Uploaded("r9", null, 2, false).
        if (raw.code != 202 || raw.error != null) {
            // The body is read only without a transport error; if parse throws, for example on a
            // refusal body with no recording object, o is null and the refusal path runs.
            val o = raw.body?.takeIf { raw.error == null }?.let {
                runCatching { parse(JsonParser.parseString(it).asJsonObject) }.getOrNull()
            }
            if (o != null) return o
            AppLog.append("fusion au Conclave refusée : " + raw.code + " " + (raw.error ?: ""))
            return Result.Failed(MergeFailure.fromServer(raw.code, raw.error))
        }
        // A 202 body that does not parse as an accepted job is treated as a refusal.
        val accepted = raw.body?.let {
            runCatching { MergeWait.accepted(JsonParser.parseString(it).asJsonObject) }.getOrNull()
        } ?: return Result.Failed(MergeFailure.Failure(MergeFailure.Kind.CONCLAVE_REFUSED))
        return waitOnConclave(accepted, onStep)
    }

    /** Suit le job de fusion jusqu'à sa fin, en interrogeant le Conclave toutes les 2 s. */
    private fun waitOnConclave(a: MergeWait.Accepted, onStep: (Step) -> Unit): Result {
        val api = api()
        var offered = false
        // The key step runs only when the Conclave names both a key request and the recording.
        if (a.keyRequest != null && a.keyRecording != null) {
            // Le Conclave demande les clés au téléphone.
            onStep(Step.PHONE)
            KeyReleaseSync.noteIntent(ctx, a.keyRecording, "merge")
            // A KeyReleaseSync exception is caught and logged by class name, so the merge still
            // goes on to poll.
            val sync = runCatching { KeyReleaseSync.run(ctx) }
                .fold({ it }, { "error ${it.javaClass.simpleName}" })
            AppLog.append("fusion : clés demandées par le Conclave (" + sync + ")")
            // offered is true while this job still waits for key release; it is passed to
            // MergeWait.next on every poll.
            offered = KeyReleaseSync.waiting(ctx).any { it.id == a.job }
            if (!offered) onStep(Step.KEYS_SENT)
        }
        // Mémorisé jusqu'à la fin du job.
        MergeWatch.note(ctx, a.job)
        // Elapsed time is measured from here, so time spent releasing keys does not count.
        val start = System.currentTimeMillis()
        while (true) {
            // Each poll fetches the whole job list; if the job is absent, null is passed on to
            // MergeWait.next.
            val jobs = MergeWait.parseJobs(api.call("GET", "/api/audio/merge/jobs").body)
            val job = jobs.firstOrNull { it.id == a.job }
            // CONCLAVE can be reported on every poll while the job runs.
            if (job?.state == MergeWait.State.RUNNING) onStep(Step.CONCLAVE)
            when (val next = MergeWait.next(job, System.currentTimeMillis() - start, offered)) {
                is MergeWait.Next.Done -> {
                    MergeWatch.forget(ctx, a.job)
                    val r = next.job
                    // Done is expected to carry a recording id; a null here throws.
                    return Result.Uploaded(r.recording!!, r.trashed, r.pauses)
                }
                is MergeWait.Next.Failed -> {
                    MergeWatch.forget(ctx, a.job)
                    AppLog.append("fusion au Conclave pas faite : " + (next.error ?: ""))
                    return Result.Failed(
                        MergeFailure.Failure(MergeFailure.Kind.CONCLAVE_REFUSED, next.error),
                    )
                }
                // These two outcomes leave the job in MergeWatch, unlike Done and Failed.
                MergeWait.Next.NeedsApproval -> return Result.NeedsApproval(a.job)
                MergeWait.Next.StillRunning -> return Result.StillRunning(a.job)
                // Blocks the calling thread, so run must not be called on the main thread.
                MergeWait.Next.Poll -> Thread.sleep(2000)
            }
        }
    }

    /**
     * Défait une fusion. Renvoie l'erreur prête à montrer, `null` si tout
     * s'est bien passé.
     */
    fun undo(mergedId: String): String? = runCatching {
        val r = api().undoMerge(mergedId)
        // Restored ids are handed on only when the Conclave reported no error; any exception
        // becomes a displayable message.
        if (r.error == null) ListReturns.add(restored(r.body))
        r.error
    }.getOrElse { ErrorText.exception(it, L.t(R.string.merge_recordings_annuler_fusion)) }

    enum class Step { PHONE, KEYS_SENT, CONCLAVE }

    companion object {
        /** Ids rendus par l'annulation (`restored`), vide si illisible. */
        fun restored(body: String?): List<String> = runCatching {
            // Strings and objects with an id are kept, anything else is dropped; e.g. ["a",
            // {"id":"b"}, null] gives ["a", "b"].
            JsonParser.parseString(body).asJsonObject.get("restored").asJsonArray.mapNotNull {
                when {
                    it.isJsonPrimitive -> it.asString
                    it.isJsonObject -> it.asJsonObject.get("id")?.asString
                    else -> null
                }
            }
        }.getOrDefault(emptyList())

        fun parse(o: JsonObject): Result.Uploaded {
            // Throws when recording or its id is missing; run catches this through runCatching.
            val id = o.getAsJsonObject("recording").get("id").asString
            val trashed = o.get("trashed")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
            // Only the number of gaps is kept; a missing or non-array gaps field counts as 0.
            val pauses = o.get("gaps")?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0
            val confidential = o.get("confidential")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            return Result.Uploaded(id, trashed, pauses, confidential)
        }
    }
}
