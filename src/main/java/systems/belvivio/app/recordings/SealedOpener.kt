/*
 * Reads titles of sealed recordings on a bounded set of launched workers, then reads speakers as a
 * follow-up. offer fills the title queue under the object's lock and launches workers for the free
 * slots. Each worker loops on next(), which hands out every waiting title job before any speaker
 * job. A worker stops, and lowers running, when both queues are empty. busy and phases track an id
 * until its title read ends, and results reach the Listener outside the lock.
 */
package systems.belvivio.app.recordings

import systems.belvivio.app.ui.KeyWords
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads the titles of sealed recordings on at most [parallel] workers started through [launch].
 * Title reads are queued first; a recording whose speakers were not read along with its title
 * gets a speaker read afterwards, once no title reads are waiting.
 */
class SealedOpener(
    private val parallel: Int = 4,
    private val title: (id: String, signature: String, onPhase: (Phase) -> Unit) -> SealedTitles.Attempt,
    private val speakers: (id: String, signature: String, known: SealedTitles.Known) -> SealedTitles.Known,
    private val listener: Listener,
    private val launch: (Runnable) -> Unit = {
        Thread(it, "sealed-titles").apply { isDaemon = true }.start()
    },
) {
    /** Where a title read stands: still receiving its data, or decrypting it. */
    enum class Phase { RECEIVING, DECRYPTING }

    // Callbacks run on worker threads. title fires for every title job, including failed ones, and
    // idle fires once, from the last worker to stop.
    interface Listener {
        fun title(id: String, signature: String, attempt: SealedTitles.Attempt)
        fun speakers(id: String, known: SealedTitles.Known) {}
        fun idle() {}
    }

    /** Number of workers currently launched; each handles one job at a time. */
    private var running = 0
    // Pending (id, signature) title reads, taken from the head.
    private val titles = ArrayDeque<Pair<String, String>>()
    // Speaker reads that carry the Known from their title read; next() serves them only once
    // titles is empty.
    private val later = ArrayDeque<Triple<String, String, SealedTitles.Known>>()
    // Ids from offer until their title read finishes, whether queued or running.
    private val busy = HashSet<String>()
    // Concurrent because onPhase writes it from workers without the lock, and phase() reads it
    // without the lock.
    private val phases = ConcurrentHashMap<String, Phase>()

    /** Current phase of [id]'s title read, or null when it is not being read. */
    fun phase(id: String?): Phase? = if (id != null) phases[id] else null

    /** Something is still being read or waiting its turn. */
    val active: Boolean
        get() = synchronized(this) { running > 0 || titles.isNotEmpty() }

    /** Ids whose title read is waiting or in progress. */
    fun opening(): Set<String> = synchronized(this) { busy.toSet() }

    /**
     * Queues title reads for the given (id, signature) pairs, skipping ids already being read and
     * duplicates. With [ahead] they move to the front of the queue in the given order; otherwise
     * those not yet queued are appended. Starts workers up to [parallel].
     */
    fun offer(todo: List<Pair<String, String>>, ahead: Boolean = true) {
        val launches = synchronized(this) {
            val queued = titles.mapTo(HashSet()) { it.first }
            // Ids a worker is reading now. Ids that are only queued are not excluded, so ahead can
            // move them forward.
            val inFlight = busy - queued
            val seen = HashSet<String>()
            val fresh = todo.filter { it.first !in inFlight }.filter { seen.add(it.first) }
            if (ahead) {
                // Drops existing entries for these ids so they come back at the front with the new
                // signature.
                titles.removeAll { waiting -> fresh.any { it.first == waiting.first } }
                // Added in reverse so the first of them ends up at the head of the queue.
                for ((id, sig) in fresh.asReversed()) titles.addFirst(id to sig)
            } else {
                // Already queued ids keep their place.
                for ((id, sig) in fresh) if (id !in queued) titles.addLast(id to sig)
            }
            // Requeued ids are reset to RECEIVING.
            for ((id) in fresh) {
                busy.add(id)
                phases[id] = Phase.RECEIVING
            }
            // Example: parallel 4, running 3, and 5 jobs waiting gives min(4, 8) - 3 = 1 new
            // worker.
            val free = minOf(parallel, running + titles.size + later.size) - running
            val claimed = free.coerceAtLeast(0)
            running += claimed
            claimed
        }
        // Workers are started outside the lock; running already counts them, so a concurrent offer
        // cannot exceed parallel.
        repeat(launches) { launch(Runnable { work() }) }
    }

    private sealed class Job {
        data class Title(val id: String, val signature: String) : Job()
        data class Speakers(val id: String, val signature: String, val known: SealedTitles.Known) : Job()
    }

    // The Boolean is true only when no job is returned and this worker was the last one running.
    private fun next(): Pair<Job?, Boolean> = synchronized(this) {
        val t = titles.removeFirstOrNull()
        if (t != null) return Job.Title(t.first, t.second) to false
        val s = later.removeFirstOrNull()
        if (s != null) return Job.Speakers(s.first, s.second, s.third) to false
        // No work left: this worker stops, and reports whether it was the last one.
        running--
        return null to (running == 0)
    }

    private fun work() {
        while (true) {
            val (job, allIdle) = next()
            when (job) {
                is Job.Title -> {
                    val attempt = try {
                        title(job.id, job.signature) { phases[job.id] = it }
                    } catch (_: Throwable) {
                        // Any failure still reaches the listener as an attempt with no Known and
                        // TRY_LATER, and the id leaves busy.
                        SealedTitles.Attempt(null, KeyWords.TRY_LATER)
                    }
                    // Cleared before the listener runs, so the listener can offer the same id
                    // again.
                    synchronized(this) {
                        busy.remove(job.id)
                        phases.remove(job.id)
                        // Speaker reads wait behind every queued title read.
                        attempt.known?.takeUnless { it.speakersRead }
                            ?.let { later.addLast(Triple(job.id, job.signature, it)) }
                    }
                    listener.title(job.id, job.signature, attempt)
                }
                is Job.Speakers -> {
                    val known = try {
                        speakers(job.id, job.signature, job.known)
                    } catch (_: Throwable) {
                        null
                    }
                    // A failed speaker read reports nothing.
                    if (known != null) listener.speakers(job.id, known)
                }
                null -> {
                    // A later offer can start new workers after idle.
                    if (allIdle) listener.idle()
                    return
                }
            }
        }
    }
}
