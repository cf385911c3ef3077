package systems.belvivio.app.recorder

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File

/**
 * Le point d'entrée du téléversement chiffré d'un enregistrement.
 */
interface RecordingUploader {
    /** Ce qui est déjà présent, par clé. */
    fun existing(): Map<String, String>
    /** Vide par défaut. */
    fun keys(): JsonArray = JsonArray()
    /** Transmet des entrées de journal ; sans effet par défaut. */
    fun pushLog(entries: List<JsonObject>) {}
    /** Vide par défaut. */
    fun servedKeys(): Map<String, String> = emptyMap()

    /**
     * Téléverse [audio] avec son [manifest].
     *  - [progress] reçoit les octets envoyés et le total ;
     *  - [onSealing] est appelé quand le scellement commence.
     */
    fun upload(
        manifest: JsonObject,
        audio: File,
        progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
        onSealing: () -> Unit = {},
    ): UploadResult
}
