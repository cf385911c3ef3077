/*
 * Reads the served keyring into agents and the owner's key, then splits active agents by comparing
 * each served public key with the name-to-key map of approvals. A mismatch or a missing approval
 * means approval is due, and an exact match means wrapping may go ahead. toApprove and wrapFor
 * never return the same agent, and revoked agents appear in neither.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Les agents extraits du trousseau servi.
 *
 * `public` est la clé pour laquelle on enroule ; c'est elle qu'on compare pour savoir si un agent
 * a déjà été approuvé sous ce nom. Une clé au statut « révoquée » rend l'agent inactif.
 */
object AgentApproval {

    /**
     * Rows that are not objects, are not of role agent, or lack a name or public key are dropped.
     * A missing status leaves the agent active.
     */
    fun agentsOf(keys: JsonArray): List<ServedAgent> = keys
        .filter { it.isJsonObject }
        .map { it.asJsonObject }
        .filter { it.str("role") == "agent" }
        .mapNotNull { row ->
            ServedAgent(
                name = row.str("name") ?: return@mapNotNull null,
                public = row.str("public") ?: return@mapNotNull null,
                kid = row.str("kid"),
                active = row.str("status") != "révoquée",
            )
        }

    /** La clé publique du propriétaire dans le trousseau servi, ou null s'il n'y figure pas. */
    fun ownerOf(keys: JsonArray): String? = keys
        .filter { it.isJsonObject }
        .map { it.asJsonObject }
        .firstOrNull { it.str("name") == "owner" }
        ?.str("public")

    /**
     * Vrai quand on détient une clé propre et que le serveur en sert une autre (ou aucune).
     */
    fun ownerNeedsRegister(served: String?, own: String?): Boolean = own != null && served != own

    /** Les agents actifs dont la clé servie n'est pas celle qu'on a approuvée. */
    fun toApprove(served: List<ServedAgent>, approved: Map<String, String>): List<ServedAgent> =
        served.filter { it.active && approved[it.name] != it.public }

    /** Les agents actifs dont la clé servie est exactement celle qu'on a approuvée. */
    fun wrapFor(served: List<ServedAgent>, approved: Map<String, String>): List<ServedAgent> =
        served.filter { it.active && approved[it.name] == it.public }

    /**
     * Returns null for an absent key, a JSON null, an array or an object; a number or boolean
     * comes back as its string form.
     */
    private fun JsonObject.str(key: String): String? {
        val value: JsonElement? = this[key]
        return if (value == null || !value.isJsonPrimitive) null else value.asString
    }
}
