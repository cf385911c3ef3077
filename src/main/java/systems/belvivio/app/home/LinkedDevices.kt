/*
 * Turns the server's linked-device list into the Devices tab's groups and texts, with no view
 * code. Devices are split into three lists by kind, and the localized strings for each device are
 * picked mostly by its kind. nickname applies the same trim and cap as DeviceNames.set, so
 * renameDone reports the outcome of what will actually be stored.
 */
package systems.belvivio.app.home

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recordings.Recordings

/**
 * The Devices tab's wording and grouping, as pure functions; the screen is [DevicesPage].
 */
object LinkedDevices {

    /** Linked devices split by kind: recorders (Macs), assistants, and phones with other devices. */
    data class Groups(
        val recorders: List<ServerApi.LinkedDevice>,
        val assistants: List<ServerApi.LinkedDevice>,
        val others: List<ServerApi.LinkedDevice>,
    )

    /**
     * The may and unlinkTitle whens cover MAC, ASSISTANT, PHONE and OTHER with no else, so each
     * device lands in exactly one group. Each group keeps the input order.
     */
    fun group(devices: List<ServerApi.LinkedDevice>): Groups = Groups(
        recorders = devices.filter { it.kind == ServerApi.LinkedDevice.Kind.MAC },
        assistants = devices.filter { it.kind == ServerApi.LinkedDevice.Kind.ASSISTANT },
        others = devices.filter {
            it.kind == ServerApi.LinkedDevice.Kind.PHONE || it.kind == ServerApi.LinkedDevice.Kind.OTHER
        },
    )

    /** The line under a device's name: its label, when it was linked, then when it was last seen. */
    fun detail(d: ServerApi.LinkedDevice, locale: Locale = L.locale()): String {
        // When createdAt does not parse, the linked part is dropped entirely.
        val linked = Recordings.parseDate(d.createdAt)?.let {
            L.t(R.string.linked_devices_lie) + SimpleDateFormat("d MMM", locale).format(Date(it))
        }
        // The seen part always exists, falling back to the never-seen text, so the line is never
        // empty.
        val seen = (Recordings.parseDate(d.lastSeenAt)
            ?.let { L.t(R.string.linked_devices_vu) + SimpleDateFormat("d MMM, HH:mm", locale).format(Date(it)) })
            ?: L.t(R.string.linked_devices_jamais_vu)
        // Null parts are skipped before joining. A device with no label and no parsed createdAt
        // shows only the seen part, with no separator.
        return listOfNotNull(d.label, linked, seen).joinToString(" · ")
    }

    /** What a device of this kind can do. */
    fun may(d: ServerApi.LinkedDevice): String = when (d.kind) {
        ServerApi.LinkedDevice.Kind.MAC -> L.t(R.string.linked_devices_enregistre_lit_vos_enregistrements)
        ServerApi.LinkedDevice.Kind.ASSISTANT ->
            L.t(R.string.linked_devices_lit_transcriptions_que_vous_lui)
        ServerApi.LinkedDevice.Kind.PHONE -> L.t(R.string.linked_devices_enregistre_lit_gere_votre_compte)
        ServerApi.LinkedDevice.Kind.OTHER -> L.t(R.string.linked_devices_accede_votre_compte)
    }

    /** The device's identifier line. */
    fun identifier(d: ServerApi.LinkedDevice): String = L.t(R.string.linked_devices_identifiant, d.id)

    /** The nickname a typed name becomes: trimmed, and kept to the shared device-name budget. */
    fun nickname(typed: String): String = typed.trim().take(DeviceNames.MAX)

    /** The message after a rename: name removed when the nickname is empty, else name saved. */
    fun renameDone(typed: String): String =
        L.t(if (nickname(typed).isEmpty()) R.string.linked_devices_nom_retire else R.string.device_enrol_activity_nom_enregistre)

    /** The unlink dialog title. */
    fun unlinkTitle(d: ServerApi.LinkedDevice): String = when (d.kind) {
        ServerApi.LinkedDevice.Kind.MAC -> L.t(R.string.linked_devices_delier_ce_mac)
        ServerApi.LinkedDevice.Kind.ASSISTANT -> L.t(R.string.linked_devices_delier_cet_assistant)
        ServerApi.LinkedDevice.Kind.PHONE -> L.t(R.string.linked_devices_delier_ce_telephone)
        ServerApi.LinkedDevice.Kind.OTHER -> L.t(R.string.linked_devices_delier_cet_appareil)
    }

    /** What unlinking costs. */
    fun unlinkEffects(d: ServerApi.LinkedDevice): List<String> = when (d.kind) {
        // Macs and assistants each get their own costs, while PHONE and OTHER share the else list.
        ServerApi.LinkedDevice.Kind.MAC -> listOf(
            L.t(R.string.linked_devices_il_n_envoie_plus_rien),
            L.t(R.string.linked_devices_ses_enregistrements_deja_envoyes_restent),
        )
        ServerApi.LinkedDevice.Kind.ASSISTANT -> listOf(
            L.t(R.string.linked_devices_il_ne_lit_plus_vos),
            L.t(R.string.linked_devices_sa_cle_est_retiree_conclave),
        )
        else -> listOf(
            L.t(R.string.linked_devices_il_n_plus_acces_conclave),
            L.t(R.string.linked_devices_vos_enregistrements_restent),
        )
    }

    /** How to link the device again. */
    val RELINK get() = L.t(R.string.linked_devices_pour_relier_nouveau_code_appairage)
}
