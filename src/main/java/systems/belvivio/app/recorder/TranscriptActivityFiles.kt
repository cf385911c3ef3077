/*
 * The files attached to a recording, on its screen: their count (FileCountLoader), their list with
 * Fichiers' labels, opening one (sealed for this phone and the Conclave), adding one picked on the
 * phone, and deleting one, hidden at once through Fichiers.deletions until the server stops
 * listing it.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.audio.AudioEnvelope
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.fichiers.Fichiers
import systems.belvivio.app.ui.Notice

/** Les suppressions de fichiers de cet enregistrement, gardées jusqu'à ce que le serveur ne les liste plus. */
private fun TranscriptActivity.fileDeletions(): PersistedChanges<List<Fichiers.Fichier>, String> {
    val prefs = getSharedPreferences("fichiers", Context.MODE_PRIVATE)
    return Fichiers.deletions(object : PersistedChanges.Store {
        override fun read(): String? = prefs.getString("rec:$id", null)
        override fun write(text: String?) {
            prefs.edit().apply { if (text == null) remove("rec:$id") else putString("rec:$id", text) }.apply()
        }
    })
}

/** Compte les fichiers joints et les annonce dans [row] ; un appui en ouvre la liste. */
internal suspend fun TranscriptActivity.countFiles(row: TextView) {
    val n = withContext(Dispatchers.IO) { runCatching { FileCountLoader(this@countFiles, id).count() }.getOrNull() } ?: return
    row.text = L.t(R.string.transcript_files, n)
    row.visibility = View.VISIBLE
    row.setOnClickListener { showFiles(row) }
}

/** La liste des fichiers (nom, taille, origine) ; un fichier s'ouvre ou se supprime, un bouton en ajoute un. */
internal fun TranscriptActivity.showFiles(row: TextView) {
    lifecycleScope.launch {
        val got = withContext(Dispatchers.IO) { ServerApi(settings.baseUrl, settings.deviceToken).listFiles(id) }
        val listing = got.listing ?: run { Notice.failed(this@showFiles, got.error ?: L.t(R.string.server_api_liste_fichiers_illisible)); return@launch }
        val deletions = fileDeletions()
        val now = System.currentTimeMillis()
        deletions.reconcile(listing.files, now)
        val files = deletions.apply(listing.files, now)
        val labels = files.map { f ->
            "${f.name}\n${Fichiers.size(f.bytes)} · ${Fichiers.origin(f)}"
        }
        AlertDialog.Builder(this@showFiles).setTitle(L.t(R.string.transcript_files, files.size))
            .setItems(labels.toTypedArray()) { _, i -> fileMenu(files[i], row) }
            .setPositiveButton(L.t(R.string.transcript_files_add)) { _, _ -> pickFile.launch(arrayOf("*/*")) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }
}

private fun TranscriptActivity.fileMenu(f: Fichiers.Fichier, row: TextView) {
    AlertDialog.Builder(this).setTitle(f.name).setMessage(Fichiers.origin(f))
        .setPositiveButton(L.t(R.string.transcript_files_open)) { _, _ -> openFile(f, row) }
        .setNeutralButton(L.t(R.string.main_activity_supprimer)) { _, _ -> askDeleteFile(f, row) }
        .setNegativeButton(L.t(R.string.transcript_files_save_copy)) { _, _ -> askCopyFile(f) }.show()
}

/** Ouvre le fichier avec la clé de ce téléphone ; un texte se lit dans une fenêtre. */
private fun TranscriptActivity.openFile(f: Fichiers.Fichier, row: TextView) {
    lifecycleScope.launch {
        val bytes = withContext(Dispatchers.IO) {
            val sealed = ServerApi(settings.baseUrl, settings.deviceToken).fetchFile(id, f.id).sealed ?: return@withContext null
            val key = AudioKeyVault(applicationContext).privateKey() ?: return@withContext null
            try { runCatching { SealedText.plain(sealed, key) }.getOrNull() } finally { key.fill(0) }
        }
        if (bytes == null || !Fichiers.isText(bytes)) { Notice.failed(this@openFile, L.t(R.string.server_api_fichier_illisible)); return@launch }
        AlertDialog.Builder(this@openFile).setTitle(f.name).setMessage(String(bytes, Charsets.UTF_8))
            .setPositiveButton(android.R.string.ok, null).also { offerRestore(it, f, String(bytes, Charsets.UTF_8), row) }.show()
    }
}

/** Ce qui disparaît et ce qui reste, puis la suppression. */
private fun TranscriptActivity.askDeleteFile(f: Fichiers.Fichier, row: TextView) {
    val said = Fichiers.ERASED.joinToString("\n") { "✕ $it" } + "\n" + Fichiers.KEPT.joinToString("\n") { "✓ $it" } + "\n\n" + Fichiers.BACKUPS
    AlertDialog.Builder(this).setTitle(f.name).setMessage(said)
        .setPositiveButton(L.t(R.string.main_activity_supprimer)) { _, _ ->
            val deletions = fileDeletions()
            val now = System.currentTimeMillis()
            deletions.add(f.id, f.id, now, false)
            lifecycleScope.launch {
                val err = withContext(Dispatchers.IO) { ServerApi(settings.baseUrl, settings.deviceToken).deleteFile(id, f.id) }
                if (err != null) { deletions.refused(f.id); Notice.failed(this@askDeleteFile, err) } else deletions.markSent(f.id, now)
                countFiles(row)
            }
        }.setNegativeButton(android.R.string.cancel, null).show()
}

/** Scelle le fichier choisi ([uri]) pour ce téléphone et le Conclave, et le joint à l'enregistrement. */
internal fun TranscriptActivity.addFile(uri: Uri, row: TextView) {
    val app = applicationContext
    lifecycleScope.launch {
        val err = withContext(Dispatchers.IO) {
            runCatching {
                val name = app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: uri.lastPathSegment ?: "file"
                val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                val vault = AudioKeyVault(app)
                val mine = vault.ownerPublic ?: return@runCatching L.t(R.string.coffre_file_flow_ce_telephone_na_pas_cle)
                val api = ServerApi(settings.baseUrl, settings.deviceToken)
                val box = vault.pinned("rivoli") ?: AudioKeyVault.boxKey(IntranetUploader(settings.baseUrl, settings.deviceToken, "").servedKeys())
                val readers = listOfNotNull("moi" to AudioEnvelope.unb64u(mine), box?.let { "rivoli" to AudioEnvelope.unb64u(it) })
                val sealed = AccessKeys.seal(bytes, readers, "file:$id", Fichiers.mime(name))
                api.uploadFile(id, name, sealed, Fichiers.KIND_DEPOSITED).error
            }.getOrElse { it.message ?: L.t(R.string.server_api_fichier_illisible) }
        }
        if (err != null) Notice.failed(this@addFile, err)
        countFiles(row)
    }
}
