/*
 * Holds a message body together with its conversation and track list, each parsed once at
 * construction. A failing conversation parse gives null instead of throwing.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.analyse.Analysis

/**
 * Un corps de message, parsé UNE fois : la conversation (null si le parse échoue) et les
 * pistes qu'il décrit.
 */
class ParsedBody private constructor(
    val body: String,
    val conversation: Analysis.Conversation?,
    val tracks: List<TrackWearers.Track>,
) {
    /**
     * Matches only a non-null string equal to the stored body.
     */
    fun isFor(other: String?): Boolean = other != null && other == body

    companion object {
        fun of(body: String): ParsedBody = ParsedBody(
            body,
            runCatching { Analysis.parse(body) }.getOrNull(),
            TrackWearers.parse(body),
        )
    }
}
