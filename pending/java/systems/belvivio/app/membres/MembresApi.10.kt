/*
 * Data models describing the sharing state of one recording. Sharing holds the owner, the members,
 * suggested people, a link count and the available versions. Sharing.label looks a version id up
 * in its own list first and only then falls back to versionLabel.
 */
package systems.belvivio.app.membres

import systems.belvivio.app.ServerApi

class MembresApi() {

  // ===== Modèles Partage =====

  data class Sharing(
    val recordingId: String,
    val owner: ServerApi.Owner?,
    val mine: Boolean,
    val canShare: Boolean,
    val conclave: Boolean,
    val members: List<MembresApi.Shared>,
    val suggestions: List<MembresApi.Suggestion>,
    val links: Int,
    val conclaveVersion: String? = null,
    val versions: List<MembresApi.Version> = MembresApi.DEFAULT_VERSIONS,
    val sealed: Boolean = false,
    val groups: List<MembresApi.Group> = emptyList(),
  ) {

    // Libellé d'une version par son id (liste connue du serveur, repli sur versionLabel).
    fun label(version: String): String = versions.firstOrNull { it.id == version }?.label ?: MembresApi.versionLabel(version)
  }

  /**
   * Unless the constructor says otherwise, each member gets the "complete" version and no edit
   * right.
   */
  data class Shared(
    val id: String,
    val name: String,
    val avatar: MembresApi.Avatar,
    val at: String?,
    val version: String = "complete",
    val edit: Boolean = false,
  )

  data class Suggestion(val id: String, val name: String, val avatar: MembresApi.Avatar, val reason: String)

  data class TotpSetup(val secret: String, val grouped: String, val uri: String)

  /**
   * Sharing.label matches these ids against a member's version string.
   */
  data class Version(val id: String, val label: String)
}
