/*
 * Builds a new SensitivePassagesFlow on each call and loads one recording's passages, turning any
 * thrown exception into null.
 */
package systems.belvivio.app.recorder

/**
 * Charge les passages sensibles d'un enregistrement — l'échec donne `null`.
 */
class SensitivePassagesLoader(
  private val activity: TranscriptActivity,
  private val rid: String,
) {
  fun load(): SensitivePassagesFlow.Loaded? =
    runCatching { SensitivePassagesFlow(activity).load(rid) }.getOrNull()
}
