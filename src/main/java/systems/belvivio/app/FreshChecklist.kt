package systems.belvivio.app

import systems.belvivio.app.home.SetupChecklist
import systems.belvivio.app.home.SetupSection

/**
 * Refreshes the setup checklist.
 */
internal fun freshChecklist(activity: MainActivity): SetupChecklist.Checklist? =
    SetupSection.refresh(activity.applicationContext)
