/*
 * Prepares a transcript for display by swapping each segment's text for its edit when one exists,
 * clearing the server's speaker data and computing a voice key per segment alongside. The key list
 * and the copied segments are both built from t.segments in the same order, so keys[i] belongs to
 * text.segments[i].
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/**
 * HOW EACH TRANSCRIPT IS LOOKED AT — a display copy of the transcript with
 * each segment's edited words in place, plus the voice key of every segment.
 *
 * The displayed `mode` claims `analysed` exactly when [TranscriptAnalysis.allowed] says so;
 * any other mode passes through untouched. The server's speaker decoration is cleared.
 */
object VoiceLook {
    private const val FULL = "analysed"

    /**
     * A transcript prepared for display together with its voice keys and speaker names.
     *
     * @property text copy of the transcript with its segments' `text` replaced in place by their edits, if any.
     * @property keys per-segment voice key parallel to `text.segments`.
     * @property names speaker names (id → label).
     */
    data class Look(
        val text: ServerApi.Transcript,
        val keys: List<String?>,
        val names: Map<String, String>,
    )

    /**
     * Build the display look of [t].
     *
     * @param t the transcript as the indexer gave it.
     * @param edits edits keyed by segment index; each replaces its segment's `text` in place.
     * @param merges manual voice merges, followed on the keys only.
     * @param names speaker names (id → label); carried over unchanged.
     * @return the display copy of the transcript with its per-segment keys and the names.
     */
    fun of(
        t: ServerApi.Transcript,
        edits: Map<Int, ServerApi.Edit>,
        merges: Map<String, String>,
        names: Map<String, String>,
    ): Look {
        /**
         * Keys come from Voices.shownKey with the edits and merges and are computed from the
         * original segments, before their speaker fields are cleared below.
         */
        val keys = t.segments.map { Voices.shownKey(it, edits, merges) }
        /**
         * The mode is reported as FULL whenever TranscriptAnalysis.allowed accepts the incoming
         * mode, otherwise it is kept unchanged.
         */
        val mode = if (TranscriptAnalysis.allowed(t.mode)) FULL else t.mode
        // Whole text only stands when there are no segments to show instead.
        val text = if (t.segments.isEmpty()) t.text else ""
        /**
         * Every segment's speaker is cleared, so any speaker labelling shown must come from the
         * returned keys and names.
         */
        return Look(
            text = t.copy(
                mode = mode,
                text = text,
                segments = t.segments.map { segment ->
                    val edit = edits[segment.index]
                    // An edit whose text is null falls back to the original segment text, and
                    // segments without an entry in edits keep theirs; speaker is cleared on
                    // every segment.
                    segment.copy(speaker = null, text = edit?.text ?: segment.text)
                },
            ),
            keys = keys,
            names = names,
        )
    }
}
