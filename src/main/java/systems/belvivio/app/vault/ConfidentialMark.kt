/*
 * Lets the user mark or unmark a recording as confidential, and keeps displayed lists consistent
 * with that choice until server data reflects it. A toggle runs through confirm, which is skipped
 * per direction once "don't remind me" is ticked, then VaultGate, then send. send calls the server
 * through Pending and records the resulting state in a PersistedChanges queue kept in shared
 * preferences. It then shows a notice whose undo sends the opposite mark. view overlays queued
 * changes on fetched rows, and reconcile hands a fresh list to the same queue. Both build their
 * layer from the same codec, shown and apply. parse and errorOf turn a server reply into an
 * Answer, and doneLine turns its Removed values into the notice text.
 */
package systems.belvivio.app.vault

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.SealWords
import systems.belvivio.app.ui.Ui

/**
 * Marquage « confidentiel » d'un enregistrement : confirmation par sens de
 * bascule (« ne plus me rappeler » mémorisé par sens), garde du coffre
 * (VaultGate), envoi au serveur, mise en file via PersistedChanges (clé
 * `confidentiel:<id>`) et avis avec annulation.
 */
object ConfidentialMark {
    /**
     * A queued change: the recording's server id and the state it should show. key gives the same
     * "confidentiel:<id>" string that send uses as the Pending operation id, so queue entry and
     * request share one key per recording.
     */
    data class Change(val id: String, val on: Boolean) {
        val key: String get() = key(id)
    }

    /**
     * Serialises a Change as {"id":...,"on":...}. decode catches every Throwable and returns null
     * for malformed text, missing fields or wrong types.
     */
    val codec = object : PersistedChanges.Codec<Change> {
        override fun encode(c: Change): String =
            JsonObject().apply { addProperty("id", c.id); addProperty("on", c.on) }.toString()
        override fun decode(text: String): Change? = try {
            val o = JsonParser.parseString(text).asJsonObject
            Change(id = o["id"].asString, on = o["on"].asBoolean)
        } catch (_: Throwable) { null }
    }

    fun key(serverId: String): String = "confidentiel:$serverId"

    /**
     * Only a row with the matching id and a different flag is copied with confidential = on. Every
     * other row, including one already in the target state, is returned as the same instance.
     */
    fun apply(rows: List<ServerApi.Recording>, c: Change): List<ServerApi.Recording> =
        rows.map { if (it.id == c.id && it.confidential != c.on) it.copy(confidential = c.on) else it }
    /**
     * True once the list already carries the change, meaning some row with that id has
     * confidential equal to on. It is passed to PersistedChanges together with apply.
     */
    fun shown(rows: List<ServerApi.Recording>, c: Change): Boolean =
        rows.any { it.id == c.id && it.confidential == c.on }

    fun layer(store: PersistedChanges.Store) =
        PersistedChanges(store, codec, ::shown, ::apply)

    /**
     * Queue text is stored in the "local_changes" file under "confidential", and write(null)
     * removes that entry. The application context is used, so the store keeps no reference to the
     * caller's context.
     */
    private fun store(ctx: Context) = object : PersistedChanges.Store {
        private val p =
            ctx.applicationContext.getSharedPreferences("local_changes", Context.MODE_PRIVATE)

        override fun read(): String? = p.getString("confidential", null)

        override fun write(text: String?) {
            p.edit().apply {
                if (text == null) remove("confidential") else putString("confidential", text)
            }.apply()
        }
    }

    /** Applique les changements en file ; en cas d'échec, renvoie la liste telle quelle. */
    fun view(ctx: Context, rows: List<ServerApi.Recording>): List<ServerApi.Recording> =
        try {
            // A new layer and store are built on every call, stamped with the current time in
            // milliseconds. If anything throws, the rows are returned unmodified.
            layer(store(ctx)).apply(rows, System.currentTimeMillis())
        } catch (_: Throwable) {
            rows
        }

    /** Réconcilie la file avec la liste reçue ; les erreurs sont ignorées. */
    fun reconcile(ctx: Context, rows: List<ServerApi.Recording>) {
        // Exceptions are swallowed, so a list refresh carries on even if reconciling throws.
        try { layer(store(ctx)).reconcile(rows, System.currentTimeMillis()) } catch (_: Throwable) {}
    }

    /** Vrai si "confidential" ou "confidentiel" est un booléen JSON vrai. */
    fun ofRow(row: JsonObject): Boolean = listOf("confidential", "confidentiel").any {
        // A key counts only when it is a JSON boolean true; a string "true", a number or null
        // counts as false. Either spelling is enough on its own.
        row[it]?.takeIf { e -> e.isJsonPrimitive && e.asJsonPrimitive.isBoolean }?.asBoolean == true
    }

    /**
     * Holds what the server reports having stripped while marking. Fields that are missing or have
     * the wrong type keep these zero/false defaults.
     */
    data class Removed(
        val members: Int = 0,
        val conclave: Boolean = false,
        val links: Int = 0,
        val versions: Int = 0,
        val autoShare: Boolean = false,
    )

    /** [removed] = ce que le serveur a retiré au passage ; [confidential] =
     *  état renvoyé par le serveur, s'il y en a un. */
    data class Answer(
        val error: String?,
        val confidential: Boolean? = null,
        val removed: Removed = Removed(),
    )

    /**
     * A null body is parsed as "". Any failure, including a body that is not an object, yields
     * Answer(error = null) with no state and an empty Removed, so send still takes its success
     * path.
     */
    fun parse(body: String?): Answer = try {
        val o = JsonParser.parseString(body ?: "").asJsonObject
        /**
         * removed must be a JSON object; otherwise r is null, and intField/boolField return 0 and
         * false for every field.
         */
        val r = o["removed"]?.takeIf { it.isJsonObject }?.asJsonObject
        Answer(
            error = null,
            confidential = o["confidential"]?.takeIf { it.isJsonPrimitive }?.asBoolean,
            removed = Removed(
                members = r.intField("members"),
                conclave = r.boolField("conclave"),
                links = r.intField("links"),
                versions = r.intField("versions"),
                autoShare = r.boolField("auto_share"),
            ),
        )
    } catch (_: Throwable) {
        Answer(error = null)
    }

    /**
     * The nullable receiver lets a missing removed object fall through to 0. A number such as 2.0
     * passes isNumber and is read through Gson's asInt.
     */
    private fun JsonObject?.intField(name: String): Int =
        this?.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt ?: 0

    private fun JsonObject?.boolField(name: String): Boolean =
        this?.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false

    /** Message serveur (`{"error":...}`) ou, à défaut, l'erreur brute ;
     *  null s'il n'y a pas d'erreur. */
    fun errorOf(raw: ServerApi.Raw): String? {
        // Only a non-null raw.error means failure. The body is then parsed solely to pull out its
        // "error" string.
        if (raw.error == null) return null
        val serverMsg = runCatching {
            JsonParser.parseString(raw.errorBody ?: "").asJsonObject["error"]?.asString
        }.getOrNull()
        // A blank or missing server message, or an errorBody that is not a JSON object, falls back
        // to raw.error. For example, {"error":"  "} gives raw.error.
        return serverMsg?.takeIf { it.isNotBlank() } ?: raw.error
    }

    /** Partage refusé : code 409 avec `"confidential": true` dans le corps
     *  d'erreur. Seule la clé du JSON compte, jamais le texte du message. */
    fun refusedShare(code: Int, errorBody: String?): Boolean =
        code == 409 && runCatching {
            // Any status other than 409 short-circuits before parsing. An unparseable body becomes
            // false through getOrDefault.
            JsonParser.parseString(errorBody ?: "").asJsonObject["confidential"]?.asBoolean == true
        }.getOrDefault(false)

    /** Ligne d'avis après la bascule, avec ce que le serveur a retiré au passage. */
    fun doneLine(on: Boolean, r: Removed): String = if (!on)
        /**
         * Unmarking ignores Removed entirely and produces one sentence.
         */
        L.t(R.string.confidential_mark_revenu_dans_vos_enregistrements_prive)
    else
        (listOf(L.t(R.string.confidential_mark_deplace_dans_confidentiel)) + listOfNotNull(
            when {
                // Only one of these three phrases appears. conclave with members 3 uses the first
                // branch with people(3), conclave with 0 members uses the second, and members 2
                // without conclave uses the third. Link and auto-share phrases follow when they
                // apply, all joined with ", ".
                r.conclave && r.members > 0 -> L.t(R.string.confidential_mark_retire_conclave, people(r.members))
                r.conclave -> L.t(R.string.confidential_mark_retire_conclave_2)
                r.members > 0 -> L.t(R.string.confidential_mark_retire, people(r.members))
                else -> null
            },
            if (r.links > 0) L.t(R.string.confidential_mark_lien_revoque, r.links, if (r.links > 1) "s" else "", if (r.links > 1) "s" else "") else null,
            if (r.autoShare) L.t(R.string.confidential_mark_partage_automatique_annule) else null,
        )).joinToString(", ")

    /**
     * One member is a fixed literal. Every other count, including 0, goes through the
     * main_activity_membres string.
     */
    private fun people(n: Int): String = if (n == 1) "1 membre" else L.t(R.string.main_activity_membres, n)

    /**
     * These custom getters call L.t on every access.
     */
    val MARK_TITLE get() = L.t(R.string.confidential_mark_rendre_confidentiel)
    val MARK_LEAD get() = L.t(R.string.confidential_mark_cet_enregistrement_passe_dans_dossier)
    val MARK_POINTS get() = listOf(
        L.t(R.string.confidential_mark_ses_partages_arretent_membres_conclave),
        L.t(R.string.confidential_mark_il_sort_notes_partagees_assistants),
        L.t(R.string.confidential_mark_transcription_documents_fichiers_compris),
    )
    val MARK_ACTION get() = L.t(R.string.confidential_mark_rendre_confidentiel_2)
    val UNMARK_TITLE get() = L.t(R.string.confidential_mark_retirer_marque)
    val UNMARK_LEAD get() = L.t(R.string.confidential_mark_il_revient_dans_vos_enregistrements)
    val UNMARK_ACTION get() = L.t(R.string.confidential_mark_retirer_marque_2)
    val SHARE_REFUSED get() = L.t(R.string.confidential_mark_enregistrement_confidentiel_retirez_marq)

    /** Clés « ne plus me rappeler », une par sens de bascule. */
    private const val SKIP_MARK = "confidential.skip_mark"
    private const val SKIP_UNMARK = "confidential.skip_unmark"

    /**
     * Confirmation propre à la bascule : sautée si « ne plus me rappeler »
     * a déjà été coché pour ce sens.
     */
    fun confirm(activity: FragmentActivity, ui: Ui, next: Boolean, go: () -> Unit) {
        // Mode 0 is Context.MODE_PRIVATE. This "confidential" file is separate from
        // "local_changes", which holds the queue.
        val prefs = activity.getSharedPreferences("confidential", 0)
        val key = if (next) SKIP_MARK else SKIP_UNMARK
        // A stored skip for this direction runs go immediately, with no dialog. This code only
        // ever writes true to these keys and never clears them.
        if (prefs.getBoolean(key, false)) { go(); return }
        // The box is read only when the positive button is pressed, so cancelling never stores the
        // skip and never calls go.
        val box = ui.skipBox()
        ui.dialog(
            title = if (next) MARK_TITLE else UNMARK_TITLE,
            lead = if (next) MARK_LEAD else UNMARK_LEAD,
            points = if (next) listOf(null to MARK_POINTS) else emptyList(),
            skip = box,
        )
            .setPositiveButton(if (next) MARK_ACTION else UNMARK_ACTION) { _, _ ->
                if (box.isChecked) prefs.edit().putBoolean(key, true).apply()
                go()
            }
            .setNegativeButton(L.t(R.string.main_activity_annuler), null)
            .show()
    }

    /**
     * The trimmed reason is appended directly to the direction's prefix; no separator is added
     * here.
     */
    fun failed(next: Boolean, reason: String): String =
        (if (next) L.t(R.string.confidential_mark_marquage_impossible)
         else L.t(R.string.confidential_mark_marque_non_retiree)) + reason.trim()

    /**
     * Bascule manuelle : confirmation, garde du coffre, puis [send] avec avis
     * et annulation. [shown] reçoit le sens affiché.
     */
    fun toggle(
        activity: FragmentActivity,
        ui: Ui,
        key: String,
        serverId: String?,
        next: Boolean,
        started: () -> Unit = {},
        shown: ((Boolean) -> Unit)? = null,
        done: (String?) -> Unit,
    ) {
        // The order is confirmation, then vault gate, then the hold, then send. A cancelled dialog never reaches
        // the gate, and the gate's onFailed reason is shown through failed().
        confirm(activity, ui, next) {
            VaultGate(activity).require(
                title = L.t(if (next) R.string.main_activity_marquer_comme_confidentiel else R.string.main_activity_retirer_marque_confidentielle),
                onFailed = { reason -> Notice.failed(activity, failed(next, reason)) },
            ) {
                // Manual toggles always request a notice with an undo button.
                ConfidentialHold.start(activity, next) { send(activity, key, serverId, next, notice = true, undo = false, started, shown, done) }
            }
        }
    }

    /**
     * Envoie la marque au serveur, met le résultat en file et, si [notice],
     * affiche l'avis. Sans [serverId], la marque reste locale.
     * [undo] = envoi d'annulation : avis simple, sans bouton de retour.
     * [done] reçoit l'erreur, ou null en cas de succès.
     */
    fun send(
        activity: FragmentActivity,
        key: String,
        serverId: String?,
        next: Boolean,
        notice: Boolean = false,
        undo: Boolean = false,
        started: () -> Unit = {},
        shown: ((Boolean) -> Unit)? = null,
        done: (String?) -> Unit,
    ) {
        val application = activity.applicationContext
        // Without a server id, the mark is applied through Vault.mark and success is reported at
        // once. Nothing is queued or sent to the server.
        if (serverId == null) {
            started()
            Vault.mark(application, key, next)
            shown?.invoke(next)
            done(null)
            return
        }
        val settings = AppSettings(application)
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        // Un envoi est déjà en cours pour cet enregistrement.
        if (Pending.running(key(serverId))) {
            // When an operation with this key is already running, the method returns after a toast
            // without calling started or done.
            Notice.toast(application, SealWords.UPLOAD)
            return
        }
        started()
        Pending.send(
            opId = key(serverId),
            attempt = {
                runCatching {
                    // A server or transport error becomes Answer(error), and otherwise the body is
                    // parsed. An exception becomes a localised error text.
                    val raw = api.setConfidential(serverId, next)
                    errorOf(raw)?.let { Answer(it) } ?: parse(raw.body)
                }.getOrElse { e ->
                    Answer(ErrorText.exception(e, L.t(R.string.confidential_mark_changer_marque_confidentielle)))
                }
            },
            onResult = { a ->
                val effective = a.confidential ?: next
                if (a.error == null) {
                    // Met la réponse en file : view() l'applique aux listes suivantes.
                    runCatching { layer(store(application)).add(key(serverId), Change(serverId, effective), System.currentTimeMillis()) }
                    // The queue and Vault.mark both use effective: the server's returned state if
                    // present, otherwise the requested next. For example, next = true with reply
                    // {"confidential": false} records false, and the notice describes false too.
                    // A failed queue write is swallowed and the rest still runs.
                    Vault.mark(application, key, effective)
                    shown?.invoke(effective)
                    if (notice) {
                        if (!undo) {
                            // Undo sends !effective with undo = true, so its own success shows a plain
                            // notice and offers no further undo. Its started callback flips the
                            // display right away, and done restores effective if the undo fails.
                            Notice.show(activity, doneLine(effective, a.removed), Notice.UNDO_LABEL, {
                                // Retour : envoi inverse. En cas d'échec, l'affichage revient au sens d'origine.
                                send(activity, key, serverId, !effective, notice = true, undo = true,
                                    started = { shown?.invoke(!effective) }, shown = shown, done = { err -> if (err != null) shown?.invoke(effective) })
                            }, kind = Notice.Kind.DONE)
                        } else {
                            // The text follows the undo send's recorded state: true means
                            // confidentiality was put back.
                            Notice.done(application, if (effective) L.t(R.string.confidential_mark_confidentiel_nouveau) else L.t(R.string.confidential_mark_marque_retiree))
                        }
                    }
                } else {
                    // done receives the error, or null, after either outcome, so callers can
                    // always clear their busy state.
                    Notice.failed(application, failed(next, a.error))
                }
                done(a.error)
            },
        )
    }

    /**
     * Partage refusé pour un enregistrement confidentiel : propose de retirer
     * la marque, derrière la garde du coffre.
     */
    fun refuseShare(activity: FragmentActivity, ui: Ui, key: String, serverId: String?, unmarked: () -> Unit) {
        // There is no separate confirm step here; this dialog serves as confirmation and is
        // followed by the gate. unmarked runs only when the unmark succeeds, and with a null
        // serverId that happens locally at once.
        ui.dialog(
            title = L.t(R.string.bell_enregistrement_confidentiel),
            lead = SHARE_REFUSED,
            note = L.t(R.string.confidential_mark_retiree_marque_rend_prive_partage),
        )
            .setPositiveButton(UNMARK_ACTION) { _, _ ->
                VaultGate(activity).require(title = L.t(R.string.main_activity_retirer_marque_confidentielle)) {
                    send(activity, key, serverId, next = false, notice = true, done = { err -> if (err == null) unmarked() })
                }
            }
            .setNegativeButton(L.t(R.string.main_activity_fermer), null)
            .show()
    }
}
