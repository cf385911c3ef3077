/*
 * Keeps sealed drafts as one JSON object in the store, keyed by draft id. Every change reads the
 * whole object, edits one key and writes it all back. body() reshapes a draft for sending, where
 * the stored from field becomes version.
 */
package systems.belvivio.app.notes

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.PersistedChanges

/** Brouillons de coffre persistés *sous forme scellée* dans [store], en un seul
 * objet JSON indexé par identifiant de brouillon. Un store vide ou illisible vaut
 * un catalogue vide ; une entrée illisible est ignorée. */
class CoffreDrafts(private val store: PersistedChanges.Store) {
    data class Draft(
        val id: String,
        /** l'enveloppe scellée */
        val sealed: JsonObject,
        /** version de départ ; null = aucune */
        val from: String?,
        /** drapeau de conflit */
        val conflict: Boolean = false,
    )

    /**
     * A null store or text that is not a JSON object gives an empty object, so the next save
     * overwrites it.
     */
    private fun read(): JsonObject = try {
        JsonParser.parseString(store.read() ?: "{}").asJsonObject
    } catch (_: Throwable) { JsonObject() }

    fun all(): List<Draft> {
        val root = read()
        return root.entrySet().mapNotNull { (id, v) ->
            try {
                val o = v.asJsonObject
                // from is written only when non-null, so a missing key or JSON null reads back as
                // null; a missing conflict reads as false.
                Draft(
                    id = id,
                    sealed = o.getAsJsonObject("sealed"),
                    from = o.get("from")?.takeUnless { it.isJsonNull }?.asString,
                    conflict = o.get("conflict")?.asBoolean ?: false,
                )
            } catch (_: Throwable) { null }
        }
    }

    fun save(d: Draft) {
        val root = read()
        // An existing id is replaced whole.
        root.add(d.id, JsonObject().apply {
            add("sealed", d.sealed)
            d.from?.let { addProperty("from", it) }
            addProperty("conflict", d.conflict)
        })
        store.write(root.toString())
    }

    fun drop(id: String) {
        val root = read()
        root.remove(id)
        // Removing the last draft stores null, which read() turns back into an empty object.
        store.write(if (root.size() == 0) null else root.toString())
    }

    /** Le corps du brouillon : l'enveloppe scellée et sa version de départ
     * (JSON null si elle est absente). */
    fun body(d: Draft) = JsonObject().apply {
        add("sealed", d.sealed)
        if (d.from == null) add("version", JsonNull.INSTANCE) else addProperty("version", d.from)
    }

    /**
     * For example, 0, 408, 429 and 503 wait, while 404 does not.
     */
    companion object {
        /** Codes pour lesquels le brouillon attend la suite au lieu d'échouer. */
        fun waits(code: Int) = code == 0 || code == 408 || code == 429 || code >= 500
    }
}
