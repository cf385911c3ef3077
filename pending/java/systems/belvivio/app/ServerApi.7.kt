/*
 * Groups immutable value types for server data: conclave records, text edits and result wrappers
 * that pair an optional payload with an optional error string. Fetch is private, so only code
 * inside ServerApi can build or read it.
 */
package systems.belvivio.app

import com.google.gson.JsonObject
import systems.belvivio.app.fichiers.Fichiers

// Nested data holders for conclaves, edits, fetch results and file results.
object ServerApi {

    data class Conclave(
            val id: String,
            val name: String,
            val role: String,
            val active: Boolean,
            val members: Int? = null,
            val kind: String? = null,
            val status: String? = null,
            val lastSeenAt: String? = null,
            val running: Int = 0,
            val serves: String? = null,
            val audioDays: Int? = null,
            val logoUrl: String? = null
    ) {
        /**
         * True only when kind is exactly "noeud"; a null kind gives false.
         */
        val isNode: Boolean get() = kind == "noeud"
    }

    data class Edit(val index: Int, val text: String, val before: String, val speaker: String? = null)

    /**
     * Because bytes is an array, the generated equals and hashCode compare it by reference, not
     * content.
     */
    private data class Fetch(
            val body: String? = null,
            val error: String? = null,
            val bytes: ByteArray? = null,
            val type: String? = null,
            val code: Int = 0,
            val errorBody: String? = null
    )

    /**
     * The gone flag is kept apart from error, and every field has a default, so FileFetch()
     * carries nothing.
     */
    data class FileFetch(val sealed: JsonObject? = null, val error: String? = null, val gone: Boolean = false)

    data class FileSent(val file: Fichiers.Fichier? = null, val error: String? = null)

    /**
     * The missing flag is kept apart from error.
     */
    data class FilesResult(val listing: Fichiers.Listing? = null, val error: String? = null, val missing: Boolean = false)

}
