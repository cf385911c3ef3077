/*
 * Holds a server base address, a token and an optional PEM certificate text, and defines the
 * nested data classes for recap requests, recorders and recordings, which carry many optional
 * fields with defaults.
 */
package systems.belvivio.app

import systems.belvivio.app.recorder.SensitivePassages
import systems.belvivio.app.recordings.Origin
import systems.belvivio.app.recordings.SpeakerLine

/**
 * All three constructor values are private, so only this class's own code can read them;
 * innerCertsPem may be left out.
 */
class ServerApi(
    private val base: String,
    private val token: String,
    private val innerCertsPem: String = "") {

    /**
     * keepSealed and base are nullable Booleans defaulting to null, so each can be unset as well
     * as true or false; keepAsTemplate is a plain Boolean defaulting to false.
     */
    data class RecapRequest(
        val format: String,
        val consigne: String?,
        val keepSealed: Boolean? = null,
        val base: Boolean? = null,
        // Optional structured data: the template to fill and the field values.
        val template: TemplateRef? = null,
        val fields: Map<String, String>? = null,
        // Save the prompt as a template.
        val keepAsTemplate: Boolean = false)

    /**
     * The nullable fields have no defaults, so every caller must pass them, even as null.
     */
    data class Recorder(
        val id: String,
        val type: String,
        val serialTail: String?,
        val recordings: Int?,
        val lastRecordingAt: String?,
    )

    /**
     * Only the first five fields are required and everything else has a default. The computed
     * transcribed property is not a constructor field, so data-class equality and copy ignore it.
     * With empty versions it is false, and with one done version among several it is true.
     */
    data class Recording(
        val id: String,
        val title: String,
        val date: String,
        val status: String,
        val durationSeconds: Double?,
        val displayTitle: String? = null,
        val titleBy: String? = null,
        val titleProvisional: Boolean = false,
        val summary: String? = null,
        val summaryStale: Boolean = false,
        val sessionId: Long? = null,
        val source: String? = null,
        val versions: List<Version> = emptyList(),
        val projects: List<String> = emptyList(),
        val todoCount: Int = 0,
        val recap: Recap? = null,
        val owner: Owner? = null,
        val mine: Boolean = true,
        val sharing: Sharing = Sharing(),
        val shared: SharedWithMe? = null,
        val hasAudio: Boolean = true,
        val people: List<String> = emptyList(),
        val sealed: Boolean = false,
        val headerSealed: Boolean = false,
        val ficheSha256: String? = null,
        val sealedTitleWanted: Boolean = false,
        val sealedThemesOut: Boolean = false,
        val keep: Boolean? = null,
        val documents: Int? = null,
        val origin: Origin? = null,
        val queuePlace: QueuePlace? = null,
        val progress: Progress? = null,
        val unread: Boolean? = null,
        val voices: SpeakerLine.Line? = null,
        val confidential: Boolean = false,
        val waitingKey: Boolean = false,
        val sensitivePassages: SensitivePassages.Row? = null,

    ) {
        // True once at least one version is done.
        val transcribed: Boolean get() = versions.any { it.done }
    }
}
