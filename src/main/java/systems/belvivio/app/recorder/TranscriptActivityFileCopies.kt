/*
 * An attached file's copies, on the recording's screen: "Save a copy" writes the opened file into a
 * document the user picks and tells the Conclave (a copy on a device survives a delete, Fichiers.KEPT);
 * a file an assistant deposited with name tokens gets its names back from the Conclave's table
 * (Repersonalise), and the restored copy is sealed and attached beside it.
 */
package systems.belvivio.app.recorder

import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.fichiers.Fichiers
import systems.belvivio.app.fichiers.Repersonalise
import systems.belvivio.app.ui.Notice
import systems.belvivio.audio.AudioEnvelope

/** The file [f] opened with this phone's key; null when it can't be. */
private fun TranscriptActivity.fileBytes(f: Fichiers.Fichier): ByteArray? {
    val sealed = ServerApi(settings.baseUrl, settings.deviceToken).fetchFile(id, f.id).sealed ?: return null
    val key = AudioKeyVault(applicationContext).privateKey() ?: return null
    return try { runCatching { SealedText.plain(sealed, key) }.getOrNull() } finally { key.fill(0) }
}

/** "Save a copy": the user picks where, then [copyFileTo] writes it. */
internal fun TranscriptActivity.askCopyFile(f: Fichiers.Fichier) {
    fileToCopy = f
    saveCopy.launch(f.name)
}

/** Writes the opened [fileToCopy] into [uri], then tells the Conclave a copy was exported. */
internal fun TranscriptActivity.copyFileTo(uri: Uri) {
    val f = fileToCopy ?: return
    fileToCopy = null
    lifecycleScope.launch {
        val err = withContext(Dispatchers.IO) {
            val bytes = fileBytes(f) ?: return@withContext L.t(R.string.server_api_fichier_illisible)
            runCatching { contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }.exceptionOrNull()?.let { return@withContext it.message ?: L.t(R.string.server_api_fichier_illisible) }
            ServerApi(settings.baseUrl, settings.deviceToken).fileExported(id, f.id)
        }
        if (err != null) Notice.failed(this@copyFileTo, err) else Notice.done(this@copyFileTo, L.t(R.string.transcript_files_copy_saved))
    }
}

/** On an opened text that holds name tokens, offers to give the names back. */
internal fun TranscriptActivity.offerRestore(dialog: AlertDialog.Builder, f: Fichiers.Fichier, text: String, row: TextView) {
    if (!f.restored && Repersonalise.TOKEN.containsMatchIn(text)) dialog.setNeutralButton(L.t(R.string.transcript_files_restore_names)) { _, _ -> restoreNames(f, text, row) }
}

/** Puts the names the Conclave's table knows back in [text], attaches the restored copy sealed for this
 *  phone and the Conclave, and shows what was restored and what was left. */
private fun TranscriptActivity.restoreNames(f: Fichiers.Fichier, text: String, row: TextView) {
    lifecycleScope.launch {
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        val table = withContext(Dispatchers.IO) { api.fetchSasTable() }
        if (table.error != null) { Notice.failed(this@restoreNames, table.error); return@launch }
        val result = Repersonalise.apply(text, Repersonalise.table(table.entries.map { it.toString() }))
        val name = Fichiers.restoredName(f.name)
        val err = withContext(Dispatchers.IO) {
            runCatching {
                val vault = AudioKeyVault(applicationContext)
                val mine = vault.ownerPublic ?: return@runCatching L.t(R.string.coffre_file_flow_ce_telephone_na_pas_cle)
                val box = vault.pinned("rivoli") ?: AudioKeyVault.boxKey(IntranetUploader(settings.baseUrl, settings.deviceToken, "").servedKeys())
                val readers = listOfNotNull("moi" to AudioEnvelope.unb64u(mine), box?.let { "rivoli" to AudioEnvelope.unb64u(it) })
                val sealed = AccessKeys.seal(result.text.toByteArray(), readers, "file:$id", Fichiers.mime(name))
                api.uploadFile(id, name, sealed, Fichiers.KIND_RESTORED, f.id, result.restored, result.unknown.size).error
            }.getOrElse { it.message ?: L.t(R.string.server_api_fichier_illisible) }
        }
        if (err != null) { Notice.failed(this@restoreNames, err); return@launch }
        val said = L.t(R.string.transcript_files_names_restored, result.restored, result.unknown.size) +
            result.unknown.joinToString("") { "\n$it" }
        AlertDialog.Builder(this@restoreNames).setTitle(name).setMessage(said + "\n\n" + result.text)
            .setPositiveButton(android.R.string.ok, null).show()
        countFiles(row)
    }
}
