/*
 * Looks up a pending request by code off the main thread, decrypting the replaced assistant's
 * scope when there is one. It then closes the wait dialog before showing a toast or passing the
 * request to approval.
 */
package systems.belvivio.app.membres

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.notices.NoticeTarget

/**
 * Charge la demande en attente et, si elle remplace un assistant, la portée de celui-ci ; ferme
 * ensuite l'attente et passe la demande à l'approbation, ou signale qu'elle est introuvable.
 */
internal suspend fun runOpenRequest(activity: AssistantsActivity, wait: AlertDialog, named: Boolean, code: String) {
    val r = withContext(Dispatchers.IO) { pendingLogin(activity, code) }
    val previous = r.value?.remplace?.let { old ->
        withContext(Dispatchers.IO) { previousPortee(activity, old) }
    }
    wait.dismiss()
    val pending = r.value
    if (pending == null) {
        // Named requests get the fixed gone notice; typed codes show the server error, or the
        // unknown-code text when there is none.
        activity.toast(
            if (named) NoticeTarget.Texts.REQUEST_GONE
            else r.error ?: L.t(R.string.assistants_activity_code_inconnu_ou_expire)
        )
        return
    }
    activity.approve(pending, previous)
}
