/*
 * Holds the fixed list of downloadable guides shown under the Guides option, along with its
 * localized heading.
 */
package systems.belvivio.app.compte

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * L'option « Guides » : une liste de liens vers les guides PDF servis
 * par le relais sous `/telecharger/<nom>`.
 */
object Guides {
    data class Guide(val title: String, val detail: String, val url: String)

    val TITLE: String get() = L.t(R.string.guides_guides)
    /**
     * The list is built once, on first use of the object, so its texts stay in the language active
     * at that moment. TITLE, by contrast, is re-read on every access.
     */
    val all: List<Guide> = listOf(
        Guide(
            L.t(R.string.guides_installer_conclave),
            L.t(R.string.guides_brancher_mac_mini_repondre_assistant),
            "https://relay.vendor.example/telecharger/guide-installation.pdf",
        ),
    )
}
