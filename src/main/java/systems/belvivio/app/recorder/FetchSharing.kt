/*
 * Builds a new client from the activity's base URL and device token on every call and asks for the
 * sharing state of the activity's recording.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi
import systems.belvivio.app.membres.MembresApi

/** Fetches the recording's sharing state; null if the call failed. */
internal suspend fun fetchSharing(activity: TranscriptActivity): MembresApi.Sharing? = runCatching {
    MembresApi(
        ServerApi(activity.settings.baseUrl, activity.settings.deviceToken),
    ).sharing(activity.id).value
}.getOrNull()
