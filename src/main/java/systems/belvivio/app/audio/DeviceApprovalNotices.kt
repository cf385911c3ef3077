/*
 * Polls the server for device approval requests, pending unlocks and the keys linked to the
 * account, and posts one notification for each new item. It records what it has posted in a
 * private preferences file. run is the entry point: it checks configuration and the owner key,
 * fetches keys and approvals once, then handles unlocks, approval requests and unknown-device
 * alerts in that order. Unlock flags ("ul:") are compared with served items through unlockPlan,
 * requests are deduplicated by "ap:" flags, and alerts by the public key stored under each name.
 */
package systems.belvivio.app.audio

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.gson.JsonArray
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.sync.Notifications

/** Notifications des demandes d'approbation d'appareils, des déverrouillages en attente
 *  et des appareils inconnus liés au compte. */
object DeviceApprovalNotices {

    private const val STATE = "device_approval_notices"
    private const val ID_BASE = 0x1C000

    /** Plage à l'écart de la base des approbations, pour qu'une approbation et un
     *  déverrouillage ne partagent pas le même id de notification. */
    private const val ID_UNLOCK = 0x1E000

    /** Appelé quand de nouveaux déverrouillages viennent d'être notifiés. */
    @Volatile var onUnlock: (() -> Unit)? = null

    /**
     * Returns a title and body pair, with the body naming the requesting device's platform label
     * and name.
     */
    fun text(r: DeviceApprovals.Request): Pair<String, String> =
        L.t(R.string.device_approval_notices_nouvel_appareil) to L.t(
            R.string.device_approval_notices_demande_lire_vos_enregistrements_touchez, DeviceApprovals.deviceLabel(r.platform), r.name, )

    /** Plage des alertes d'appareils inconnus. */
    private const val ID_ALERT = 0x1D000
    fun alert(name: String): Pair<String, String> =
        L.t(R.string.device_approval_notices_appareil_inconnu) to L.t(
            R.string.device_approval_notices_est_lie_votre_compte_sans, name, )

    fun unlockText(u: DeviceApprovals.Unlock): Pair<String, String> =
        L.t(R.string.device_approval_notices_deverrouiller_conclave_sur, u.name) to L.t(
            R.string.device_approval_notices_code_comparer_avec_celui_lecran, )


    /** Id de notification d'une demande d'approbation (annulée par [done]). */
    fun idOf(requestId: String): Int = ID_BASE + (requestId.hashCode() and 0xFFF)

    /**
     * Masking with 0xFFF keeps the offset in 0..4095, below the 0x1000 gap between bases, so the
     * three id ranges never overlap. Two request ids whose hashes share their low 12 bits get the
     * same notification id.
     */
    fun unlockIdOf(requestId: String): Int = ID_UNLOCK + (requestId.hashCode() and 0xFFF)
    data class UnlockPlan(val post: List<DeviceApprovals.Unlock>, val cancel: List<String>)

    /** Déverrouillages encore valides et pas encore notifiés (à poster), et ids déjà notifiés
     *  qui ne sont plus servis ou ont expiré (à annuler). */
    fun unlockPlan(served: List<DeviceApprovals.Unlock>, notified: Set<String>, nowMs: Long): UnlockPlan {
        // A remaining time of zero or less counts as expired, so such an unlock is dropped here
        // even if it was already notified, and it therefore lands in cancel.
        val live = served.filter { (DeviceApprovals.unlockRemainingMs(it.expiresAt, nowMs)) > 0 }
        // Example: served A (live) and B (expired), notified {B, C}: post is [A] and cancel is [B,
        // C].
        return UnlockPlan(
            post = live.filter { it.id !in notified },
            cancel = notified.filter { id -> live.none({ it.id == id }) },
        )
    }

    fun run(context: Context) {
        val ctx = context.applicationContext
        val settings = AppSettings(ctx)
        if (!settings.isConfigured) return
        // Without an owner key nothing is fetched or posted.
        val me = (AudioKeyVault(ctx).ownerPublic) ?: return // pas de clé propriétaire sur cet appareil
        val uploader = IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480")
        val keys = uploader.keysBody()
        // A missing or non-primitive "member" value ends the run before any notification is
        // posted.
        val associate = keys.get("member")?.takeIf({ it.isJsonPrimitive })?.asString ?: return
        val state = ctx.getSharedPreferences(STATE, Context.MODE_PRIVATE)
        val base = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Ouvre l'écran des approbations.
        val ask = Intent(base)
            .putExtra("systems.belvivio.app.extra.OPEN_APPROVALS", true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // A single approvals response feeds both the unlock pass and the request pass.
        val approvals = uploader.approvals()

        // Un échec sur les déverrouillages n'empêche pas les autres notifications.
        runCatching {
            unlocks(ctx, state, DeviceApprovals.unlocksOf(approvals), ask)
        }

        // 1) Demandes d'approbation pas encore notifiées.
        for (r in DeviceApprovals.requestsOf(approvals, associate)) {
            // No code in this object removes "ap:" flags, and done only cancels the notification,
            // so each request is notified at most once.
            if (state.contains("ap:${r.id}")) continue
            val (title, body) = text(r)
            val intent = Intent(ask).putExtra("systems.belvivio.app.extra.APPROVAL_ID", r.id)
            Notifications.post(ctx, "notify_approvals", "access_requests", idOf(r.id), title, body, intent)
            // The flag is written after posting. If the post throws, the request is tried again on
            // the next run.
            state.edit().putBoolean("ap:${r.id}", true).apply()
        }

        // 2) Appareils inconnus liés au compte ; dédup par nom + clé publique.
        val listed = DeviceApprovals.keysOf(keys.getAsJsonArray("keys") ?: JsonArray())
        for (i in Approvals.intruders(associate, listed, me)) {
            // An alert is skipped only when the stored key for this name matches, so a name that
            // reappears with a new public key alerts again.
            if (state.getString("alert:${i.name}", null) == i.public) continue
            val (title, body) = alert(i.name)
            Notifications.post(ctx, "notify_approvals", "access_requests", ID_ALERT + (i.name.hashCode() and 0xfff),
                title, body, base)
            state.edit().putString("alert:${i.name}", i.public).apply()
        }
    }

    /** Une notification par déverrouillage servi ; dédup par id de demande, annulée quand le
     *  serveur ne le sert plus ou qu'il a expiré. */
    private fun unlocks(ctx: Context, state: SharedPreferences, served: List<DeviceApprovals.Unlock>, ask: Intent) {
        val now = System.currentTimeMillis()
        // The "ul:" flags themselves make up the set of notified unlocks, so cancelling an unlock
        // means removing its flag.
        val posted = state.all.keys.filter({ it.startsWith("ul:") }).map({ it.removePrefix("ul:") }).toSet()
        val plan = unlockPlan(served, posted, now)
        // Expirés ou plus servis : retirer la notification et oublier le flag.
        for (id in plan.cancel) {
            Notifications.cancel(ctx, unlockIdOf(id))
            state.edit().remove("ul:$id").apply()
        }
        for (u in plan.post) { // nouveaux, avec une durée égale au temps restant du code.
            val (title, body) = unlockText(u)
            val intent = Intent(ask).putExtra("systems.belvivio.app.extra.APPROVAL_ID",
                u.id)
            // The notification's duration is the code's remaining validity, computed with the same
            // now value that unlockPlan used.
            Notifications.post(ctx, "notify_approvals", "unlock_requests", unlockIdOf(u.id),
                title, body, intent, DeviceApprovals.unlockRemainingMs(u.expiresAt, now))
            state.edit().putBoolean("ul:${u.id}", true).apply()
        }
        // The callback fires only when at least one new unlock was posted, not when notifications
        // were only cancelled.
        if (plan.post.isNotEmpty()) onUnlock?.invoke()
    }

    /** Retire la notification de déverrouillage d'une demande. */
    fun unlockDone(context: Context, requestId: String) {
        Notifications.cancel(context.applicationContext, unlockIdOf(requestId))
    }

    /** Retire la notification d'une demande d'approbation. */
    fun done(context: Context, requestId: String) {
        // Uses the same id derivation as run, so it removes exactly the notification posted for
        // this request.
        Notifications.cancel(context.applicationContext, idOf(requestId))
    }
}
