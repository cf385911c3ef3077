/*
 * Builds this recording's encryption verification report off the main thread and shows it in an
 * already open dialog.
 */
package systems.belvivio.app.recorder

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.ui.ErrorText

private fun TranscriptActivity.verifyEncryptionText(): String? = runCatching {
    TextKeys(applicationContext).verify(id)
}.getOrElse {
    // Any exception becomes an error message instead of propagating.
    ErrorText.exception(it, L.t(R.string.transcript_activity_verifier_chiffrement_2))
}

internal suspend fun TranscriptActivity.verifyEncryption(pending: AlertDialog) {
    // A null report is replaced by a fixed fallback message.
    val report = withContext(Dispatchers.IO) { verifyEncryptionText() }
        ?: L.t(R.string.transcript_activity_rien_chiffre_bout_bout_pour)
    // A dialog dismissed meanwhile is left alone.
    if (!pending.isShowing) return
    pending.setMessage(report)
}
