/*
 * Carries the names for one recording and mode through the redaction flow; any exception yields
 * LATER instead of propagating.
 */
package systems.belvivio.app.recorder

/**
 * Reporte les noms pour un enregistrement et un mode donnés ; l'échec donne
 * [RedactionFlow.Carry.LATER].
 */
class CarryFastNamesDone(
  private val flow: RedactionFlow,
  private val rid: String,
  private val mode: String,
) {
  fun carry(): RedactionFlow.Carry =
    runCatching { flow.carryNames(rid, mode) }.getOrElse { RedactionFlow.Carry.LATER }
}
