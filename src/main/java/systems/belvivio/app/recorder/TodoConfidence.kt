package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/**
 * Niveau de confiance d'une action.
 */
object TodoConfidence {
    enum class Level(val label: String) {
        HAUTE("haute"),
        MOYENNE("moyenne"),
        BASSE("basse"),
    }

    /** Niveau de confiance de l'action, ou null. */
    fun of(todo: ServerApi.Todo): Level? = parse(todo.confidence)

    /**
     * Normalise les niveaux francais / anglais / nombre decimal.
     *
     * Une valeur inconnue donne null.
     */
    fun parse(raw: String?): Level? {
        val value = raw?.trim()?.lowercase() ?: return null
        // A comma decimal separator is accepted. "0,9" gives HAUTE, "0.7" gives MOYENNE and "0.2"
        // gives BASSE. Out-of-range numbers also map, so "85" gives HAUTE.
        value.replace(',', '.').toDoubleOrNull()?.let {
            return when {
                it >= 0.85 -> Level.HAUTE
                it >= 0.60 -> Level.MOYENNE
                else -> Level.BASSE
            }
        }
        // Matching is case-insensitive because of the earlier lowercase(), so "High" gives HAUTE.
        return when (value) {
            "haute", "high" -> Level.HAUTE
            "moyenne", "medium" -> Level.MOYENNE
            "basse", "low" -> Level.BASSE
            else -> null
        }
    }
}
