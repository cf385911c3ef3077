/*
 * Saves one note through a CoffreFlow created for each call and returns its Saved result
 * unchanged.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.notes.Coffre
import systems.belvivio.app.notes.CoffreFlow

/**
 * Enregistrement d'une note dans le coffre.
 */
class NoteSaver(
  private val activity: TranscriptActivity,
  private val note: Coffre.Note,
) {
  fun save(): CoffreFlow.Saved = CoffreFlow(activity).save(note)
}
