package systems.belvivio.app.reglages

/**
 * Un tag, avec son nom, sa couleur, son origine et ses droits.
 */
data class Tag(
    val id: String,
    val label: String,
    val color: String,
    val recognition: Recognition,
    val access: TagAccess,
    val post: TagPost,
    val parent: String? = null,
    val path: String = label,
    val depth: Int = 0,
    val conclaveTheme: ConclaveTheme? = null,
    val locked: Boolean = false,
    val sensitive: Sensitive? = null,
    /** La base d'où le tag vient, s'il y en a une. */
    val base: TagBase? = null,
    val scope: String = "conclave",
    /** Le tag est à moi. */
    val mine: Boolean = false,
    val ownerName: String? = null,
    val members: List<ThemeMember> = emptyList(),
    /** Si je peux corriger le tag lui-même ; nul quand ce droit n'est pas connu. */
    val canEditTag: Boolean? = null,
    val support: Boolean = false,
    /** Où est partagé le thème d'où ce tag vient, s'il l'est. */
    val sharing: ThemeSpaces.Sharing? = null,
    val confidentialDefault: Boolean = false,
    val privateTheme: Boolean = false,
)
