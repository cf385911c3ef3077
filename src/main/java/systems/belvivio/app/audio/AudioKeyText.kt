/*
 * Turns a State of plain facts into the audio key card's text, one line per fact, joined with
 * newlines. The first line always reports how far key setup has gone. The encryption line and the
 * conclave key line are added only once the system is supported and a key exists, so the card
 * shows one line or three. fingerprint decodes a base64url public key and leaves the formatting to
 * AudioEnvelope, so the screen and the envelope code show identical fingerprints.
 */
package systems.belvivio.app.audio

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.audio.AudioEnvelope

/**
 * The words shown on the audio key screen, kept out of the screen itself.
 */
object AudioKeyText {
    /** The facts behind the screen's wording. */
    data class State(
        /** Whether this system supports audio keys. */
        val supported: Boolean,
        /** This phone holds a key. */
        val hasKey: Boolean,
        /** The recovery kit was saved. */
        val recoverySaved: Boolean,
        /** Whether audio sent now is encrypted. */
        val encrypt: Boolean,
        /** Fingerprint of the stored conclave key, or null if there is none. */
        val rivoliFingerprint: String?,
        /** The conclave key differs from the stored one and has to be confirmed. */
        val rivoliChanged: Boolean,
        /** The member has confirmed the stored conclave key. */
        val rivoliConfirmed: Boolean = true,
    )

    /**
     * The card's explanatory text: one line per fact.
     */
    fun summary(s: State): String = buildList {
        /**
         * The first failing condition decides this line, checked in the order supported, hasKey,
         * recoverySaved. An unsupported system therefore never reports on keys.
         */
        add(
            when {
                !s.supported -> L.t(R.string.audio_keys_necessite_android_13_ou_plus)
                !s.hasKey -> L.t(R.string.audio_keys_pas_encore_cle_audio_touchez)
                !s.recoverySaved ->
                    L.t(R.string.audio_keys_kit_recuperation_telecharger_touchez_pou)
                else -> L.t(R.string.audio_keys_cle_creee_kit_recuperation_range)
            },
        )
        /**
         * Without support or a key there is nothing to say about encryption or the conclave key,
         * so the summary stays a single line.
         */
        if (s.supported && s.hasKey) {
            add(
                L.t(
                    if (s.encrypt) R.string.audio_keys_audio_chiffre_lenvoi
                    else R.string.audio_keys_confirmez_cle_pour_envoyer,
                ),
            )
            // rivoliChanged takes precedence over the confirmation state. rivoliConfirmed defaults
            // to true, so a State built without it shows the plain fingerprint line, not the
            // confirm line.
            add(
                when {
                    s.rivoliChanged ->
                        L.t(R.string.audio_keys_nouvelle_cle_conclave_confirmer)
                    s.rivoliFingerprint != null && !s.rivoliConfirmed ->
                        L.t(R.string.audio_keys_cle_conclave_confirmer_2, s.rivoliFingerprint.take(19))
                    s.rivoliFingerprint != null ->
                        L.t(R.string.audio_keys_conclave, s.rivoliFingerprint.take(19))
                    else -> L.t(R.string.audio_keys_aucune_cle_enregistree_pour_conclave)
                },
            )
        }
    }.joinToString("\n")

    /**
     * Fingerprint of a key exactly as [AudioEnvelope.fingerprint] presents it.
     */
    fun fingerprint(publicB64u: String): String =
        AudioEnvelope.fingerprint(
            AudioEnvelope.unb64u(publicB64u),
        )
}
