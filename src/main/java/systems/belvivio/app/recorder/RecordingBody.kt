package systems.belvivio.app.recorder

// Le corps de la réponse du serveur pour cet enregistrement.
internal fun TranscriptActivity.recordingBody(): String? = recordingRaw().body
