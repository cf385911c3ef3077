/*
 * Selects which per-voice name hints to show, kept apart from guesses. open applies the same
 * rename, merge and generic-label filters as SpeakerGuesses.open, and also skips every voice in
 * guessed. Dismissals are looked up under the "hint:"-prefixed key from dismissKey, so hint
 * refusals and guess refusals for the same voice can share one dismissed map. voiceOf recovers the
 * voice from such a key.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/**
 * Indices de nom : distincts de [SpeakerGuesses].
 */
object SpeakerHints {
    private const val PREFIX = "hint:"

    /** Clé préfixée : namespace disjoint des refus de deviner (clé brute). */
    fun dismissKey(voice: String): String = PREFIX + voice

    /** Inverse de [dismissKey] : null si la clé n'a pas le préfixe. */
    fun voiceOf(key: String): String? =
        if (key.startsWith(PREFIX)) key.removePrefix(PREFIX) else null

    /** Pastille d'attente. */
    fun label(voiceName: String, hint: String?): String {
        // Trailing question marks and spaces are stripped before " ?" is added, so a hint "Alice
        // ?" does not end with a doubled mark. A blank or null hint returns voiceName unchanged.
        val name = hint?.trim()?.trimEnd('?', ' ')?.takeIf { it.isNotEmpty() } ?: return voiceName
        return "$voiceName · $name ?"
    }

    /**
     * Indices ouverts, par voix.
     */
    fun open(
        t: ServerApi.Transcript,
        renamed: Map<String, String> = emptyMap(),
        merges: Map<String, String> = emptyMap(),
        dismissed: Map<String, String> = emptyMap(),
        guessed: Set<String> = emptySet(),
    ): Map<String, String> {
        if (t.speakerHints.isEmpty()) return emptyMap()
        // LinkedHashMap keeps voices in order of first appearance in the segments.
        val open = LinkedHashMap<String, String>()
        for (voice in t.segments.mapNotNull(Voices::key).distinct()) {
            val hint = t.speakerHints[voice] ?: continue
            if (voice in merges || voice in renamed) continue
            // Une voix déjà suggérée n'affiche pas d'indice.
            if (voice in guessed) continue
            // Unlike guesses, any stored dismissal hides the hint, whatever value it holds.
            if (dismissed.containsKey(dismissKey(voice))) continue
            if (!Regex("""^SPEAKER_\d+$""").matches(Voices.speaker(voice, t.segments))) continue
            open[voice] = hint
        }
        return open
    }
}
