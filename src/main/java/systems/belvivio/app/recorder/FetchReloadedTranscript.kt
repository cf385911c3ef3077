package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault

/** Pulls the stored transcript again in the given mode. */
internal suspend fun fetchReloadedTranscript(activity: TranscriptActivity, mode: String, vault: AudioKeyVault): ServerApi.TranscriptResult =
    ServerApi(activity.settings.baseUrl, activity.settings.deviceToken).fetchTranscript(activity.id, mode) { vault.privateKey() }
