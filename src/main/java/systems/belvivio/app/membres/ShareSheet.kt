package systems.belvivio.app.membres

/** La feuille de partage d'un enregistrement. */
object ShareSheet {
    /** Les textes d'un enregistrement prêts à copier ; null quand une pièce manque. */
    data class Pieces(val transcriptCopy: String?, val summaryCopy: String?, val todos: String?)
}
