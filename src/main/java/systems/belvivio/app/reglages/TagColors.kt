/*
 * Maps each of eight named tag hues to a colour Int, falling back to gris for unknown names.
 */
package systems.belvivio.app.reglages

/**
 * Les huit teintes d'un tag, indexées par leur nom (`"cardinal"`).
 */
object TagColors {
    /**
     * mapOf keeps insertion order, so NAMES lists the palette in exactly this order.
     */
    private val MAP: Map<String, Int> = mapOf(
        "cardinal" to 0xFFB3262E.toInt(),
        "ardoise" to 0xFF5B6E82.toInt(),
        "olive" to 0xFF7C8A3A.toInt(),
        "ocre" to 0xFFC28A2C.toInt(),
        "prune" to 0xFF84507F.toInt(),
        "bleu" to 0xFF3F72B5.toInt(),
        "sable" to 0xFFB49A6C.toInt(),
        "gris" to 0xFF8C8C8C.toInt(),
    )

    /** L'ordre de la palette. */
    val NAMES: List<String> = MAP.keys.toList()

    /**
     * Unknown names, including the empty string, return the gris colour, so this lookup never
     * throws.
     */
    fun of(name: String): Int = MAP[name] ?: MAP.getValue("gris")

    /** Le nom affiché, capitale d'abord. */
    fun label(name: String): String = name.replaceFirstChar { it.uppercase() }
}
