/*
 * Persists recovery-kit follow-up state in a private SharedPreferences file and feeds it to
 * RecoveryKit's decision functions. The readers map a stored -1 default to null, meaning never
 * observed; nudges and status combine these values with AudioKeyVault and AppSettings state.
 * refreshDevices is the network path: at most every ten minutes it fetches the key list, stores
 * the device count and Conclave presence, then calls report. report posts the kit report only when
 * its mark differs from the last accepted one. later and dismiss store the user's answers, which
 * nudges reads back.
 */
package systems.belvivio.app.settings

import android.content.Context
import systems.belvivio.app.AppSettings
import systems.belvivio.app.ConclaveTarget
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.PeerKey
import systems.belvivio.app.audio.RecoveryKit

/**
 * Mémoire du suivi du kit : ce que l'appareil a constaté (nombre d'appareils,
 * présence sur Conclave, dernier rapport accepté) et le cycle des
 * propositions (reporter, ne plus proposer).
 */
object RecoveryKitStore {

    private const val PREFS = "recovery_kit"
    private const val DEVICES = "devices"
    /**
     * Time of the last device count that parsed successfully; refreshDevices compares against it
     * to throttle fetches.
     */
    private const val DEVICES_AT = "devices_at"

    // Intervalle minimal entre deux relevés des appareils (10 min).
    private const val REFRESH_MS = 600_000L

    // Marque du dernier rapport accepté par le serveur : on ne renvoie pas le
    // même.
    private const val REPORTED = "kit_reported"
    /**
     * Stored as the Int 1 or 0, so that an absent key can mean not yet observed.
     */
    private const val ON_CONCLAVE = "on_conclave"

    //  - LATER_UNTIL : « plus tard », échéance à 72 h ;
    //  - <nudge>_dismissed : « ne plus proposer », une clé par proposition.
    private const val KIT_DISMISSED = "kit_dismissed"
    private const val KIT_V2_DISMISSED = "kit_v2_dismissed"
    private const val DEVICE_DISMISSED = "device_dismissed"
    private const val LATER_UNTIL = "later_until"

    /**
     * Going through applicationContext gives the same preferences file whichever component passes
     * the context.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Nombre d'appareils autorisés au dernier constat, ou null si on ne l'a
     *  jamais vérifié. */
    fun devices(context: Context): Int? {
        // -1 is only the absent default, since stored counts come from a parsed count; a negative
        // read means never fetched.
        val count = prefs(context).getInt(DEVICES, -1)
        return if (count < 0) null else count
    }

    /** Si l'appareil de Conclave est parmi ces appareils, vrai ou faux. Null =
     *  pas encore constaté. */
    fun onConclave(context: Context): Boolean? {
        val value = prefs(context).getInt(ON_CONCLAVE, -1)
        return if (value < 0) null else value == 1
    }

    /** Mémorise, sauf quand la cible Conclave est forcée. */
    fun setOnConclave(context: Context, on: Boolean) {
        // While the target is overridden nothing is written, so the earlier value, or null, stays
        // in place.
        if (ConclaveTarget.overridden) return
        prefs(context).edit().putInt(ON_CONCLAVE, if (on) 1 else 0).apply()
    }

    /** Les propositions dues maintenant. Vide = rien à proposer. */
    fun nudges(context: Context, nowMs: Long = System.currentTimeMillis()): List<RecoveryKit.Nudge> {
        val vault = AudioKeyVault(context)
        val p = prefs(context)
        // hasKey is false whenever a peer key is pinned, the same condition under which report
        // returns early.
        return RecoveryKit.nudges(
            linked = AppSettings(context).isConfigured,
            hasKey = vault.hasKey && PeerKey.pinned(context) == null,
            kitSaved = vault.recoverySaved,
            kitDismissed = p.getBoolean(KIT_DISMISSED, false),
            devices = devices(context),
            deviceDismissed = p.getBoolean(DEVICE_DISMISSED, false),
            laterUntilMs = p.getLong(LATER_UNTIL, 0L),
            nowMs = nowMs,
            kitOld = vault.kitOld,
            kitV2Dismissed = p.getBoolean(KIT_V2_DISMISSED, false),
        )
    }

    /** « Plus tard » : plus de bandeau, mais reviendra dans trois jours. */
    fun later(context: Context, nowMs: Long = System.currentTimeMillis()) {
        // 259,200,000 ms is 72 hours. Pressing again overwrites the deadline from the new now
        // rather than extending the old one.
        prefs(context).edit().putLong(LATER_UNTIL, nowMs + 259_200_000L).apply()
    }

    /** Cette proposition ne reviendra plus. */
    fun dismiss(context: Context, nudge: RecoveryKit.Nudge) {
        // The when is exhaustive over the enum, so adding a Nudge value will not compile until it
        // has its own key.
        val key = when (nudge) {
            RecoveryKit.Nudge.KIT -> KIT_DISMISSED
            RecoveryKit.Nudge.KIT_V2 -> KIT_V2_DISMISSED
            RecoveryKit.Nudge.SECOND_DEVICE -> DEVICE_DISMISSED
        }
        prefs(context).edit().putBoolean(key, true).apply()
    }

    /** Le « où en suis-je », calculé des mêmes sources que les propositions. */
    fun status(context: Context): String {
        val vault = AudioKeyVault(context)
        return RecoveryKit.status(
            hasKey = vault.hasKey,
            kitSaved = vault.recoverySaved,
            devices = devices(context),
            onConclave = onConclave(context),
            kitOld = vault.kitOld,
        )
    }

    /**
     * Le corps du rapport : 2 et les deux identifiants du kit enregistré s'ils
     * sont connus, sinon 1.
     */
    fun reportBody(context: Context): String {
        val kids = AudioKeyVault(context).savedKitKids()
        return RecoveryKit.reportBody(
            if (kids == null) 1 else 2,
            kids?.first,
            kids?.second,
        )
    }

    /**
     * Envoie le rapport au serveur s'il a changé depuis le dernier accepté.
     * Silencieux en cas d'échec.
     */
    fun report(context: Context) {
        val vault = AudioKeyVault(context)
        val settings = AppSettings(context)
        if (!vault.recoverySaved || !settings.isConfigured || PeerKey.pinned(context) != null) return
        val body = reportBody(context)
        // La marque dépend du serveur, de la version du kit et du corps.
        val mark = RecoveryKit.reportedMark(settings.baseUrl, vault.recoveryVersion, body)
        val p = prefs(context)
        // Same mark as the last accepted report, so no request is made and repeated calls cost
        // nothing.
        if (p.getString(REPORTED, null) == mark) return
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        // A thrown call becomes code 0, which matches neither range below, so nothing is recorded
        // and the next call tries again.
        val code = runCatching {
            api.call("POST", "/api/conclave/setup/recovery-kit", body).code
        }.getOrDefault(0)
        // Only a 2xx stores the mark; any other result leaves the old mark, so the full report is
        // sent again next time.
        if (code in 200..299) {
            p.edit().putString(REPORTED, mark).apply()
            return
        }
        // Refusé (4xx) : on se replie sur un rapport vide.
        if (body != "{}" && code in 400..499) {
            runCatching { api.call("POST", "/api/conclave/setup/recovery-kit", "{}") }
        }
    }

    /**
     * Relève le nombre d'appareils et la présence sur Conclave, au plus toutes
     * les 10 minutes, puis envoie le rapport. Retourne vrai seulement si l'un
     * des deux a changé.
     */
    fun refreshDevices(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        val settings = AppSettings(context)
        if (!settings.isConfigured) return false
        val p = prefs(context)
        // A DEVICES_AT of 0 lets the first call through. Called 5 minutes after a fetch, 300,000 <
        // 600,000, so it returns false.
        if (nowMs - p.getLong(DEVICES_AT, 0L) < REFRESH_MS) return false
        // Unlike report, exceptions from this request are not caught here and reach the caller.
        val body = ServerApi(settings.baseUrl, settings.deviceToken)
            .call("GET", "/api/audio/keys").body
        // An unparseable body stores nothing and leaves DEVICES_AT unchanged, so the next call
        // fetches again.
        val count = RecoveryKit.approvedDevices(body) ?: return false
        // Snapshot taken before writing, so the result compares old and new pairs, including a
        // change from null to a value.
        val before = devices(context) to onConclave(context)
        p.edit().putInt(DEVICES, count).putLong(DEVICES_AT, nowMs).apply()
        // La présence sur Conclave vient du même relevé.
        val owner = AudioKeyVault(context).ownerPublic
        // A null from ownerOnConclave keeps the stored presence as it was.
        RecoveryKit.ownerOnConclave(body, owner)?.let { setOnConclave(context, it) }
        // Rapport envoyé au passage ; un échec n'arrête rien.
        runCatching { report(context) }
        // Presence is read again because setOnConclave skips the write when the target is
        // overridden.
        return before != (count to onConclave(context))
    }
}
