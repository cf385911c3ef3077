/*
 * Sorts a delivery result into an Outcome. A null error is always SENT, whatever the code. Also
 * computes the retry delay: tries 3 shifts 10s by 2 to 40s; tries 7 caps the shift at 5, giving
 * 320s, which the 5min cap cuts to 300s; tries 0 or below gives 10s.
 */
package systems.belvivio.app.recorder

/**
 * The pure part of the edition queue: how a failed delivery is classified, and the retry
 * schedule.
 */
object EditQueue {

  enum class Outcome { SENT, LATER, AGAIN, REFUSED }

  /** How a failed edit delivery is treated. */
  fun classify(error: String?, code: Int, again: Set<String> = emptySet(), later: Set<String> = emptySet()): Outcome = when {
    error == null -> Outcome.SENT
    // A transport failure (no HTTP code): the error itself decides, REFUSED when it is in neither set.
    code == -1 -> if (error in again) Outcome.AGAIN else if (error in later) Outcome.LATER else Outcome.REFUSED
    // A zero code is retried later, ahead of every HTTP rule below.
    code == 0 -> Outcome.LATER
    // The document moved on under us: try again rather than refuse.
    code == 409 -> Outcome.AGAIN
    // Server errors and these throttling or timeout codes are retried later; any code not matched
    // here, such as 404, ends as REFUSED.
    code >= 500 || code == 429 || code == 408 || code == 425 -> Outcome.LATER
    // A stale or invalid session is retried later.
    code == 401 -> Outcome.LATER
    else -> Outcome.REFUSED
  }

  /** An exponential backoff (10s, 20s, 40s, … capped at 5min), bounded for the arithmetic. */
  fun delayMs(tries: Int): Long = minOf(300_000L, 10_000L shl minOf(5, maxOf(0, tries - 1)))

  /** Rebase attempts before giving up on a rebase. */
  const val REBASE_TRIES = 3
}
