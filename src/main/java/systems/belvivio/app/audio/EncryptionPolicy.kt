/*
 * Decides whether a recording may leave the phone now: it goes out sealed (Encrypt) only when this
 * phone holds an audio key and the member confirmed the Conclave key; otherwise it is held, with the
 * reason shown to the member.
 */
package systems.belvivio.app.audio

import android.content.Context
import systems.belvivio.app.R

object EncryptionPolicy {
    sealed class Outcome {
        data class Hold(val why: String) : Outcome()
        object Encrypt : Outcome()
    }

    fun decide(context: Context, supported: Boolean, hasKey: Boolean, boxConfirmed: Boolean, boxChanged: Boolean): Outcome =
        when {
            !supported -> Outcome.Hold(context.getString(R.string.audio_keys_necessite_android_13_ou_plus))
            !hasKey -> Outcome.Hold(context.getString(R.string.audio_keys_chiffrement_demande_mais_pas_cle))
            boxChanged -> Outcome.Hold(context.getString(R.string.audio_keys_nouvelle_cle_conclave_confirmer))
            !boxConfirmed -> Outcome.Hold(context.getString(R.string.audio_keys_confirmez_cle_pour_envoyer))
            else -> Outcome.Encrypt
        }
}
