/*
 * Turns the device's biometric capability into a single Status that both drives the prompt and
 * explains failures in words. read queries BiometricManager for the weak and strong classes and
 * PackageManager for declared fingerprint and face hardware, then hands those raw values to
 * explain. explain depends on nothing but these arguments and localized strings, so any
 * combination can be fed to it directly. It tries weak, then strong, and otherwise reduces the two
 * results to one failure code that picks the title, detail and enroll flag. name turns such a code
 * into a short label for the fallback message.
 */
package systems.belvivio.app.vault

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.biometric.BiometricManager

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * État du déverrouillage biométrique sur CET appareil — pour que l'app puisse **expliquer** pourquoi elle ne peut
 * pas l'utiliser. Toute la décision vit dans [explain], et les capacités Android sont lues par [read].
 */
object BiometricStatus {

    data class Status(
        /** Autorisateurs `androidx.biometric` pour l'invite ; **`0` si aucun n'est utilisable** — c'est
         *  précisément [available]. */
        val authenticators: Int,
        /** Phrase de tête, assez courte pour un panneau. */
        val title: String,
        /** Ce que l'on peut faire de concret. */
        val detail: String,
        /** Il y a bien un capteur, mais rien d'enregistré. */
        val enroll: Boolean = false,
        /** Résultat de `canAuthenticate` à l'origine de l'état. */
        val code: Int = BiometricManager.BIOMETRIC_SUCCESS,
    ) {
        /**
         * Every failure branch in explain passes 0 as authenticators, and that is what makes this
         * false.
         */
        val available get() = authenticators != 0
    }

    /** Interroge l'appareil et explique. */
    fun read(context: Context): Status {
        val bm = BiometricManager.from(context)
        val pm = context.packageManager
        return explain(
            weak = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK),
            strong = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG),
            fingerprint = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT),
            face = if (Build.VERSION.SDK_INT >= 29) pm.hasSystemFeature(PackageManager.FEATURE_FACE) else false,
        )
    }

    /**
     * La décision. `weak`/`strong` sont les résultats de `BiometricManager.canAuthenticate` pour
     * `BIOMETRIC_WEAK`/`BIOMETRIC_STRONG`. `fingerprint`/`face` désignent le **matériel** du téléphone.
     */
    fun explain(weak: Int, strong: Int, fingerprint: Boolean, face: Boolean): Status {
        // With fingerprint and face both declared, the two words are joined with " et ". With
        // neither declared, the localized no-sensor phrase is used instead.
        val sensors = listOfNotNull(
            "empreinte".takeIf { fingerprint },
            "visage".takeIf { face },
        ).joinToString(" et ").ifEmpty { L.t(R.string.biometric_status_aucun_capteur_declare) }

        // Weak is checked first. When it succeeds, the prompt uses BIOMETRIC_WEAK and the strong
        // result is never looked at.
        if (weak == BiometricManager.BIOMETRIC_SUCCESS) {
            return Status(
                BiometricManager.Authenticators.BIOMETRIC_WEAK,
                L.t(R.string.biometric_status_contenu_confidentiel_ouvert_par_biometri),
                L.t(R.string.biometric_status_capteurs, sensors),
            )
        }

        // Biométrie faible refusée, mais forte disponible.
        if (strong == BiometricManager.BIOMETRIC_SUCCESS) {
            return Status(
                BiometricManager.Authenticators.BIOMETRIC_STRONG,
                L.t(R.string.biometric_status_contenu_confidentiel_ouvert_par_biometri),
                L.t(R.string.biometric_status_android_n_accepte_ici_que),
            )
        }

        // Rien d'enregistré pour l'un ou l'autre niveau : c'est ce cas-là qu'on explique.
        val code = if (weak == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
            strong == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
        ) BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED else weak

        // NONE_ENROLLED from either class wins; otherwise only the weak code chooses the branch.
        // Weak HW_UNAVAILABLE with strong NONE_ENROLLED is explained as nothing enrolled, while
        // weak NO_HARDWARE with strong HW_UNAVAILABLE is explained as no hardware. Any other code,
        // such as UNSUPPORTED or STATUS_UNKNOWN, falls to the last branch, whose detail embeds
        // name(code).
        return when (code) {
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> Status(
                0,
                L.t(R.string.biometric_status_capteur_momentanement_indisponible),
                L.t(R.string.biometric_status_android_indique_que_capteur_est),
                code = code,
            )
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> Status(
                0,
                L.t(R.string.biometric_status_mise_jour_securite_requise),
                L.t(R.string.biometric_status_android_refuse_ce_capteur_tant),
                code = code,
            )
            // The only branch that sets enroll, marking a sensor that is present with nothing
            // registered on it.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> Status(
                0,
                L.t(R.string.biometric_status_aucune_biometrie_enregistree),
                L.t(R.string.biometric_status_telephone_capteur_mais_aucune_biometrie, sensors),
                enroll = true,
                code = code,
            )
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> Status(
                0,
                L.t(R.string.biometric_status_pas_capteur_utilisable),
                L.t(R.string.biometric_status_android_ne_propose_aucun_capteur, sensors),
                code = code,
            )
            else -> Status(
                0,
                L.t(R.string.biometric_status_android_ne_propose_pas_biometrie),
                L.t(R.string.biometric_status_reponse_android_code_conclave_quatre, name(code), sensors),
                code = code,
            )
        }
    }

    /**
     * SUCCESS maps to a fixed word rather than a string resource. Any unlisted code falls back to
     * its number, so 42 gives "code 42".
     */
    fun name(code: Int) = when (code) {
        BiometricManager.BIOMETRIC_SUCCESS -> "disponible"
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> L.t(R.string.biometric_status_capteur_indisponible)
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> L.t(R.string.biometric_status_pas_capteur)
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> L.t(R.string.biometric_status_rien_enregistre)
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> L.t(R.string.biometric_status_mise_jour_requise)
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> L.t(R.string.biometric_status_non_pris_charge)
        BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> L.t(R.string.biometric_status_etat_inconnu)
        else -> "code $code"
    }
}
