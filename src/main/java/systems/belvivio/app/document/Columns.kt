/*
 * The columns PreviewFileProvider answers for: the ones FileProvider itself knows, plus the
 * document's MIME type, which share sheets read to pick a preview.
 */
package systems.belvivio.app.document

import android.provider.OpenableColumns

/** Colonnes du curseur que rend [PreviewFileProvider]. */
object Columns {
    /** Ce que l'on rend quand l'appelant ne précise rien. */
    val DEFAULT: Array<String> = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "mime_type")

    /** Les colonnes que FileProvider sait lire (nom et taille) parmi celles demandées. */
    fun base(cols: Array<out String>): Array<String> =
        cols.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
            .ifEmpty { listOf(OpenableColumns.DISPLAY_NAME) }.toTypedArray()

    /** La valeur d'une colonne que FileProvider ne connaît pas, sinon null. */
    fun extra(col: String, type: String?): Any? = if (col == "mime_type") type else null
}
