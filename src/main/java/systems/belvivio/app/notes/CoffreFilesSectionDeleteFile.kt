package systems.belvivio.app.notes

/** Supprime le fichier [r] du coffre ; renvoie l'erreur, ou null en cas de succès. */
internal suspend fun CoffreFilesSection.deleteFile(r: CoffreFiles.Row): String? =
    CoffreFileFlow(app).delete(r)
