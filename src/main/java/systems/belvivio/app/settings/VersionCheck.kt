/*
 * Turns the manual version check into text and a verdict for the settings row. State follows one
 * check from idle, through searching, to up to date, a newer release or a failure. summary maps
 * each state to the line shown under the title. outcome picks the final state from the lookup
 * result and the installed version code. The object keeps no state of its own.
 */
package systems.belvivio.app.settings

import systems.belvivio.app.AppUpdates
import systems.belvivio.app.L
import systems.belvivio.app.R

/** Vérification de version déclenchée à la main, depuis l'écran Réglages :
 *  texte à montrer selon l'état de la vérification, et verdict une fois la
 *  dernière version connue. L'affichage (préférence) reste dans
 *  `VersionPreference`. */
object VersionCheck {

    /** Où en est la vérification, et ce qu'on peut proposer d'installer. */
    sealed class State {
        /**
         * Starting state, before any check has been asked for.
         */
        object Idle : State()
        object Checking : State()
        object Current : State()
        data class Available(val release: AppUpdates.Release) : State()
        /** Raison lisible, affichée telle quelle dans le résumé. */
        data class Failed(val message: String) : State()
    }

    /** Texte affiché quand la version installée est à jour. */
    val CURRENT: String
        get() = L.t(R.string.update_jour)

    /** Titre de la ligne, avec la version installée. */
    fun title(installed: String): String = L.t(R.string.whats_new_version_2, installed)

    const val INSTALL = "Installer"

    /** Invitation montrée tant qu'aucune vérification n'a été lancée. */
    val HINT: String get() = L.t(R.string.version_check_touchez_pour_chercher_mise_jour)
    const val CHECKING = "Recherche en cours"

    /** Texte du résumé sous le titre, selon l'état. */
    fun summary(state: State): String = when (state) {
        State.Idle -> HINT
        State.Checking -> CHECKING
        State.Current -> CURRENT
        is State.Available -> L.t(R.string.version_check_nouvelle_version, state.release.versionName)
        is State.Failed -> state.message
    }

    /** Le verdict : aucune version trouvée → échec, jamais « à jour » par
     *  défaut ; seule une version strictement plus récente que celle
     *  installée est proposée. */
    fun outcome(found: AppUpdates.Release?, installedCode: Int, failed: String): State = when {
        found == null -> State.Failed(failed)
        // The comparison is strict: with installed code 480, a found code of 481 gives Available,
        // while 480 or 479 falls to Current.
        found.versionCode > installedCode -> State.Available(found)
        else -> State.Current
    }
}
