/*
 * Gates access to the vault: it asks for the phone's biometrics when a sensor is usable and the
 * user permits it, and otherwise for the Conclave code. require and requireStrict are the entry
 * points. They route to biometric, enterPin or choosePin, and each success ends in unlocked or in
 * Vault.unlock before the caller's onOk runs. choosePin creates a code when none exists yet, and
 * forgotten replaces a forgotten code after the phone's own lock confirms the user, or after every
 * mark is cleared when the phone has no lock. Every prompt and sheet reports back through
 * callbacks on the main executor, so nothing here blocks or returns a result directly.
 */
package systems.belvivio.app.vault

import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import systems.belvivio.app.L.t
import systems.belvivio.app.R
import systems.belvivio.app.ui.SealedGate
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.UnlockSheet

/**
 * La porte que le reste de l'app traverse pour ouvrir le coffre : biométrie du téléphone quand
 * [BiometricStatus] en offre une et que [Vault.biometricAllowed] la permet, sinon code Conclave.
 *
 * Deux règles :
 *  1. L'acte biométrique est décidé par [BiometricStatus]. Sans capteur utilisable, le chemin biométrique
 *     ne se construit tout simplement pas.
 *  2. Les échecs *commandent*. id 13 (bouton « code »), 7 et 9 (capteur verrouillé) et 11 (aucune empreinte)
 *     font retomber sur le code ; une annulation (10) ne fait rien ; les autres échecs vont à `refused`.
 */
class VaultGate(private val activity: FragmentActivity) {

    private val ui = Ui(activity)

    /**
     * Calls onOk only once access is granted. refused receives the platform message for biometric
     * errors that are not routed to the code, and it is never called for a wrong code, which the
     * sheet itself handles.
     */
    fun require(
        reason: String = "",
        redemand: Boolean = false,
        title: String? = null,
        detail: String? = null,
        refused: ((String) -> Unit)? = null,
        withBiometric: Boolean = false,
        subtitle: String? = null,
        status: String? = null,
        auth: Boolean = true,
        onFailed: ((String) -> Unit)? = null,
        onOk: () -> Unit,
    ) {
        // Callers name the same things differently: redemand (or withBiometric) asks again even
        // when the vault is open, subtitle and status stand for title and detail, onFailed for
        // refused; auth = false lets an action through without asking.
        if (!auth) { onOk(); return }
        val fresh = redemand || withBiometric
        val title = title ?: subtitle
        val detail = detail ?: status
        val refused = refused ?: onFailed
        val reason = reason.ifEmpty { title.orEmpty() }
        // fresh forces a new check even when the vault is already open; without it an open vault
        // passes straight through.
        if (!fresh && Vault.isUnlocked()) { onOk(); return }
        // With no code set, creating one counts as unlocking, so the first use never asks for a
        // code that does not exist yet.
        if (!Vault.hasPin(activity)) {
            choosePin(t(R.string.biometric_activity_choisir_code_conclave),
                t(R.string.vault_gate_quatre_chiffres_pour_ouvrir_contenu)) { unlocked(onOk) }
            return
        }
        // An authenticators value of 0 is treated as no usable sensor, which skips the biometric
        // branch entirely.
        val b = BiometricStatus.read(activity)
        if (b.authenticators != 0 && Vault.biometricAllowed(activity)) {
            // Sans titre propre, le détail est ignoré : seule la raison est montrée.
            val pinTitle = title ?: t(R.string.vault_gate_contenu_confidentiel)
            // When title is given, the code sheet shows detail, or reason if detail is null.
            // Without a title, it always shows reason.
            val pinWhy = (if (title != null) detail else null) ?: reason
            // The prompt subtitle follows the same choice but without the reason fallback, so with
            // a title and a null detail the prompt has no subtitle while the code sheet still
            // shows reason.
            biometric(pinTitle, if (title != null) detail else reason, b.authenticators,
                onSuccess = { unlocked(onOk) },
                onFallback = { enterPin(pinTitle, pinWhy, onOk) },
                onStop = refused)
        } else {
            val pinTitle = title ?: t(R.string.vault_gate_contenu_confidentiel)
            enterPin(pinTitle, (if (title != null) detail else null) ?: reason, onOk)
        }
    }

    /** Action de défense : même coffre ouvert, demander le doigt quand il est permis, puis toujours le code. */
    fun requireStrict(title: String, detail: String, onOk: () -> Unit) {
        // A newly created code must be typed again right away, because this path never skips
        // enterPin.
        if (!Vault.hasPin(activity)) {
            choosePin(t(R.string.biometric_activity_choisir_code_conclave),
                t(R.string.vault_gate_quatre_chiffres_pour_ouvrir_contenu)) { enterPin(title, detail, onOk) }
            return
        }
        val b = BiometricStatus.read(activity)
        // Biometric success and fallback both lead to enterPin, so the code is always required. No
        // onStop is passed, so other biometric errors end with no callback.
        if (b.authenticators != 0 && Vault.biometricAllowed(activity))
            biometric(title, detail, b.authenticators,
                onSuccess = { enterPin(title, detail, onOk) },
                onFallback = { enterPin(title, detail, onOk) })
        else enterPin(title, detail, onOk)
    }

    /** La clé matérielle existe-t-elle toujours ? */
    private fun checkKey(): Boolean = SealedGate.checkKey(activity.applicationContext)

    /**
     * Unlocks the vault before onOk runs, so the callback already sees an open vault.
     */
    private fun unlocked(onOk: () -> Unit) { Vault.unlock(); onOk() }

    // -- Le doigt ----------------------------------------------------------------------------------------

    fun validateBiometric(onResult: (ok: Boolean, why: String?) -> Unit) {
        val b = BiometricStatus.read(activity)
        // When no sensor is reported, BIOMETRIC_WEAK is requested anyway so the prompt can still
        // be built and report its own error.
        val auth = b.authenticators.let { if (it == 0) BiometricManager.Authenticators.BIOMETRIC_WEAK else it }
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = onResult(true, null)
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    // Cancel and the negative button report a null reason, which lets the caller
                    // tell a silent dismissal from a real failure.
                    onResult(false,
                        if (code == BiometricPrompt.ERROR_USER_CANCELED || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) null
                        else msg.toString())
                }
            })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(t(R.string.vault_gate_activer_biometrie))
                .setSubtitle(t(R.string.vault_gate_posez_votre_doigt_sur_capteur))
                .setAllowedAuthenticators(auth)
                .setNegativeButtonText(t(R.string.main_activity_annuler))
                .setConfirmationRequired(false)
                .build())
    }

    /**
     * sensors is the authenticator mask from BiometricStatus and is passed unchanged to the
     * prompt.
     */
    private fun biometric(
        title: String, subtitle: String?, sensors: Int,
        onSuccess: () -> Unit, onFallback: () -> Unit,
        onStop: ((String) -> Unit)? = null,
    ) {
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = onSuccess()
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    when {
                        // A cancel calls nothing, so the whole require flow simply ends with no
                        // callback.
                        code == BiometricPrompt.ERROR_USER_CANCELED       -> {}
                        // The negative button is labelled as the Conclave code button, so pressing
                        // it lands here and opens the code sheet.
                        code == BiometricPrompt.ERROR_NEGATIVE_BUTTON     -> onFallback()
                        code == BiometricPrompt.ERROR_LOCKOUT             -> onFallback()
                        code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT   -> onFallback()
                        code == BiometricPrompt.ERROR_NO_BIOMETRICS       -> onFallback()
                        // onStop is tried only after every fallback code, so lockout or missing
                        // fingerprints never reach refused.
                        onStop != null                                    -> onStop(msg.toString())
                        else                                              -> {}
                    }
                }
            })
            .authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setAllowedAuthenticators(sensors)
                    .setNegativeButtonText(t(R.string.vault_gate_code_conclave_bouton))
                    .setConfirmationRequired(false)
                    .build())
    }

    // -- Le code -----------------------------------------------------------------------------------------

    private fun enterPin(title: String, reason: String, onOk: () -> Unit) {
        // Shows the code sheet. Its extra button dismisses the sheet and starts the forgotten-code
        // flow with the same onOk.
        val sheet = UnlockSheet(activity, title, reason).show()
        sheet.pin(
            extra = t(R.string.vault_gate_code_oublie) to { sheet.dialog.dismiss(); forgotten(onOk) },
            submit = { drawn ->
                when (val r = Vault.checkPin(activity, drawn)) {
                    is Vault.Check.Wait -> sheet.again(t(R.string.vault_gate_trop_essais_reessayez_dans, wait(r.waitMs)))
                    // The vault is unlocked before the sheet runs its success step. checkKey is
                    // handed to the sheet so it can test the hardware key before onOk.
                    Vault.Check.Ok -> { Vault.unlock(); sheet.unlocked(::checkKey) { onOk() } }
                    is Vault.Check.Wrong -> sheet.wrong(
                        if (r.waitMs > 0) t(R.string.vault_gate_code_incorrect_reessayez_dans, wait(r.waitMs))
                        else t(R.string.vault_gate_code_incorrect_court))
                }
            })
    }

    /**
     * Does not unlock the vault itself. Callers that need an open vault wrap onDone in unlocked.
     */
    fun choosePin(title: String, detail: String, onDone: () -> Unit) {
        // Holds the first entry between submits. A mismatch resets it to null, so both entries
        // must be typed again.
        var first: String? = null
        val sheet = UnlockSheet(activity, title, detail).show()
        sheet.pin(submit = { drawn ->
            if (first == null) { first = drawn; sheet.again(t(R.string.vault_gate_saisissez_nouveau_pour_confirmer)) }
            else if (first == drawn) {
                // No key check is passed to the sheet here, unlike the success path in enterPin.
                Vault.setPin(activity, drawn); sheet.unlocked(null) { onDone() }
            } else { first = null; sheet.wrong(t(R.string.vault_gate_deux_codes_different_recommencez)) }
        })
    }

    /** Le code est oublié. Le verrou du téléphone confirme l'identité avant le choix d'un nouveau code ; sans
     * verrou, on retire les marques puis on choisit un nouveau code. */
    private fun forgotten(onOk: () -> Unit) {
        // Allows weak biometrics or the phone's lock screen credential, so any phone lock can
        // confirm identity.
        val sensors = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        if (BiometricManager.from(activity).canAuthenticate(sensors) != BiometricManager.BIOMETRIC_SUCCESS) {
            AlertDialog.Builder(activity)
                .setTitle(t(R.string.vault_gate_code_oublie))
                .setMessage(t(R.string.vault_gate_ce_telephone_n_pas_verrou))
                .setPositiveButton(t(R.string.vault_gate_retirer_marques)) { _, _ ->
                    Vault.marked(activity).forEach { Vault.mark(activity, it, false) }
                    choosePin(t(R.string.biometric_activity_nouveau_code_conclave),
                        t(R.string.biometric_activity_quatre_chiffres)) { unlocked(onOk) }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        // Only success is handled, so an error or a cancel leaves the old code in place. No
        // negative button is set because the mask includes DEVICE_CREDENTIAL.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                    choosePin(t(R.string.biometric_activity_nouveau_code_conclave),
                        t(R.string.vault_gate_identite_confirmee_par_verrou_telephone))
                    { unlocked(onOk) }
                }
            })
            .authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(t(R.string.vault_gate_remplacer_code_conclave))
                    .setSubtitle(t(R.string.vault_gate_verrou_ecran_telephone_confirme_votre))
                    .setAllowedAuthenticators(sensors)
                    .build())
    }

    /**
     * Rounds up, so a wait is never shown shorter than it is. For example, 61 000 ms gives (61 000
     * + 59 999) / 60 000 = 2 min, 60 000 ms gives 1 min, and 1 500 ms gives 2 s. The unit is
     * separated by a narrow no-break space.
     */
    private fun wait(ms: Long): String = buildString {
        if (ms >= 60_000) append("${(ms + 59_999) / 60_000}\u202fmin")
        else append("${(ms + 999) / 1000}\u202fs")
    }
}
