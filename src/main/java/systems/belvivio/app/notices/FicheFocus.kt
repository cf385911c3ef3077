/*
 * Turns a focus into a head:rest string and back, and decode returns null for unknown heads or
 * invalid values.
 */
package systems.belvivio.app.notices

sealed class FicheFocus {
    object Correction : FicheFocus()
    data class Document(val id: String?) : FicheFocus()
    data class Comment(val id: String) : FicheFocus()
    data class At(val seconds: Double, val turn: Int = -1) : FicheFocus()
    data class Version(val mode: String) : FicheFocus()

    fun encode(): String = when (this) {
        Correction -> "correction"
        is Document -> "document:${id ?: ""}"
        is Comment -> "comment:$id"
        is At -> "at:$seconds" + if (turn >= 0) "@$turn" else ""
        is Version -> "version:$mode"
    }

    companion object {
        fun decode(raw: String?): FicheFocus? {
            if (raw.isNullOrBlank()) return null
            val head = raw.substringBefore(':')
            // Without a colon, rest is empty, so a bare document decodes to Document(null), while
            // a bare comment or version yields null.
            val rest = raw.substringAfter(':', "")
            return when (head) {
                "correction" -> Correction
                "document" -> Document(rest.ifBlank { null })
                "comment" -> if (rest.isBlank()) null else Comment(rest)
                "at" -> {
                    val seconds = rest.substringBefore('@').toDoubleOrNull()
                    // Negative, NaN or infinite seconds reject the whole value instead of being
                    // clamped.
                    if (seconds == null || seconds < 0 || seconds.isNaN() || seconds.isInfinite()) {
                        null
                    } else {
                        // A missing, unparseable or negative turn becomes -1, the default that
                        // encode omits, so at:5@x gives At(5.0, -1).
                        val turn = rest.substringAfter('@', "").toIntOrNull()?.takeIf { it >= 0 } ?: -1
                        At(seconds, turn)
                    }
                }
                "version" -> if (rest.isBlank()) null else Version(rest)
                else -> null
            }
        }
    }
}
