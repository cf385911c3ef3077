package systems.belvivio.app.reglages

/**
 * L'état du thème Conclave qui apparaît dans les réglages : s'il est imposé, d'où il est hérité,
 * s'il est activé pour moi et si je peux le désactiver.
 */
data class ConclaveTheme(
    val imposed: Boolean,
    val inheritedFrom: String?,
    val enabledForMe: Boolean,
    val canDisable: Boolean,
)
