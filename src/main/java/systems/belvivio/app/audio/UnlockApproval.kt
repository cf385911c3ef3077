/*
 * Picks which unlock request served by the Conclave to offer next, and shows the screen where the
 * member approves or refuses it. next passes DeviceApprovals.nextUnlock a set of already shown ids
 * that lasts as long as the process. show needs the member's signing seed: it derives the public
 * key, zeroes the seed, root-signs the key to build the code shown on screen, and then records the
 * request as shown. Approving goes through a strict vault gate, then signs and sends the answer on
 * the IO dispatcher; refusing sends a refusal answer.
 */
package systems.belvivio.app.audio

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.vault.VaultGate

/**
 * Les demandes de déverrouillage servies par le Conclave : laquelle proposer, et l'écran qui
 * l'accepte ou la refuse.
 */
object UnlockApproval {

    /** Les dossiers déjà proposés, tant que vit le processus. */
    private val shown = mutableSetOf<String>()

    /**
     * Le prochain dossier de déverrouillage à proposer, parmi ceux que porte [served] et qui n'ont
     * pas encore été montrés.
     */
    fun next(served: JsonObject, asked: Boolean, nowMs: Long = System.currentTimeMillis()): DeviceApprovals.Unlock? =
        DeviceApprovals.nextUnlock(DeviceApprovals.unlocksOf(served), shown, asked, nowMs)

    /**
     * Ouvre [u] à l'écran de son épreuve si la clé de signature du membre est disponible ; renvoie
     * false sinon. [onClosed] est remis à l'écran pour sa fermeture.
     */
    fun show(activity: AppCompatActivity, member: String, u: DeviceApprovals.Unlock, onClosed: () -> Unit): Boolean {
        val key = AudioKeyVault(activity)
        // Without a signing seed nothing is shown and the caller gets false.
        val seed = key.signingSeed() ?: return false
        // The seed is zeroed in finally, whether or not deriving the public key throws.
        val dsPub = try { Approvals.signingPublic(seed) } finally { seed.fill(0) }
        dsPub ?: return false
        val rootSig = PeerKey.rootSign(activity, dsPub)
        // Recorded only once both keys are available, so a request that could not be shown stays
        // in play for next.
        shown += u.id
        val settings = AppSettings(activity)

        UnlockPage(activity).show(u, Approvals.unlockCode(member, rootSig, u.signPublic, u.nonce),
            DeviceApprovals.unlockRemainingMs(u.expiresAt, System.currentTimeMillis()),
            onApprove = { progress ->
                VaultGate(activity).requireStrict(UnlockPage.Texts.title(u.name), UnlockPage.Texts.GATE_DETAIL) {
                    progress.sending()
                    activity.lifecycleScope.launch {
                        val (code, body) = withContext(Dispatchers.IO) {
                            // Any failure here, such as a missing key or a signing or network
                            // error, is logged and becomes code -1 with an empty body, which
                            // outcome then classifies.
                            runCatching {
                                // The seed is read again because the first copy was zeroed right
                                // after the public key was derived.
                                val seed2 = key.signingSeed() ?: error("clé du membre absente")
                                val ans = try { DeviceApprovals.unlockApproval(seed2, member, u, DeviceApprovals.unlockAt(System.currentTimeMillis())) }
                                finally { seed2.fill(0) }
                                uploader(settings).decideApprovalAnswer(u.id, ans)
                            }.onFailure { AppLog.append("Déverrouillage de ${u.name} : ${it.message}") }
                                .getOrElse { -1 to "" }
                        }
                        if (code !in 200..299) AppLog.append("Déverrouillage de ${u.name} : réponse $code du Conclave")
                        val o = UnlockPage.Texts.outcome(code, body, u.name)
                        // unlockDone runs for every outcome except RETRY, so a retryable failure
                        // leaves the request open for another attempt.
                        if (o.kind != UnlockPage.Texts.Kind.RETRY) DeviceApprovalNotices.unlockDone(activity, u.id)
                        when (o.kind) {
                            UnlockPage.Texts.Kind.DONE -> progress.done(o.text)
                            UnlockPage.Texts.Kind.RETRY -> progress.failed(o.text)
                            UnlockPage.Texts.Kind.FINAL -> progress.failed(o.text, dead = true)
                            UnlockPage.Texts.Kind.EXPIRED -> progress.expired()
                        }
                    }
                }
            },
            onRefuse = {
                DeviceApprovalNotices.unlockDone(activity, u.id)
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    // The notice is already cleared before this call, and a non-2xx answer is only
                    // logged.
                    val (code, _) = uploader(settings).decideApprovalAnswer(u.id, DeviceApprovals.refusal())
                    if (code !in 200..299) AppLog.append("Refus du déverrouillage de ${u.name} : réponse $code du Conclave")
                }
            },
            onClosed = onClosed)
        return true
    }

    /**
     * A new uploader is built for each call from the settings' base URL and device token.
     */
    private fun uploader(settings: AppSettings) =
        IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480")
}
