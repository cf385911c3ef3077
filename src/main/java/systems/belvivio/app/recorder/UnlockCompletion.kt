/*
 * Verifies the unlock key on the IO dispatcher, then completes the unlocking with a verified
 * marker or null, passing reveal as its callback.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.ui.SealWords
import systems.belvivio.app.ui.SealedGate

/**
 * Fin de la vérification du déverrouillage : la clef est contrôlée sur le
 * répartiteur d'entrées-sorties, puis le déverrouillage se termine et le
 * contenu est révélé.
 */
class UnlockCompletion(
  private val activity: TranscriptActivity,
  private val unlocking: SealedGate.Unlocking,
) {
  suspend fun run() {
    val ok = withContext(Dispatchers.IO) { UnlockKeyCheck(activity).isKeyValid() }
    // Completion is skipped if the activity began finishing during the IO check.
    if (activity.isFinishing) return
    unlocking.done(if (ok) SealWords.KEY_VERIFIED else null) {
      activity.reveal()
    }
  }
}
