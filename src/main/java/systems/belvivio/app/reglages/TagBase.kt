/*
 * Describes the base a tag comes from, with an optional kind.
 */
package systems.belvivio.app.reglages

/**
 * La base d'où un tag vient. `kind` vaut `"conclave"` pour une base conclave.
 */
data class TagBase(val id: String, val name: String?, val members: Int, val kind: String? = null) {
    /**
     * Both a null kind and any other value give false.
     */
    val isConclave: Boolean get() = kind == "conclave"
}
