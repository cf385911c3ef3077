/*
 * Maps a tapped notice to the screen it should open. The kind is checked first, and the target
 * field is used only for kinds not in the list. Kinds tied to a recording go through a helper that
 * falls back to Home when the notice has no recording id. A missing optional field picks a broader
 * screen instead of failing. Texts supplies the messages shown when the destination no longer
 * exists.
 */
package systems.belvivio.app.notices

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Où mène un avis touché : d'abord selon son genre (`kind`), puis, pour un
 * genre inconnu, selon sa cible (`target`).
 */
object NoticeTarget {
  /** L'écran vers lequel l'avis renvoie. */
  sealed class Target {
    /** La fiche d'un enregistrement, éventuellement sur un élément précis. */
    data class Fiche(
      val recordingId: String,
      val focus: FicheFocus? = null
    ) : Target()

    object Admin : Target()

    data class AssistantRead(val noticeId: String) : Target()

    data class AssistantLogin(val code: String) : Target()

    data class ReceiveCard(val serial: String) : Target()

    /** Un appareil précis, ou la liste des appareils quand aucun n'est désigné. */
    data class AddedDevice(val deviceId: String?, val gone: Boolean) : Target()

    object MemberDevices : Target()

    data class DeviceRequest(val requestId: String) : Target()

    data class MemberRequest(val requestId: String) : Target()

    object Update : Target()

    object Security : Target()

    object Conclave : Target()

    /** L'accueil, quand l'avis ne mène nulle part ailleurs. */
    object Home : Target()

    object SupportRequest : Target()
  }

  /**
   * Matching uses exact strings, so an unlisted kind falls to the target branch. Example: kind
   * "device_added" with id "abc:gone" and gone false gives AddedDevice(device, true). Kind
   * "device_approval" with request null and id "device:42" gives DeviceRequest("42"). In the
   * fallback, target "access" reads only n.gone, not the ":gone" suffix. A "card_shared" notice
   * without a serial opens the device list.
   */
  fun of(n: Notices.Notice): Target = when (n.kind) {
    "shared", "vaulted_by_theme" -> fiche(n, null)
    "comment" -> fiche(n, n.commentId?.let { FicheFocus.Comment(it) })
    "correction_ready", "correction_failed" -> fiche(n, FicheFocus.Correction)
    "document_ready", "document_failed" -> fiche(n, FicheFocus.Document(n.documentId))
    "support_request" -> Target.SupportRequest
    "device_added", "device_unlocked", "root_restored" ->
      Target.AddedDevice(n.device, n.gone || n.id.endsWith(":gone"))
    "clients_outdated" -> Target.MemberDevices
    "update_approval" -> Target.Update
    "second_factor_needed", "security_change" -> Target.Security
    "member_request", "request_answered", "member_security_change" -> Target.Conclave
    "card_returned", "card_taken_back", "card_received" -> Target.AddedDevice(null, false)
    "card_shared" -> n.serial?.let { Target.ReceiveCard(it) } ?: Target.AddedDevice(null, false)
    "assistant_read" -> Target.AssistantRead(n.id)
    "assistant_login" -> n.code?.let { Target.AssistantLogin(it) } ?: Target.Home
    "device_approval" -> Target.DeviceRequest(n.request ?: n.id.removePrefix("device:"))
    "member_approval" -> Target.MemberRequest(n.request ?: n.id.removePrefix("member:"))
    "expiry" -> Target.Admin
    "journal_anchor" -> Target.Admin
    // Genre inconnu : on se fie à la cible annoncée par l'avis.
    else -> when (n.target) {
      "recording" -> fiche(n, null)
      "base" -> Target.Conclave
      "conclave" -> Target.Conclave
      "access" -> Target.AddedDevice(n.device, n.gone)
      "update" -> Target.Update
      "security" -> Target.Security
      "support" -> Target.Admin
      else -> Target.Home
    }
  }

  /**
   * A Fiche is only built with a non-null recording id, and any recording kind without one opens
   * Home.
   */
  private fun fiche(notice: Notices.Notice, focus: FicheFocus?): Target =
    if (notice.recordingId != null) Target.Fiche(notice.recordingId, focus) else Target.Home

  /** Textes affichés quand ce vers quoi l'avis renvoie n'existe plus. */
  object Texts {
    /**
     * These are getters, so every read calls L.t again rather than reusing an earlier result.
     */
    val RECORDING_GONE: String get() = L.t(R.string.notice_target_recording_gone)
    val DEVICE_GONE: String get() = L.t(R.string.notice_target_device_gone)
    val REQUEST_GONE: String get() = L.t(R.string.notice_target_request_gone)
    val CORRECTION_GONE: String get() = L.t(R.string.notice_target_correction_gone)
    val COMMENT_GONE: String get() = L.t(R.string.notice_target_comment_gone)
    val DOCUMENT_GONE: String get() = L.t(R.string.notice_target_document_gone)
  }
}
