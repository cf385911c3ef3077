package systems.belvivio.app.recorder

/** True if the local audio of the recording opens; any failure counts as
 *  false. */
internal suspend fun TranscriptActivity.probeLocalAudio(): Boolean =
    try { audio.openLocal() } catch (_: Throwable) { false }
