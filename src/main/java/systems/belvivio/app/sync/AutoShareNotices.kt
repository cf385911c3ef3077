/*
 * Runs the device side of auto-sharing in one pass. It announces newly listed auto-shares and
 * schedules a poll for the nearest deadline. It then opens each share whose deadline has come and
 * notifies success or a first failure. Keys of rows already announced and already failed are kept
 * between runs in a private SharedPreferences file. AutoShare decides which rows are new and how
 * notices read.
 */
package systems.belvivio.app.sync

import android.content.Context
import android.content.Intent
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.ThemeFiling
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.app.reglages.AutoShare
import systems.belvivio.app.reglages.AutoShareActivity
import systems.belvivio.app.reglages.ReglagesApi
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.vault.Vault

/**
 * Pont entre le plan de l'auto-partage (`AutoShare`, qui décide quoi annoncer
 * et comment le formuler) et l'appareil : lecture des titres, ouverture des
 * partages et notifications.
 *
 * Dans cet ordre :
 * 1. les auto-partages listés pas encore annoncés : on prévient, une fois chacun,
 *    puis on arme la prochaine relève sur l'échéance suivante.
 * 2. les échéances arrivées : on ouvre le partage et on prévient du résultat.
 * 3. les échecs : on les prévient une seule fois chacun.
 */
object AutoShareNotices {

    /** Fichier de préférences où l'on garde ce qui a déjà été annoncé. */
    private const val STATE = "auto_share_notices"
    /** Les notifications DÉJÀ posées (valeurs = `AutoShare.seenKey`). */
    private const val SEEN = "seen"
    /** Les échecs DÉJÀ annoncés (valeurs = `AutoShare.seenKey`), dans un
     *  ensemble à part de `SEEN`. */
    private const val FAILED = "failed"
    private const val DUE_WORK = "conclave-autoshare-due"

    /**
     * Tout, d'un coup. Arme aussi la prochaine relève sur l'échéance suivante.
     *
     * @return de quoi afficher dans le compte rendu (`envoyés/échus`), ou
     *   `null` si l'on n'a rien su (pas connecté, ou aucune échéance).
     */
    fun run(context: Context): String? {
        val app = context.applicationContext
        // Without a configured account nothing is read or posted, and the caller gets null.
        val settings = AppSettings(app).takeIf { it.isConfigured } ?: return null
        val api = ReglagesApi(settings)
        val prefs = app.getSharedPreferences(STATE, Context.MODE_PRIVATE)

        val listed = api.autoShares()
        // A missing listing stops the whole run, due deadlines included; a null value that is not
        // missing only skips the announcement step.
        if (listed.missing) return null
        val rows = listed.value
        if (rows != null) {
            val seen = prefs.getStringSet(SEEN, emptySet()) ?: emptySet()
            // Only rows returned by AutoShare.toAnnounce against the saved keys are notified, and
            // their keys are added to SEEN just below.
            val fresh = AutoShare.toAnnounce(rows, seen)
            for (row in fresh) {
                val (title, body) = AutoShare.notice(row, titleOf(app, row.recordingId))
                Notifications.post(
                    app,
                    "notify_auto_share",
                    "auto_share",
                    AutoShare.slot(row.recordingId),
                    title,
                    body,
                    screen(app),
                )
            }
            if (fresh.isNotEmpty()) {
                // Plafonné aux 100 dernières clés; celles des partages encore en attente sont gardées.
                prefs.edit()
                    .putStringSet(SEEN, (seen.sortedBy { k -> rows.pending.any { AutoShare.seenKey(it) == k } } + fresh.map(AutoShare::seenKey)).toList().takeLast(100).toSet())
                    .apply()
            }
            // The delay is rounded up to whole minutes. A deadline 90 s away gives 90000 / 60000 =
            // 1, plus 1, so 2 minutes. A deadline already past gives zero or less, which is raised
            // to 1.
            AutoShare.nextDue(rows, System.currentTimeMillis())?.let { at ->
                ConclaveSync.pollLater(
                    app,
                    ((at - System.currentTimeMillis()) / 60_000 + 1L).coerceAtLeast(1L),
                    DUE_WORK,
                )
            }
        }

        // A failed or empty due call yields an empty list, so no share is opened and run returns
        // null.
        val due = api.autoSharesDue().value?.due.orEmpty()
        val failing = (prefs.getStringSet(FAILED, emptySet()) ?: emptySet()).toMutableSet()
        var sent = 0
        for (row in due) {
            val opened = open(app, row, "due")
            val title = titleOf(app, row.recordingId)
            if (opened.value != null) {
                val (head, body) = AutoShare.done(title, row)
                Notifications.post(app, "notify_auto_share", "auto_share", AutoShare.slot(row.recordingId), head, body, screen(app))
                sent++
            } else if (failing.add(AutoShare.seenKey(row))) {
                // This branch runs only when add returned true, meaning the key was not yet in
                // FAILED, so each failing row is notified once; a row that later succeeds keeps
                // its key.
                val (head, body) = AutoShare.failed(title, ServerApi.sentence(opened.error ?: L.t(R.string.bell_partage_refuse)))
                Notifications.post(app, "notify_auto_share", "auto_share", AutoShare.slot(row.recordingId), head, body, screen(app))
            }
        }
        // Written on every run that gets this far, trimmed to at most 100 keys.
        prefs.edit().putStringSet(FAILED, failing.toList().takeLast(100).toSet()).apply()
        return when {
            // With three due rows of which two opened, the result is "2/3".
            due.isEmpty() -> null
            else -> "$sent/${due.size}"
        }
    }

    /**
     * Ouvre le partage d'une échéance : avec la liste de membres si la ligne a
     * une base, sinon partage automatique simple. Une erreur devient un
     * résultat porteur d'un message lisible.
     */
    fun open(context: Context, r: AutoShare.Row, how: String): MembresApi.Result<MembresApi.Sharing> {
        val app = context.applicationContext
        // Un enregistrement scellé est rangé par thème au lieu d'être partagé.
        if (r.sealed) {
            r.theme?.let { ThemeFiling.shareNow(app, r.recordingId, it) }
            // A sealed row is filed by theme when it has one and still returns an error result, so
            // run counts it as a failed share and announces it once.
            return MembresApi.Result(error = L.t(R.string.auto_share_notices_range_par_theme))
        }
        val api = MembresApi(AppSettings(app))
        // Any exception from either share call becomes an error result through ErrorText.exception
        // instead of propagating to run.
        return runCatching {
            if (r.baseId != null) api.shareAutoMembers(r.recordingId, how, r.members)
            else api.shareAuto(r.recordingId, how)
        }.getOrElse {
            return MembresApi.Result(
                error = ErrorText.exception(
                    it,
                    L.t(R.string.share_sheet_partager_lenregistrement),
                ),
            )
        }
    }

    /**
     * `null` pour un enregistrement confidentiel. Sinon le titre connu
     * localement, à défaut celui renvoyé par le serveur (`display_title`,
     * puis `title`).
     */
    fun titleOf(ctx: Context, id: String): String? {
        if (Vault.isConfidential(ctx, id)) return null
        // A local title that is blank, missing or fails to load falls through to the server
        // lookup.
        runCatching { SealedTitles.load(ctx)[id]?.title }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        val settings = AppSettings(ctx)
        val json = runCatching {
            ServerApi(settings.baseUrl, settings.deviceToken).fetchRecordingRaw(id).body
        }.getOrNull() ?: return null
        return runCatching {
            val root = JsonParser.parseString(json).asJsonObject
            // Accepts both a body that wraps the data in a recording object and a bare recording
            // object.
            val obj = root.get("recording")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
            listOf("display_title", "title").firstNotNullOfOrNull { key ->
                obj.get(key)?.takeIf { e -> e.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    /**
     * NEW_TASK is required because the intent is built from the application context, which is not
     * an activity.
     */
    private fun screen(ctx: Context): Intent =
        Intent(ctx, AutoShareActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
