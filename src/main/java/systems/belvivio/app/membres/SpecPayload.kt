package systems.belvivio.app.membres

/** Une portée-spec d'un accès : la version lue pour un thème, avec sa consigne éventuelle. */
data class SpecPayload(val theme: String, val version: String, val consigne: String? = null)
