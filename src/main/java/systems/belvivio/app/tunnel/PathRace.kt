package systems.belvivio.app.tunnel

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Races one request over several paths, starting them one after another, and answers with
 * the first that succeeds. The others are canceled, and any value they still produce is closed.
 */
object PathRace {

    /** Gap before the next path joins the race, measured from the last start. */
    const val STAGGER_MS = 1000L

    /** Gap used instead when the newest attempt has already sent its request. */
    const val QUIET_MS = 6000L

    /** How long each poll for an answer waits. */
    private const val TICK_MS = 50L

    interface Attempt<R> {
        /** Whether this attempt has already sent its request. */
        val sent: Boolean

        @Throws(IOException::class)
        fun run(): R

        /** Severs the attempt. Called by the race on whatever has not answered. */
        fun cancel()
    }

    /**
     * The winning path, its value, and the paths that failed before it.
     */
    class Won<P, R>(val path: P, val value: R, val failed: List<Pair<P, IOException>>)

    /**
     * A lost race: every path failed, or the caller canceled.
     *
     * The last path's failure rides along as the cause.
     */
    class Lost(val failures: List<Pair<Any?, IOException>>, val canceled: Boolean) : IOException(
        if (canceled) "Canceled" else L.t(R.string.path_race_aucun_chemin_vers_conclave),
        failures.lastOrNull()?.second,
    )

    /**
     * @param attempt  Builds the attempt for a path. An [IOException] here counts as that path failing.
     * @param canceled Polled on every turn of the loop; once true the race is abandoned.
     * @param close    Closes a value that will not be handed back.
     * @throws Lost once every path has failed, or when the race is canceled or interrupted.
     */
    @Throws(Lost::class)
    fun <P, R> run(
        paths: List<P>,
        attempt: (P) -> Attempt<R>,
        canceled: () -> Boolean = { false },
        close: (R) -> Unit = {},
        staggerMs: Long = STAGGER_MS,
        quietMs: Long = QUIET_MS,
    ): Won<P, R> {
        val done = LinkedBlockingQueue<Result<P, R>>()
        val lock = Any()
        var settled = false

        // Attempts in flight, and paths that failed. Only ever touched on the calling thread.
        val started = ArrayList<Pair<P, Attempt<R>>>()
        val failures = ArrayList<Pair<P, IOException>>()
        // Index of the next path to start.
        var next = 0
        // The newest attempt; whether it has sent decides the wait before the next start.
        var latest: Attempt<R>? = null
        var lastStart = 0L

        // Stop the race: cancel whatever is in flight.
        fun settle() {
            synchronized(lock) { settled = true }
            started.forEach { runCatching { it.second.cancel() } }
            // Workers that answered before the settle may have queued a value; close each one.
            while (true) {
                val orphan = done.poll() ?: break
                orphan.value?.let { v -> runCatching { close(v) } }
            }
        }

        fun launch() {
            val path = paths[next++]
            // A path whose attempt cannot be built counts as failed.
            val attempt = try {
                attempt(path)
            } catch (e: IOException) {
                failures.add(path to e)
                return
            }
            started.add(path to attempt)

            latest = attempt
            lastStart = System.nanoTime()

            pool.execute {
                val outcome: Result<P, R> = try {
                    Result(path, attempt.run(), null)
                } catch (e: IOException) {
                    Result(path, null, e)
                } catch (e: RuntimeException) {
                    // Any other failure of the attempt is this path's failure, not the race's.
                    Result(path, null, IOException(e))
                }
                val won = synchronized(lock) {
                    // Never enqueue after the settle: the loop no longer polls, so a late value
                    // is closed here instead.
                    if (settled) false else { done.put(outcome); true }
                }
                if (!won) outcome.value?.let { v -> runCatching { close(v) } }
            }
        }

        while (true) {
            if (canceled()) { settle(); throw lost(failures, true) }

            // Nothing in flight: start the next path at once, or lose if none is left.
            // This is also what makes zero paths terminate.
            if (started.isEmpty()) {
                if (next >= paths.size) { settle(); throw lost(failures, false) }
                launch()
                continue
            }

            val outcome = try { done.poll(TICK_MS, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) {
                // Interrupted: reported as canceled.
                settle(); Thread.currentThread().interrupt(); throw lost(failures, true)
            }
            if (outcome != null) {
                // It is no longer in flight.
                started.removeAll { it.first == outcome.path }
                if (outcome.error == null) {
                    // A winner: cancel the rest and hand back its value.
                    @Suppress("UNCHECKED_CAST")
                    val value = outcome.value as R
                    settle()
                    return Won(outcome.path, value, failures)
                }
                failures.add(outcome.path to outcome.error)
                continue
            }

            // No answer yet: start the next path once the wait is over, a longer one if the
            // newest attempt has already sent.
            if (next >= paths.size) continue
            val waited = (System.nanoTime() - lastStart) / 1_000_000
            val gap = if (latest?.sent == true) quietMs else staggerMs
            if (waited >= gap) launch()
        }
    }

    /** The loss to throw, with the failures so far. */
    private fun <P> lost(failures: List<Pair<P, IOException>>, canceled: Boolean): Lost =
        Lost(failures.map { it.first to it.second }, canceled)

    private class Result<P, R>(val path: P, val value: R?, val error: IOException?)

    /**
     * Unbounded pool of daemon threads; idle ones are retired after 30 seconds.
     */
    private val pool: ExecutorService by lazy {
        ThreadPoolExecutor(
            0, Int.MAX_VALUE, 30L, TimeUnit.SECONDS, SynchronousQueue(),
        ) { r -> Thread(r, "conclave-path").apply { isDaemon = true } }
    }
}
