/*
 * Holds the pure decisions behind a card's pin and delete actions: per-card action keys, the
 * outcome to apply once the server answers a delete, the error messages shown, and removing a card
 * from a list by server id.
 */
package systems.belvivio.app.recordings

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Les décisions que les actions d'une carte prennent seules, hors de toute vue : ce que l'on
 * garde dans la liste quand le serveur a parlé, et ce que l'on en dit.
 */
object CardActions {

    // Clés d'action, propres à chaque carte.
    fun pinKey(serverId: String) = "epingler:$serverId"
    /**
     * Prefixed with the server id so each card gets its own key.
     */
    fun deleteKey(serverId: String) = "supprimer:$serverId"

    // Une erreur 404 : la carte était déjà supprimée.
    fun alreadyGone(code: Int?, error: String?) = error != null && code == 404

    /**
     * Outcome of a delete once the server has replied.
     */
    enum class AfterDelete { RESTORE, FAILED, ERASED, NOTHING }

    // Après une annulation, une erreur ne demande plus rien ; sans annulation, elle se signale.
    fun afterDelete(error: String?, trashed: Boolean, undone: Boolean): AfterDelete = when {
        // An error takes precedence: silent if the user already undid, reported otherwise. Without
        // an error, an item not trashed is erased, and a trashed one is restored only after an
        // undo.
        error != null -> if (undone) AfterDelete.NOTHING else AfterDelete.FAILED
        !trashed -> AfterDelete.ERASED
        undone -> AfterDelete.RESTORE
        else -> AfterDelete.NOTHING
    }

    fun deleteFailed(error: String) =
        "Suppression impossible : ${error.trim()}"

    /**
     * Picks the pin or unpin message from on and appends the trimmed error.
     */
    fun pinFailed(on: Boolean, error: String) =
        L.t(if (on) R.string.card_actions_epinglage_impossible else R.string.card_actions_desepinglage_impossible) + error.trim()

    /**
     * Drops every entry whose id matches, not just the first.
     */
    fun <R> without(list: List<R>, serverId: String, id: (R) -> String): List<R> =
        list.filter { id(it) != serverId }
}
