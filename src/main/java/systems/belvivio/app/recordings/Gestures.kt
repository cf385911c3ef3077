/*
 * Maps the two swipe directions of the recordings list to actions, stored as strings in the
 * sync_settings preferences. It then narrows the chosen action for each entry.
 */
package systems.belvivio.app.recordings

import android.content.Context
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Actions sur swipe de la liste des enregistrements (préférence droite/gauche,
 * par défaut partager/supprimer). Seules les entrées serveur ont une action.
 */
object Gestures {
    const val KEY_RIGHT = "swipe_right"
    const val KEY_LEFT = "swipe_left"

    /**
     * value is the string persisted under KEY_RIGHT and KEY_LEFT.
     */
    enum class Action(val value: String, val label: String) {
        SHARE("share", "Partager"),
        ARCHIVE("archive", "Archiver"),
        DELETE("delete", L.t(R.string.main_activity_supprimer)),
        NONE("none", L.t(R.string.gestures_aucune_action));

        companion object {
            /**
             * A null or unknown stored value yields fallback, so right defaults to SHARE and left
             * to DELETE.
             */
            fun of(value: String?, fallback: Action): Action =
                entries.firstOrNull { it.value == value } ?: fallback
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("sync_settings", Context.MODE_PRIVATE)

    fun right(context: Context): Action =
        Action.of(prefs(context).getString(KEY_RIGHT, null), Action.SHARE)

    fun left(context: Context): Action =
        Action.of(prefs(context).getString(KEY_LEFT, null), Action.DELETE)

    /** Résout l'action réellement applicable à cette entrée. */
    fun effective(action: Action, entry: Entry, archived: Boolean): Action =
        when {
            // Branch order matters: the server check overrides everything, and archived entries
            // are handled before ownership. So an archived entry belonging to someone else turns
            // DELETE or SHARE into ARCHIVE, not NONE.
            entry.place != Place.SERVER || entry.serverId == null -> Action.NONE
            // Entrée archivée : tout geste actif archive.
            archived -> if (action == Action.NONE) Action.NONE else Action.ARCHIVE
            // Entrée d'autrui : supprimer devient archiver.
            !entry.mine && action == Action.DELETE -> Action.ARCHIVE
            // Entrée d'autrui : pas de partage.
            !entry.mine && action == Action.SHARE -> Action.NONE
            else -> action
        }
}
