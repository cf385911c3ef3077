/*
 * Holds plain data classes for transcript lines, sharing state, processing stages, speaker
 * guesses, session lookup results and sessions shared with the owner. The derived flags (any,
 * onWorker, reduced) are recomputed from their fields on every read and never stored. Segment's
 * optional fields have defaults, so a line can be built from start, speaker and text alone.
 */
package systems.belvivio.app

import systems.belvivio.app.recorder.Fillers

/**
 * Has no state or methods of its own; callers refer to the nested types as ServerApi.Segment,
 * ServerApi.Sharing and so on.
 */
class ServerApi {

  /**
   * One transcript line: a run of text starting at [start] seconds. [speaker] is the display name
   * (null when unknown) and [speakerId] the speaker's id, if any. [fillers] are the editorial
   * filler cuts for this line; empty when there are none.
   */
  data class Segment(
    val start: Double,
    val speaker: String?,
    val text: String,
    val index: Int = 0,
    val speakerId: String? = null,
    /** Run end (seconds); null when only `start` is known. */
    val end: Double? = null,
    /** Whether this line is marked as redacted. */
    val redacted: Boolean = false,
    /** Whether a paragraph break goes with this run. */
    val paraBreak: Boolean = false,
    /** Editorial filler cuts for this line; empty when there are none. */
    val fillers: List<systems.belvivio.app.recorder.Fillers.Cut> = emptyList(),
  )

  /** Per-session sharing state. `refresh` lists client ids due a refresh for this session. */
  data class Sharing(
    val conclave: Boolean = false,
    val members: List<String> = emptyList(),
    val refresh: List<String> = emptyList(),
  ) {
    /**
     * Ignores refresh: Sharing(refresh = listOf("x")) gives false, while Sharing(members =
     * listOf("a")) gives true.
     */
    val any get() = conclave || members.isNotEmpty()
  }

  /** One processing stage: its engine, model, wall time in seconds and cost in USD. */
  data class Stage(
    val stage: String,
    val engine: String?,
    val model: String?,
    val wallS: Double?,
    val usd: Double?,
  ) {
    /** True when the stage's engine is one of the worker-side engines. */
    val onWorker get() = engine == "workers-ai" || engine == "claude" || engine == "anthropic"
  }

  /**
   * Only name and confidence are required; source, index, start and quote default to null when
   * they are not given.
   */
  data class SpeakerGuess(
    val name: String,
    val confidence: Double,
    val source: String? = null,
    val index: Int? = null,
    val start: Double? = null,
    val quote: String? = null,
  )

  /** Parsed sessions answer: [known] ids with their titles, [deleted] ids, [unknown] ids and an
   *  optional [error]. */
  data class SessionsAnswer(
    val known: Map<Long, String> = emptyMap(),
    val deleted: Set<Long> = emptySet(),
    val unknown: Set<Long> = emptySet(),
    val error: String? = null,
    /** Titles by session id; null when none were delivered. */
    val titles: Map<Long, String>? = null,
  )

  /** A session shared with the owner. [via] is the sharing client's id, if known. [reduced] is
   *  true unless [version] is "complete". [edit] = the peer granted edit on it. */
  data class SharedWithMe(val via: String?, val version: String, val edit: Boolean) {
    /**
     * Compares the exact string, so "Complete" with a capital letter also counts as reduced.
     */
    val reduced get() = version != "complete"
  }

}
