package systems.belvivio.app.recordings

import systems.belvivio.app.ServerApi

/**
 * Une ligne du journal : un enregistrement, ici ou ailleurs.
 */
data class Entry(
    val key: String,                 // clé locale de la ligne
    val serverId: String?,
    val sessionId: Long?,
    val title: String,
    val provisionalTitle: Boolean = false,   // titre provisoire, susceptible d'être remplacé
    val deciphering: Boolean = false,
    val startedAt: Long?,
    val durationMs: Long?,
    val bytes: Long?,
    val place: Place,
    val transcript: Transcript,
    val modes: List<String> = emptyList(),
    val summary: String? = null,
    val localFile: String? = null,   // chemin du fichier sur ce téléphone ; null sinon
    val participants: List<String> = emptyList(),
    val recordingNow: Boolean = false,  // en cours de capture
    val locked: Boolean = false,
    val deletion: Deletion = Deletion.NONE,
    val recap: ServerApi.Recap? = null,
    val projects: List<String> = emptyList(),
    val versions: List<ServerApi.Version> = emptyList(),
    val serverCheck: ServerCheck = ServerCheck.MISSING,
    val mine: Boolean = true,        // faux : partagé avec vous par un autre compte
    val ownerName: String? = null,
    val sharedConclave: Boolean = false, // partagé à tout le Conclave
    val sharedWith: Int = 0,            // nombre de personnes avec qui c'est partagé
    val sharedVia: String? = null,
    val sharedVersion: String? = null,
    val canEdit: Boolean = true,
    val people: List<String> = emptyList(),
    val transcribing: Boolean = false,  // en cours de retranscription
    val kept: Boolean = false,
    val documents: Int = 0,
    val origin: Origin? = null,
    val queuePlace: ServerApi.QueuePlace? = null, // rang dans la file du serveur
    val progress: ServerApi.Progress? = null,
    val waitingKey: Boolean = false,
    val unread: Boolean = false,
    val speakers: SpeakerLine.Line? = null,
    val sealedCause: String? = null,
    val toReview: Int = 0
) {
    /** Reçu d'un autre compte, ou partagé au Conclave ou à des personnes. */
    val shared: Boolean get() = !mine || sharedConclave || sharedWith > 0
    /** Partagé à des personnes précises : pour le sien, s'il l'est à au moins une ;
     *  sinon, s'il a été reçu via « membre ». */
    val sharedSpecifically: Boolean get() = if (mine) sharedWith > 0 else sharedVia == "membre"
}
