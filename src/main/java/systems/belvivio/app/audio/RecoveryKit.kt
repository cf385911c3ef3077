/*
 * Builds the text and decisions behind the recovery kit: the printable page, the status line and
 * which reminders to show, plus helpers that re-encode a raw kit string, read a JSON key list and
 * build a report body. Most functions are pure and take their state as arguments, so callers pass
 * in saved flags, versions, key ids and clock values. The key-list helpers wrap parsing in
 * runCatching, so malformed JSON yields null rather than throwing. The string lists, like NAME and
 * NOBODY, resolve through L.t on every read.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.audio.PqWrap

object RecoveryKit {

    /**
     * Each entry's texts are looked up once, when the enum is initialised; primary marks the one
     * reminder flagged as the main action.
     */
    enum class Nudge(val title: String, val detail: String, val action: String, val primary: Boolean) {
        SECOND_DEVICE(
            L.t(R.string.recovery_kit_ajoutez_second_appareil),
            L.t(R.string.recovery_kit_lenregistreur_mac_par_exemple_garde),
            L.t(R.string.recovery_kit_ajouter_appareil),
            primary = true,
        ),
        KIT(
            L.t(R.string.recovery_kit_telechargez_votre_kit_recuperation),
            L.t(R.string.recovery_kit_seul_moyen_relire_vos_textes),
            L.t(R.string.recovery_kit_telecharger_kit),
            primary = false,
        ),
        KIT_V2(
            L.t(R.string.recovery_kit_new_kit_title),
            L.t(R.string.recovery_kit_new_kit_detail),
            L.t(R.string.recovery_kit_telecharger_kit),
            primary = false,
        ),
    }

    const val LATER_DAYS = 3L

    const val QR_PREFIX = "conclave-secours:1:"
    const val WARNING_TITLE = "Attention"

    val NAME get() = L.t(R.string.recovery_kit_kit_recuperation)
    val NOBODY get() = L.t(R.string.recovery_kit_sans_ce_kit_ni_autre)
    val WARNING: List<String> get() = listOf(
        L.t(R.string.recovery_kit_ce_kit_ouvre_tout_ce),
        L.t(R.string.recovery_kit_si_vous_perdez_vos_appareils),
        L.t(R.string.recovery_kit_meilleur_secours_reste_second_appareil),
    )
    val WHAT: List<String> get() = listOf(
        L.t(R.string.recovery_kit_rouvre_vos_textes_personnels_votre),
        L.t(R.string.recovery_kit_seul_ce_telephone_conclave_nen),
        NOBODY,
    )
    val KEEP: List<String> get() = listOf(
        L.t(R.string.recovery_kit_imprime_ou_pdf_hors_ligne),
        L.t(R.string.recovery_kit_range_comme_cle_il_ouvre),
        L.t(R.string.recovery_kit_jamais_envoye_par_mail_ni),
    )
    val RESTORE: List<String> get() = listOf(
        L.t(R.string.recovery_kit_nouvel_appareil_lie_par_ladministrateur),
        L.t(R.string.recovery_kit_parametres_cles_audio_restaurer_avec),
        L.t(R.string.recovery_kit_qr_scanne_ou_code_tape),
    )

    fun qrPayload(code: String): String = RecoveryCode.qr(code)

    /**
     * Returns null for null input or when RecoveryCode.read finds no kit. Otherwise it re-encodes
     * the kit in its own format: version 2 uses both keys, and any other version uses the X25519
     * key alone.
     */
    fun codeFrom(raw: String?): String? {
        if (raw == null) return null
        val kit = RecoveryCode.read(raw).kit ?: return null
        return try {
            if (kit.version == 2) RecoveryCode.encodeV2(kit.x25519, kit.pq!!)
            else RecoveryCode.encode(kit.x25519)
        } finally {
            // The finally block wipes the kit even if encoding throws, so the key material is
            // cleared on every path.
            kit.wipe()
        }
    }

    /**
     * False for null, and true only when read classifies the input as Newer.
     */
    fun newer(raw: String?): Boolean = raw != null && RecoveryCode.read(raw) is RecoveryCode.Read.Newer

    // First non-revoked key whose public value matches, reduced to its PQ key id.
    fun servedPqKid(keys: JsonArray?, s: String?): String? = runCatching {
        // Any exception, whether from a malformed entry, pqOf or kid, becomes null through
        // getOrNull.
        if (keys == null || s == null) return@runCatching null
        val owner = keys.filter { it.isJsonObject }.map { it.asJsonObject }
            .firstOrNull {
                // An entry whose status starts with the "révoqu" prefix is skipped, while a
                // missing or non-string status still counts as live.
                it["public"]?.takeIf { p -> p.isJsonPrimitive }?.asString == s &&
                    it["status"]?.takeIf { p -> p.isJsonPrimitive }?.asString?.startsWith("révoqu") != true
            }
        val pq = owner?.let { HybridKeys.pqOf(it) }
        pq?.let { PqWrap.kid(it) }
    }.getOrNull()

    /**
     * Only version 2 with both ids yields the JSON object. For example, version 1, or version 2
     * with a null pqKid, gives "{}".
     */
    fun reportBody(version: Int, kid: String?, pqKid: String?): String =
        if (version == 2 && kid != null && pqKid != null) {
            JsonObject().apply {
                addProperty("version", 2)
                addProperty("kid", kid)
                addProperty("pq_kid", pqKid)
            }.toString()
        } else "{}"

    /**
     * Trims whitespace, strips every trailing slash and lowercases, so equal addresses give equal
     * marks. For example, " Alpha/ " with version 2 and body "{}" gives "alpha|2|{}".
     */
    fun reportedMark(conclave: String, version: Int, body: String): String =
        conclave.trim().trimEnd('/').lowercase() + "|" + version + "|" + body

    /**
     * When canV2 is false, saved alone decides. When it is true, the saved kit must be version 2,
     * and both saved ids must be non-null and equal the current ones. For example, saved=true,
     * canV2=true and savedVersion=1 gives false.
     */
    fun savedCovers(
        saved: Boolean,
        savedVersion: Int,
        savedKid: String?,
        savedPqKid: String?,
        kid: String?,
        pqKid: String?,
        canV2: Boolean,
    ): Boolean =
        saved && (!canV2 || (savedVersion == 2 && savedKid != null && savedKid == kid && savedPqKid != null && savedPqKid == pqKid))

    fun keepKitSeed(kitPqKid: String?, servedPqKid: String?): Boolean =
        kitPqKid != null && (servedPqKid == null || servedPqKid == kitPqKid)

    data class Page(
        val title: String,
        val facts: List<String>,
        val code: String,
        val warning: List<String>,
        val groups: List<Pair<String, List<String>>>,
    )

    fun page(
        code: String,
        fingerprint: String?,
        conclave: String?,
        who: String?,
        date: String,
        pqFingerprint: String? = null,
    ): Page {
        /**
         * Blank who or conclave values and null fingerprints are dropped, and the date line is
         * always last, so facts holds one to five entries.
         */
        val facts = listOfNotNull(
            who?.takeIf { it.isNotBlank() }?.let { L.t(R.string.recovery_kit_membre, it) },
            conclave?.takeIf { it.isNotBlank() }?.let { "Conclave · $it" },
            fingerprint?.let { L.t(R.string.recovery_kit_empreinte_cle, it) },
            pqFingerprint?.let { L.t(R.string.recovery_kit_empreinte_pq, it) },
            L.t(R.string.recovery_kit_fait, date),
        )
        return Page(
            title = NAME,
            facts = facts,
            code = code,
            warning = WARNING,
            groups = listOf(
                L.t(R.string.recovery_kit_ce_quil_fait) to WHAT,
                L.t(R.string.recovery_kit_garder) to KEEP,
                L.t(R.string.recovery_kit_pour_restaurer) to RESTORE,
            ),
        )
    }

    /**
     * Counts keys that are not revoked and are either the owner or a device whose trusted field is
     * true. Null input, a missing keys array or any parse failure returns null, which stays
     * distinct from a count of zero.
     */
    fun approvedDevices(keysJson: String?): Int? = runCatching {
        keysJson ?: return@runCatching null
        val keys = JsonParser.parseString(keysJson).asJsonObject.getAsJsonArray("keys") ?: return@runCatching null
        keys.count { el ->
            val o = el.asJsonObject
            val role = o["role"]?.takeIf { it.isJsonPrimitive }?.asString
            val status = o["status"]?.takeIf { it.isJsonPrimitive }?.asString
            !(status != null && status.startsWith("révoqu")) && when (role) {
                "owner" -> true
                "device" -> o["trusted"]?.asBoolean == true
                else -> false
            }
        }
    }.getOrNull()

    /**
     * Null when own or keysJson is null or when parsing fails; otherwise the result compares
     * AgentApproval.ownerOf's answer with own.
     */
    fun ownerOnConclave(keysJson: String?, own: String?): Boolean? = runCatching {
        own ?: return@runCatching null
        val keys = JsonParser.parseString(keysJson ?: return@runCatching null).asJsonObject
            .getAsJsonArray("keys") ?: return@runCatching null
        AgentApproval.ownerOf(keys) == own
    }.getOrNull()

    fun status(hasKey: Boolean, kitSaved: Boolean, devices: Int?, onConclave: Boolean? = null, kitOld: Boolean = false): String {
        // The placement part appears only when onConclave is known and a key exists. For example,
        // hasKey=true, onConclave=true, kitSaved=true, kitOld=false and devices=2 joins three
        // parts with " · ".
        val place = if (onConclave == null || !hasKey) null
            else if (onConclave) L.t(R.string.recovery_kit_cle_sur_conclave) else L.t(R.string.recovery_kit_cle_pas_sur_conclave)
        return listOfNotNull(
            place,
            when {
                // The order of these cases matters: without a key the kit state is ignored, and an
                // old saved kit takes precedence over the plain saved text.
                !hasKey -> L.t(R.string.recovery_kit_pas_encore_cle_sur_ce)
                kitSaved && kitOld -> L.t(R.string.recovery_kit_new_kit_to_download)
                kitSaved -> L.t(R.string.recovery_kit_kit_range)
                else -> L.t(R.string.recovery_kit_kit_telecharger)
            },
            devices?.let { devicesLabel(it) },
        ).joinToString(" · ")
    }

    /**
     * Any n of 1 or less, zero included, takes the singular label.
     */
    fun devicesLabel(n: Int): String =
        if (n > 1) L.t(R.string.recovery_kit_appareils_approuves, n) else L.t(R.string.recovery_kit_1_appareil_approuve)

    fun nudges(
        linked: Boolean,
        hasKey: Boolean,
        kitSaved: Boolean,
        kitDismissed: Boolean,
        devices: Int?,
        deviceDismissed: Boolean,
        laterUntilMs: Long,
        nowMs: Long,
        kitOld: Boolean = false,
        kitV2Dismissed: Boolean = false,
    ): List<Nudge> {
        // Nothing is shown when the device is unlinked, has no key, or is inside the snooze window
        // before laterUntilMs.
        if (!linked || !hasKey || nowMs < laterUntilMs) return emptyList()
        // For example, devices=1 and kitSaved=false with no dismissals yields SECOND_DEVICE then
        // KIT. KIT and KIT_V2 never appear together because they need opposite kitSaved values,
        // and a null devices count suppresses SECOND_DEVICE.
        return listOfNotNull(
            Nudge.SECOND_DEVICE.takeIf { devices != null && devices < 2 && !deviceDismissed },
            Nudge.KIT.takeIf { !kitSaved && !kitDismissed },
            Nudge.KIT_V2.takeIf { kitSaved && kitOld && !kitV2Dismissed },
        )
    }
}
