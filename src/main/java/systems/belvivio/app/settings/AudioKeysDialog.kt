/*
 * Builds the audio-key settings dialog from the vault's current state. show() reads
 * AudioKeyVault.state() once and derives two things from it: a list of labelled actions and a list
 * of status lines. It passes both to Ui.dialog, together with an optional block showing the pinned
 * fingerprint. Every action row closes the dialog before it runs, so each follow-up (creating a
 * key, confirming the conclave key, removing an agent, resending the key) opens its own dialog or
 * activity. Decisions that change the vault call onChanged, and key publishing through TextKeys
 * runs on a background thread whose result comes back through the main looper.
 */
package systems.belvivio.app.settings

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L.t
import systems.belvivio.app.R
import systems.belvivio.app.audio.AgentNotices
import systems.belvivio.app.audio.AudioKeyText
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.DeviceApprovalPage
import systems.belvivio.app.audio.DeviceApprovals
import systems.belvivio.app.audio.KeyRelease
import systems.belvivio.app.audio.KeyRequestsActivity
import systems.belvivio.app.audio.KeyReleaseSync
import systems.belvivio.app.audio.MemberKey
import systems.belvivio.app.audio.PqPinned
import systems.belvivio.app.audio.ServedAgent
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.enrol.DeviceEnrolActivity
import systems.belvivio.app.enrol.Step
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

/**
 * Le dialogue des clés audio : la clé de ce téléphone et son kit de récupération, la clé du
 * conclave à confirmer, et les agents autorisés à ouvrir votre audio.
 *
 * [onChanged] est appelé après chaque décision qui modifie la situation (une clé créée ou confirmée,
 * un agent autorisé ou retiré…) pour que l'appelant se tienne à jour.
 */
internal class AudioKeysDialog(
    private val context: Context,
    private val onChanged: () -> Unit
) {
    /**
     * One vault serves every method of this object. show() and confirmBox() query it each time
     * they run, so a reused instance sees changes made by earlier actions.
     */
    private val vault = AudioKeyVault(context)

    fun show() {
        val ui = Ui(context)
        // This single snapshot drives the item and row choices below. A few checks (toConfirm,
        // pinned, approvedAgents, hasKey) ask the vault directly instead.
        val s = vault.state()

        // On ne propose que ce que l'état permet : créer seulement s'il n'y a pas encore de clé,
        // et ne montrer la confirmation que s'il y a une annonce à trancher.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        // When the device is not supported, neither creation nor restore is offered, and only the
        // status row below explains why.
        if (s.supported && !s.hasKey) {
            items += t(R.string.audio_keys_dialog_creer_cle_audio) to ::create
            // Ou restaurer une clé existante depuis son kit de récupération.
            items += t(R.string.device_enrol_activity_restaurer_avec_kit) to {
                RecoveryKitActivity.open(context, restore = true)
            }
        }
        // PqPinned juge le kit nécessaire : on propose directement la restauration.
        if (s.hasKey && PqPinned.needsKit(context, vault)) {
            // This restore entry reuses the label of the one above, but the two branches exclude
            // each other: one needs no key, the other needs a key. So the label never appears
            // twice.
            items += t(R.string.device_enrol_activity_restaurer_avec_kit) to {
                RecoveryKitActivity.open(context, restore = true)
            }
        }
        // Toujours offert dès que la clé existe : télécharger le kit de récupération, ou le *revoir*
        // s'il l'a déjà été.
        if (s.hasKey) {
            // Both labels open the kit activity without the restore flag. Only the wording changes
            // with recoverySaved.
            items += (
                if (s.recoverySaved) t(R.string.audio_keys_dialog_revoir_kit_recuperation)
                else t(R.string.audio_keys_dialog_telecharger_kit_recuperation)
                    ) to {
                RecoveryKitActivity.open(context)
            }
            // Une décision en attente après réinitialisation : on propose de réenrôler l'appareil.
            MemberKey.peerAfterReset?.let { decision ->
                items += (
                    if (decision == MemberKey.Decision.ROOT_GONE)
                        t(R.string.new_root_title)
                    else t(R.string.peer_key_again_title)
                    ) to {
                    // The let block ends in an assignment and yields Unit, never null. The ?: run
                    // branch below therefore runs only when peerAfterReset is null, so the
                    // re-enrol entry and the resend entry never appear together.
                    context.startActivity(DeviceEnrolActivity.intent(context, Step.DEVICE))
                }
            }
                ?: run {
                    // On propose le réenvoi dès que la clé n'est pas **constatée** au serveur — inconnu
                    // compris, pas seulement manquant.
                    if (MemberKey.state != MemberKey.OnConclave.Held && AppSettings(context).isConfigured) {
                        // Besides the server state, resending also requires a configured conclave.
                        // For example, Unknown with settings configured offers the entry, while
                        // Held never does.
                        items += t(R.string.member_key_send_again) to ::sendAgain
                    }
                }
        }
        // confirmBox() asks toConfirm() again when tapped and returns silently if nothing is
        // pending by then.
        if (vault.toConfirm() != null) {
            items += t(R.string.audio_keys_dialog_confirmer_cle_conclave) to { confirmBox() }
        }
        // Les agents déjà autorisés se voient ici, et se retirent.
        for ((name, remember) in vault.approvedAgents()) {
            // Each approved agent gets its own removal entry. The second value of the pair is
            // carried unchanged into forgetAgent, which postpones with it.
            items += t(R.string.audio_keys_dialog_ne_plus_ouvrir_laudio, name) to {
                forgetAgent(name, remember)
            }
        }

        val rows = mutableListOf<String>()
        // The first status row follows a priority order: unsupported, then no key, then kit not
        // saved. For example, supported with a key but no saved kit gives the "kit to download"
        // row.
        rows += when {
            !s.supported -> t(R.string.audio_keys_necessite_android_13_ou_plus)
            !s.hasKey -> t(R.string.audio_keys_dialog_etat_sans_cle)
            !s.recoverySaved -> t(R.string.audio_keys_dialog_etat_kit_a_telecharger)
            else -> t(R.string.audio_keys_cle_creee_kit_recuperation_range)
        }
        if (s.supported && s.hasKey) {
            // Whether the audio is encrypted on sending depends only on s.encrypt. Without it, the
            // row asks the user to confirm the key.
            rows += if (s.encrypt) t(R.string.audio_keys_audio_chiffre_lenvoi)
            else t(R.string.audio_keys_confirmez_cle_pour_envoyer)
            // conclaveLine() yields null when no conclave is configured or the state is Unknown,
            // and then no row is added.
            conclaveLine()?.let { rows += it }
            when {
                // This when has no else branch. A changed key wins over a missing fingerprint, and
                // when neither holds, no extra row is added.
                s.rivoliChanged -> rows += t(R.string.audio_keys_nouvelle_cle_conclave_confirmer)
                s.rivoliFingerprint == null -> rows += t(R.string.audio_keys_aucune_cle_enregistree_pour_conclave)
            }
        }
        // Les libérations de clé en attente, s'il y en a.
        KeyReleaseSync.waitingCount(context).takeIf { it > 0 }?.let {
            // Only a count above zero produces a row. The row joins KeyRelease.SETTING and the
            // waiting text with a middle dot.
            items += "${KeyRelease.SETTING} · ${KeyRelease.waitingLine(it)}" to {
                context.startActivity(Intent(context, KeyRequestsActivity::class.java))
            }
        }

        // L'empreinte de la clé épinglée du conclave, à comparer, si elle existe.
        val rivoliPinned = vault.pinned("rivoli")
        // Without a pinned key, rivoliPrint stays null and the whole fingerprint block below is
        // skipped.
        val rivoliPrint = rivoliPinned?.let { AudioKeyText.fingerprint(it) }

        // Chaque action ferme le dialogue avant de s'exécuter.
        lateinit var page: AlertDialog
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            rivoliPrint?.let { print ->
                addView(ui.eyebrow(t(R.string.audio_keys_dialog_empreinte_titre)).apply {
                    setPadding(0, ui.dp(24), 0, 0)
                })
                addView(ui.body(t(R.string.audio_keys_dialog_empreinte_explication), size = 13f).apply {
                    setPadding(0, ui.dp(4), 0, 0)
                })
                // The fingerprint is selectable and monospaced, so the user can copy it and
                // compare it character by character.
                addView(TextView(context).apply {
                    text = print
                    setTextIsSelectable(true)
                    typeface = Typeface.MONOSPACE
                    textSize = 14f
                    setTextColor(ui.color(R.color.text_primary))
                    setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
                    background = GradientDrawable().apply {
                        cornerRadius = ui.dpf(12f)
                        setColor(ui.color(R.color.app_background))
                    }
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = ui.dp(8) })
            }
            // With no actions, the divider and rows are left out, and the content holds at most
            // the fingerprint block.
            if (items.isNotEmpty()) {
                addView(View(context).apply {
                    setBackgroundColor(ui.color(R.color.divider))
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ui.dp(1)
                ).apply { topMargin = ui.dp(20) })
                for ((label, onTap) in items) {
                    addView(ui.row(label, chevron = true) {
                        // page is lateinit and is only read here on a tap, which can only happen
                        // after it is assigned below. Closing first means the action's own dialog
                        // or activity replaces this one.
                        page.dismiss()
                        onTap()
                    })
                }
            }
        }

        // page holds the dialog returned by show(). The close button has a null listener, so it
        // only dismisses.
        page = ui.dialog(
            title = t(R.string.audio_keys_dialog_cles_audio),
            lead = t(R.string.audio_keys_dialog_lead),
            sections = listOf(t(R.string.audio_keys_dialog_sur_ce_telephone) to rows),
            custom = content
        ).setNegativeButton(t(R.string.main_activity_fermer), null).show()
    }

    /**
     * La ligne d'état de la clé sur le conclave : détenue, ou manquante avec la raison. Null s'il
     * n'y a pas de conclave configuré ou si l'état est inconnu. Déduit de [MemberKey].
     */
    private fun conclaveLine(): String? {
        // Without a configured conclave, the server state is not reported at all, whatever
        // MemberKey holds.
        if (!AppSettings(context).isConfigured) return null
        // The when covers every OnConclave case. For Missing, the reason goes on a second line.
        return when (val state = MemberKey.state) {
            MemberKey.OnConclave.Held -> t(R.string.member_key_held)

            is MemberKey.OnConclave.Missing -> t(R.string.member_key_missing) + "\n" + state.why

            MemberKey.OnConclave.Unknown -> null
        }
    }

    /**
     * Renvoie sa clé audio au conclave via [TextKeys.publishIfNeeded], à l'écart du fil principal ;
     * c'est l'état renvoyé qui est annoncé, ou l'état connu de [MemberKey] si l'appel échoue.
     */
    private fun sendAgain() {
        // The thread and the later toast use the application context, not the dialog's context,
        // which may no longer be shown by then.
        val appContext = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        Thread {
            // Any exception from publishIfNeeded falls back to the last known MemberKey.state, so
            // after is always one of the three OnConclave cases.
            val after = runCatching { TextKeys(appContext).publishIfNeeded() }.getOrElse { MemberKey.state }
            main.post {
                // Only Held is reported as done. Missing and Unknown are both shown as errors,
                // with different text.
                Notice.toast(
                    appContext,
                    when (after) {
                        MemberKey.OnConclave.Held -> t(R.string.member_key_held)

                        is MemberKey.OnConclave.Missing -> t(R.string.member_key_missing) + "\n" + after.why

                        // Pas de certitude : on invite à réessayer plus tard.
                        MemberKey.OnConclave.Unknown -> KeyWords.TRY_LATER
                    },
                    kind = if (after == MemberKey.OnConclave.Held) Notice.Kind.DONE else Notice.Kind.ERROR,
                )
                // onChanged runs on the main thread after the toast, whatever the outcome.
                onChanged()
            }
        }.start()
    }

    /** Crée la clé, puis ouvre son kit de récupération. */
    fun createKey() = create()

    /** Ouvre le kit de recovery de la clé existante pour le revoir. */
    fun showRecoveryCode() {
        // This opens the kit without the restore flag, the same way as the download and review
        // entry in show().
        RecoveryKitActivity.open(context)
    }

    private fun create() {
        // Any exception from vault.create() becomes an alert dialog instead of propagating.
        // Nothing else runs in that case.
        runCatching { vault.create() }
            .onSuccess {
                // The caller is refreshed before publishing starts and before the kit activity
                // opens.
                onChanged()
                // La clé est publiée aussitôt, à l'écart du fil principal ; un échec est ignoré.
                val appContext = context.applicationContext
                // The thread's result is discarded, so no toast or onChanged follows it.
                Thread { runCatching { TextKeys(appContext).publishIfNeeded() } }.start()
                // Puis le kit de récupération, à sauvegarder dans la foulée.
                RecoveryKitActivity.open(context)
            }
            .onFailure { error ->
                alert(
                    ErrorText.exception(
                        error,
                        t(R.string.audio_keys_dialog_creer_cle),
                        t(R.string.update_prompt_telephone)
                    )
                )
            }
    }

    /** Confirmer la clé annoncée pour le conclave : on montre son empreinte. [onDone] est appelé une
     * fois la décision prise, sauf si la confirmation enchaîne la création de la clé. */
    fun confirmBox(onDone: () -> Unit = {}) {
        // When nothing awaits confirmation, no dialog appears and onDone is never called.
        val pending = vault.toConfirm() ?: return
        // rotated is true when a pending key exists for "rivoli". It selects the new-key wording
        // instead of the first-time wording for both the title and the message.
        val rotated = vault.pending("rivoli") != null
        Ui(context)
            .dialog(
                t(
                    if (rotated) R.string.audio_keys_dialog_nouvelle_cle_conclave
                    else R.string.audio_keys_dialog_chiffrer_laudio_pour_conclave
                ),
                t(
                    if (rotated) R.string.audio_keys_dialog_conclave_annonce_nouvelle_cle
                    else R.string.audio_keys_dialog_laudio_peut_etre_envoye_chiffre
                ),
                code = AudioKeyText.fingerprint(pending),
                note = t(R.string.audio_keys_dialog_comparez_cette_empreinte_avec_celle).trim().removeSuffix(":").trim() + ".",
            )
            .setPositiveButton(t(R.string.audio_keys_dialog_cest_meme)) { _, _ ->
                vault.confirmBox(pending)
                // onChanged runs before the branch. If no key exists yet and the device is
                // supported, create() follows and onDone is skipped, as documented above.
                onChanged()
                // Sans clé encore, on la crée ; sinon on rend la main.
                if (!vault.hasKey && vault.supported) create() else onDone()
            }
            .setNegativeButton(t(R.string.conclave_key_approval_plus_tard)) { _, _ -> onDone() }
            .show()
    }

    /**
     * Demande d'autorisation d'un agent : on montre son empreinte, ce qu'il faut vérifier avant
     * d'autoriser, et ce qu'il pourra ouvrir. Plus tard reporte la demande.
     */
    fun approveAgent(agent: ServedAgent) {
        // Both buttons clear the agent's notice through AgentNotices.done, but only approval calls
        // onChanged. Postponing records the name and public key for later.
        Ui(context)
            .dialog(
                t(R.string.agent_notices_agent_mac),
                t(R.string.audio_keys_dialog_demande_ouvrir_votre_audio, agent.name),
                code = AudioKeyText.fingerprint(agent.`public`),
                sections = listOf(
                    t(R.string.audio_keys_dialog_avant_dautoriser) to listOf(
                        t(R.string.audio_keys_dialog_comparez_cette_empreinte_avec_celle_2),
                        "Commande cle-audio.mjs empreinte",
                    ),
                    t(R.string.audio_keys_dialog_fois_autorise) to listOf(
                        t(R.string.audio_keys_dialog_il_ouvre_laudio_vos_enregistrements),
                        t(R.string.device_approval_page_anciens_compris),
                        t(R.string.device_approval_page_jamais_ceux_autres_membres),
                    ),
                ),
            )
            .setPositiveButton(t(R.string.key_release_autoriser)) { _, _ ->
                vault.approveAgent(agent.name, agent.`public`)
                // The notice is cleared after the approval is stored, so a failing approveAgent
                // call leaves the notice in place.
                AgentNotices.done(context, agent.name)
                onChanged()
            }
            .setNegativeButton(t(R.string.conclave_key_approval_plus_tard)) { _, _ ->
                vault.postponeAgent(agent.name, agent.`public`)
                // Later does not change anything shown in show(), so onChanged is not called here.
                AgentNotices.done(context, agent.name)
            }
            .show()
    }

    /** Ouvre la page d'approbation d'un nouvel appareil ; les rappels sont transmis à
     * [DeviceApprovalPage]. */
    fun approveDevice(
        request: DeviceApprovals.Request,
        code: String,
        onApprove: (DeviceApprovalPage.Progress) -> Unit,
        onRefuse: () -> Unit,
        onClosed: () -> Unit = {},
    ) {
        // Everything is passed through unchanged. onClosed defaults to doing nothing.
        DeviceApprovalPage(context).show(request, code, onApprove, onRefuse, onClosed)
    }

    /** Retire l'autorisation d'un agent, et reporte aussi sa demande pour cette clé. */
    private fun forgetAgent(name: String, remember: String) {
        // Cancel has a null listener and changes nothing. Only the confirm button touches the
        // vault.
        Ui(context)
            .dialog(
                t(R.string.audio_keys_dialog_retirer_lagent),
                t(R.string.audio_keys_dialog_ne_recevra_plus_cle_vos, name),
            )
            .setPositiveButton(t(R.string.audio_keys_dialog_retirer)) { _, _ ->
                vault.forgetAgent(name)
                // This runs after forgetAgent, with the value taken from approvedAgents in show(),
                // so the agent is both removed and postponed for that value.
                vault.postponeAgent(name, remember)
                onChanged()
            }
            .setNegativeButton(t(R.string.main_activity_annuler), null)
            .show()
    }

    private fun alert(message: String) {
        // Only create() uses this alert, so its title is always the key-creation text.
        Ui(context)
            .dialog(t(R.string.audio_keys_dialog_creer_cle), message)
            .setPositiveButton(t(R.string.main_activity_fermer), null)
            .show()
    }
}
