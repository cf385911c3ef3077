package systems.belvivio.app.recorder

import systems.belvivio.app.recordings.OfflineStore

// Les modes de transcription gardés hors ligne pour cet enregistrement.
internal fun TranscriptActivity.keptModes(): List<String> =
    OfflineStore.transcriptModes(applicationContext, id).toList()
