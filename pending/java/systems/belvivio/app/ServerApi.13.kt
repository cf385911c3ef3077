package systems.belvivio.app

/**
 * Nested data types for template references, todos, transcripts,
 * transcript results and UPS status.
 */
class ServerApi {

    /**
     * The three strings are kept separately, and nothing here joins or checks them.
     */
    data class TemplateRef(
        val base: String,
        val path: String,
        val name: String
    )

    /** To-do with its text, optional owner, optional due date and optional confidence. */
    data class Todo(
        val text: String,
        val owner: String?,
        val due: String?,
        val confidence: String? = null
    )

    /**
     * Only the first six fields must be given; the rest default to empty collections or null, so
     * callers can omit them.
     */
    data class Transcript(
        val mode: String,
        val title: String?,
        val summary: String?,
        val model: String?,
        val segments: List<Segment>,
        val text: String,
        val projects: List<String> = emptyList(),
        val todos: List<Todo> = emptyList(),
        val stages: List<Stage> = emptyList(),
        val taggingStatus: String? = null,
        val createdAt: String? = null,
        val speakerGuesses: Map<String, SpeakerGuess> = emptyMap(),
        val voiceNames: Map<String, VoiceName> = emptyMap(),
        val language: String? = null,
        val speakerHints: Map<String, String> = emptyMap()
    )

    /**
     * transcript is nullable, so a result can hold just error, body and sealed.
     */
    data class TranscriptResult(
        val transcript: Transcript?,
        val error: String? = null,
        /** On an error: the raw response body. */
        val body: String? = null,
        /** true when the recording is already sealed. */
        val sealed: Boolean = false
    )

    /** UPS status. */
    data class Ups(
        val name: String?,
        val percent: Int?,
        val onBattery: Boolean,
        val remainingMin: Int?,
        val at: String?
    )
}
