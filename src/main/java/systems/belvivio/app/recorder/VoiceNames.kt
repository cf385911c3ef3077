/*
 * Turns a diarized speaker's shown name and the server's voice-name facts, keyed by diarizer
 * label, into a status pill with a tone, an optional detail and an optional invitation. shown
 * picks the pill, invite builds the named invitation it may carry, and genericInvite reads the
 * result to decide whether the card uses GENERIC_INVITE instead. The texts are getters that call
 * L.t on every read, so they are never stored.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/** Status pill of a diarized speaker, read from the server's voice-name facts. */
object VoiceNames {
    /**
     * genericInvite spots the recognised pill by comparing its text with the value this getter
     * returns.
     */
    val RECOGNISED: String get() = L.t(R.string.voice_names_reconnue)
    val NAMED: String get() = L.t(R.string.voice_names_nommee_ici)
    val CHECK: String get() = L.t(R.string.transcript_activity_verifier)

    /** Shown while the server's facts do not match the name shown yet. */
    const val PENDING = "En cours"
    val INVITE_DETAIL: String get() = L.t(R.string.voice_names_son_accord_avant_tout_calcul)
    /** Invitation used when the card has no name of its own to quote. */
    val GENERIC_INVITE: String get() = L.t(R.string.voice_names_faire_reconnaitre_cette_voix)

    /** Placeholder labels of the diarizer (SPEAKER_00, "Voix 2", "Speaker 3"), not real names. */
    private fun unnamed(label: String): Boolean =
        label.matches(Regex("""^SPEAKER_\d+$""")) || label.matches(Regex("""^(Voix|Speaker) \d+$"""))

    /** The pill of a diarized speaker. [label] is the diarizer label, [current] the name shown,
     *  [states] the server's voice-name facts keyed by label. Returns null when no real name is
     *  shown, and a [PENDING] pill while the facts for [label] do not carry that name. */
    fun shown(label: String, current: String?, states: Map<String, ServerApi.VoiceName>): Shown? =
        current?.trim()?.takeIf { it.isNotEmpty() && !unnamed(it) }?.let { name ->
            val fact = states[label]
            // Both sides are trimmed. For a shown name of " Anna ", a fact name of "Anna "
            // matches, while "Ana", a null name or no fact at all gives PENDING. After this test,
            // fact cannot be null in the branches below.
            if (fact?.name?.trim() != name) {
                Shown(PENDING, Tone.MUTED, detail = null, invite = null)
            } else when (fact.state) {
                "recognised" -> Shown(RECOGNISED, Tone.ACCENT, detail = null, invite = null)
                "conflict" -> Shown(
                    CHECK, Tone.WARN,
                    detail = fact.profile?.let { L.t(R.string.voice_names_cette_voix_ressemble_profil, it) },
                    invite = null,
                )
                else -> Shown(NAMED, Tone.MUTED, detail = null, invite = if (fact.invite) invite(name) else null)
            }
        }

    /**
     * Trims the name itself, so it can be called with untrimmed text as well as from shown.
     */
    fun invite(name: String): String =
        L.t(R.string.voice_names_inviter_faire_reconnaitre_sa_voix, name.trim())

    /** Whether the card falls back to the generic invitation: nothing is shown, or the pill has
     *  neither its own invitation nor a recognised voice. */
    fun genericInvite(shown: Shown?): Boolean = shown == null || (shown.invite == null && shown.pill != RECOGNISED)

    /**
     * pill holds translated text rather than a key, which is why genericInvite compares strings.
     */
    data class Shown(val pill: String, val tone: Tone, val detail: String?, val invite: String?)
    /**
     * ACCENT is used only for recognised voices and WARN only for conflicts. Pending and named
     * pills are MUTED.
     */
    enum class Tone { ACCENT, MUTED, WARN }
}
