package systems.belvivio.app.reglages

/** A member a personal theme is shared with: their id and the name shown for them. */
data class ThemeMember(val id: String, val name: String)
