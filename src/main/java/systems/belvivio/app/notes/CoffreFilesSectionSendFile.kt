/*
 * Uploads a file through CoffreFiles.send. Each progress value is handed to the UI thread, stored
 * in sealing and pushed to its seal bar.
 */
package systems.belvivio.app.notes

import android.net.Uri

internal suspend fun CoffreFilesSection.sendFile(uri: Uri, type: CoffreFiles.Type, name: String) =
    CoffreFiles.send(app, uri, type, name) { p -> activity.runOnUiThread { updateSeal(name, p) } }
/**
 * Enregistre l'avancement du scellement d'un fichier et met à jour sa barre, si elle est
 * affichée.
 */
private fun CoffreFilesSection.updateSeal(name: String, p: Float) {
    // Stored even when no bar is shown, so the progress is not lost.
    sealing[name] = p
    bars["seal:$name"]?.set(p, "seal:$name", pcts["seal:$name"])
}
