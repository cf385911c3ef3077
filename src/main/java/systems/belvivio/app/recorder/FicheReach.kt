/*
 * Maps why a fiche could not be reached to whether auto-retries stop, and to the panel title.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.Reach

/**
 * Pure logic on why a fiche could not be reached, tested without a device.
 */
object FicheReach {

  /** `true` when this failure ends the auto-retries, `false` when they continue. */
  fun gaveUp(cause: Reach.Cause): Boolean = when (cause) {
    // Offline, not answering and name failures stop the retries; every other cause lets them
    // continue.
    Reach.Cause.OFFLINE,
    Reach.Cause.NOT_ANSWERING,
    Reach.Cause.NAME -> true
    else -> false
  }

  /** The panel title by cause: offline has its own title, every other cause shares one. */
  fun title(cause: Reach.Cause): String =
    L.t(
      if (cause == Reach.Cause.OFFLINE) R.string.main_activity_telephone_hors_ligne
      else R.string.fiche_unreachable_title,
    )
}
