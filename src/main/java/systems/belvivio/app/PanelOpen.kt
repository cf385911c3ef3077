/*
 * Opens the panel for a checklist item by passing the activity, the given url and the item's id to
 * PanelLink.open.
 */
package systems.belvivio.app

import systems.belvivio.app.admin.PanelLink
import systems.belvivio.app.home.SetupChecklist

/**
 * Ouvre le panel de l'élément de la liste via [PanelLink].
 */
internal suspend fun openPanel(
    activity: MainActivity,
    url: String,
    item: SetupChecklist.Item,
) {
    PanelLink.open(activity, url, item.id)
}
