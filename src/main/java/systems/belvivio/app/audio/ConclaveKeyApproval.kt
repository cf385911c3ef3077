/*
 * Fetches the pending requests from a new member to access the Conclave recordings, picks one and
 * shows it in a dialog with approve, refuse and later buttons. The fetch runs on Dispatchers.IO
 * inside the activity's lifecycleScope, and the dialog is shown on the main thread. Approval is
 * sent only from inside the block passed to VaultGate.require, while refusal is sent directly.
 * Both decisions go through answer, which turns a thrown error into a Reply and removes the
 * request's notification only once the request is settled. The shown set lives in this object and
 * is shared by every call, so a request already shown is not reopened with asked = false.
 */
package systems.belvivio.app.audio

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.notices.NoticeTarget
import systems.belvivio.app.notices.Notices
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.vault.VaultGate

/**
 * L'approbation, par un membre du Conclave, de l'accès d'un nouveau membre aux enregistrements du Conclave.
 */
object ConclaveKeyApproval {

    /**
     * Ouvre une demande d'accès en attente, si elle existe :
     *  - [wanted] impose la demande à montrer (par son ID) ;
     *  - sinon, `asked = false` : la première demande pas encore montrée ;
     *  - sinon, `asked = true` : la première demande, déjà montrée ou non.
     * [onNone] court s'il n'y a rien à montrer, [onClosed] à la fermeture de l'écran.
     */
    fun maybeShow(activity: AppCompatActivity, asked: Boolean, onNone: () -> Unit = {}, onClosed: () -> Unit = {}, wanted: String? = null) {
        // Tied to the activity's lifecycleScope, so the work is cancelled when the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            // Le réseau hors du thread UI.
            val requests = withContext(Dispatchers.IO) {
                try {
                    // Any failure, including a network one, becomes an empty list, so the caller
                    // gets onNone rather than an exception.
                    ConclaveKeySync(activity.applicationContext).requests()
                } catch (e: Throwable) {
                    // On dit pourquoi l'alerte ne vient pas.
                    AppLog.append("Clé du Conclave : lecture des demandes : ${e.message}")
                    emptyList()
                }
            }
            // With requests [a, b] and shown = {a}: wanted = "b" gives b, asked = false gives b,
            // and asked = true gives a. An unknown wanted ID gives null and leads to onNone, even
            // if other requests exist.
            val r = when {
                wanted != null -> requests.firstOrNull { it.id == wanted }
                !asked -> requests.firstOrNull { it.id !in shown }
                else -> requests.firstOrNull()
            }
            // A finishing activity gets no dialog, and onNone runs instead.
            if (r != null && !activity.isFinishing) {
                // The ID is recorded before the dialog opens, so a request closed with "later"
                // still counts as shown for asked = false.
                shown += r.id
                show(activity, r, onClosed)
            } else {
                onNone()
            }
        }
    }

    private fun show(activity: AppCompatActivity, r: ConclaveTextKey.Request, onClosed: () -> Unit) {
        val ui = Ui(activity)
        // One client serves both buttons of this dialog.
        val api = ConclaveKeySync(activity.applicationContext)

        val dialog = ui.dialog(
            L.t(R.string.conclave_key_approval_nouveau_membre),
            L.t(R.string.conclave_key_approval_approuver_son_acces_enregistrements_conc, r.name),
            listOf(L.t(R.string.conclave_key_approval_approuver) to listOf(
                L.t(R.string.conclave_key_approval_cle_conclave_emballee_pour_sa),
                L.t(R.string.conclave_key_approval_enregistrements_appareils_conclave_lisib),
            )),
            r.fingerprint?.let { L.t(R.string.conclave_key_approval_empreinte_sa_cle, it) },
            L.t(R.string.conclave_key_approval_sans_reponse_demande_revient_par),
            // Le lien « Comparer » n'a de sens que si la demande porte une empreinte.
            extra = r.fingerprint?.let { compare(activity, ui, r.name) },
        )

        // The request is sent only from inside the block given to VaultGate.require.
        dialog.setPositiveButton(L.t(R.string.conclave_key_approval_approuver)) { _, _ ->
            // L'approbation passe par le déverrouillage du coffre.
            VaultGate(activity).require(
                title = L.t(R.string.main_activity_approuver, r.name),
                redemand = true,
                detail = L.t(R.string.conclave_key_approval_acces_enregistrements_conclave),
            ) {
                // The callback is a plain lambda, so a new coroutine is started to move the
                // network call to IO.
                activity.lifecycleScope.launch {
                    val reply = withContext(Dispatchers.IO) {
                        answer(activity, r) { api.approve(r) }
                    }
                    // Only approval failures are logged, with the reply code.
                    reply.error?.let {
                        AppLog.append("Clé du Conclave : approbation de ${r.name} : ${reply.code} $it")
                    }
                    // Une demande réglée ailleurs n'est pas une erreur de l'utilisateur.
                    if (reply.error == null) Notice.done(activity, L.t(R.string.conclave_key_approval_approuve, r.name))
                    else if (reply.settled) Notice.toast(activity, NoticeTarget.Texts.REQUEST_GONE)
                    else Notice.failed(activity, reply.error)
                }
            }
        }
        // Refusal skips the vault step and is sent at once.
        dialog.setNegativeButton(L.t(R.string.support_refuser)) { _, _ ->
            activity.lifecycleScope.launch {
                val reply = withContext(Dispatchers.IO) {
                    answer(activity, r) { api.refuse(r) }
                }
                // On a plain failure the user sees a fixed retry message, not reply.error.
                if (reply.error == null) Notice.done(activity, L.t(R.string.conclave_key_approval_acces_refuse))
                // Réglée par un autre : pas une erreur. Une autre panne : le refus est à refaire.
                else if (reply.settled) Notice.toast(activity, NoticeTarget.Texts.REQUEST_GONE)
                else Notice.failed(activity, L.t(R.string.conclave_key_approval_refus_non_envoye_reessayez))
            }
        }
        // Closes the dialog without sending anything, so the request and its notification stay.
        dialog.setNeutralButton(L.t(R.string.conclave_key_approval_plus_tard), null)
        // Runs on every dismissal, whichever button was pressed.
        dialog.setOnDismissListener { onClosed() }
        dialog.show()
    }

    /**
     * Envoie la décision ; la notification de la demande n'est supprimée que si la réponse l'a tranchée
     * (sans erreur, ou réglée de l'autre côté).
     */
    internal fun answer(activity: AppCompatActivity, r: ConclaveTextKey.Request, send: () -> ConclaveKeySync.Reply): ConclaveKeySync.Reply {
        // Never throws to the caller: an exception becomes a Reply that carries its message, or
        // "erreur" when the message is null.
        val reply = try { send() } catch (e: Throwable) { ConclaveKeySync.Reply(e.message ?: "erreur") }
        // If the reply has an error and is not settled, the notification is kept so the decision
        // can be made again. runCatching keeps a failed drop from losing the reply.
        if (reply.error == null || reply.settled) runCatching { Notices.drop(activity.applicationContext, r.id) }
        return reply
    }

    /**
     * Les IDs des demandes déjà montrées, pour ne pas les rouvrir avec `asked = false`.
     */
    internal val shown: MutableSet<String> = mutableSetOf()

    /**
     * « Comparer › » : ouvre l'explication pour comparer l'empreinte de la demande avec celle affichée sur l'écran du compte.
     */
    private fun compare(activity: AppCompatActivity, ui: Ui, name: String): View = ui.body("Comparer \u203a", false, 13f).apply {
        setTextColor(ui.color(R.color.cardinal))
        setPadding(0, ui.dp(10), 0, 0)
        // Clickable and focusable make the text act as a link that can also be reached without
        // touch.
        isClickable = true
        isFocusable = true
        setOnClickListener {
            // Opens a second, informational dialog over the first, and its OK button only closes
            // it.
            ui.dialog(
                "Comparer",
                L.t(R.string.conclave_key_approval_facultatif),
                listOf(null to listOf(
                    L.t(R.string.conclave_key_approval_meme_empreinte_sur_lecran_compte, name, RecoveryKit.NAME),
                    L.t(R.string.conclave_key_approval_empreinte_differente_refuser_puis_preven, name),
                )),
                null,
                L.t(R.string.conclave_key_approval_preuve_que_cle_est_bien),
            ).setPositiveButton("OK", null).show()
        }
    }
}
