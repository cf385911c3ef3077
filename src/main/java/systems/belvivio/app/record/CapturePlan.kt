/*
 * Chooses PCM only when capture was asked for and recognition reports AVAILABLE; any other support
 * state, or wanted false, falls back to MediaRecorder.
 */
package systems.belvivio.app.record

/**
 * Choix du moteur de capture : PCM seulement si on l'a demandé ET que la
 * reconnaissance est [LiveTranscript.Support.AVAILABLE] ; sinon le
 * MediaRecorder.
 */
object CapturePlan {

    enum class Engine { PCM, MEDIA_RECORDER }

    /**
     * - [wanted] : la capture PCM a été demandée.
     * - [support] : l'état de la reconnaissance sur ce téléphone.
     */
    fun engine(support: LiveTranscript.Support, wanted: Boolean): Engine =
        if (wanted && support == LiveTranscript.Support.AVAILABLE) Engine.PCM
        else Engine.MEDIA_RECORDER
}
