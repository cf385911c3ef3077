/*
 * Fetches this recording's raw server response and returns only its body.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

private fun TranscriptActivity.fetchRecordingBody(): String =
    ServerApi(settings.baseUrl, settings.deviceToken).fetchRecordingRaw(id).body.orEmpty()
