/*
 * Checks the unlock key against the application context and maps any thrown exception to false.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ui.SealedGate

/** Vérification de la clef de déverrouillage ; l'échec donne `false`. */
class UnlockKeyCheck(private val activity: TranscriptActivity) {
  fun isKeyValid(): Boolean =
    runCatching { SealedGate.checkKey(activity.applicationContext) }.getOrDefault(false)
}
