package systems.belvivio.app.membres

/** Les rôles d'un membre, tels que le serveur les écrit. */
object Roles {
    /** Le responsable de l'espace : celui qui l'a ouvert. */
    const val LEAD = "lead"
    const val ADMIN = "admin"

    /** Le responsable et les administrateurs invitent ; les autres membres non. */
    fun canInvite(role: String): Boolean = role == LEAD || role == ADMIN
}
