/*
 * Builds a ServerApi from the settings' base URL and device token, then calls fetchAdmin(7).
 */
package systems.belvivio.app.home

import systems.belvivio.app.AppSettings
import systems.belvivio.app.ServerApi

internal fun loadAdminResult(settings: AppSettings): ServerApi.AdminResult =
    ServerApi(settings.baseUrl, settings.deviceToken).fetchAdmin(7)
