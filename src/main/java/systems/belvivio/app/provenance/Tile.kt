package systems.belvivio.app.provenance

// Une tuile de provenance : origine, stockage, accès.
data class Tile(
    val from: String,
    val stored: String,
    val access: String,
)
