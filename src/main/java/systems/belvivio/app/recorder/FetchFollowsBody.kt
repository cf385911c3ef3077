/*
 * Builds a client from settings and returns the raw recording body for id.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

private fun TranscriptActivity.fetchFollowsBody(): String =
    ServerApi(settings.baseUrl, settings.deviceToken).fetchRecordingRaw(id).body.orEmpty()
