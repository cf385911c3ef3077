/*
 * Groups a tag's recap, pseudonymisation, retention, cloud and notification settings.
 */
package systems.belvivio.app.reglages

data class TagPost(
    val recapFormat: String?,
    val recapConsigne: String?,
    val pseudonymise: Boolean,
    val retentionDays: Int?,
    val noCloud: Boolean,
    val notify: List<String>,
)
