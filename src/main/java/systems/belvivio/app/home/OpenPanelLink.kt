/*
 * Passes a panel URL and the activity to PanelLink.open, suspending until it returns.
 */
package systems.belvivio.app.home

import systems.belvivio.app.admin.PanelLink

/** Ouvre une URL du panneau depuis l'activité. */
internal suspend fun openPanelLink(activity: ConclaveActivity, url: String) {
    PanelLink.open(activity, url)
}
