package systems.belvivio.app.recorder

/** Returns the transcript's correction body. */
internal suspend fun fetchCorrectionBody(activity: TranscriptActivity): String = activity.correctionBody()
