package systems.belvivio.app.membres

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * The choices offered by the sheet's copy menu.
 */
object CopyMenu {

    /** One offered copy: what it is called, what announces it was done, and what it contains. */
    data class Choice(val label: String, val said: String, val text: String?) {
        /**
         * False for null, empty or whitespace-only text, so an entry is offered only when it has
         * something to copy.
         */
        val enabled: Boolean get() = !text.isNullOrBlank()
    }

    /** The three copies offered from the given pieces; null disables them all. */
    fun choices(p: ShareSheet.Pieces?): List<Choice> = listOf(
        Choice(L.t(R.string.key_release_transcription), L.t(R.string.copy_menu_transcription_copiee), p?.transcriptCopy),
        Choice(L.t(R.string.share_sheet_resume), L.t(R.string.copy_menu_resume_copie), p?.summaryCopy),
        Choice(L.t(R.string.copy_menu_todos), L.t(R.string.copy_menu_todos_copies), p?.todos),
    )
}
