/*
 * Shows and manages voice-recognition invitations for other participants: it loads the list from
 * VoixApi, keeps a copy in ScreenCache, and rebuilds the whole screen with render() after every
 * change. onResume subscribes to InviteOutbox reports and calls load(). load() fetches on the IO
 * dispatcher, stores and caches a successful result, flushes the outbox, and may open the
 * prefilled invite form once. Standard invitations go through inviteSheet, caution and send, which
 * queue a draft in InviteOutbox and do not call the API. On-the-spot agreements go through
 * consentSheet and sendOnTheSpot, which call VoixApi.invite directly. Actions on an existing
 * invite (rename, refine, resend, cancel) run through Pending under per-invite keys, and render
 * reads those keys to show work in progress.
 */
package systems.belvivio.app.voix

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.L.t
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.ScreenCache
import systems.belvivio.app.ui.SealWords
import systems.belvivio.app.ui.StatusShimmer
import systems.belvivio.app.ui.Ui
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

// Onglet « autres participants » de Voix : inviter une personne, avec son
// consentement, à faire reconnaître sa voix.
class InvitesActivity : ReglagesScreen() {

    // `null` tant que rien n'est chargé ; repris du cache à l'ouverture.
    private var data: VoixApi.Invites? = null
    /**
     * The message from the last load, overwritten on every load. offline() builds its fallback
     * list only when this is non-null, so a failed load with nothing cached still lets the user
     * prepare an invitation.
     */
    private var error: String? = null
    /**
     * Becomes true after the first load() completes, whatever the outcome. Until then, render
     * shows the waiting view instead of an "unavailable" message.
     */
    private var loaded = false
    // Le serveur ne connaît pas encore ces routes.
    private var missing = false

    /**
     * Short day-and-month formatter used by date(). The locale is read once, when the activity is
     * constructed.
     */
    private val stamp = java.text.SimpleDateFormat("d MMM", L.locale())

    override val refreshes: Boolean get() = true
    /**
     * Pull-to-refresh goes through load(). load() calls the callback once, with the error only
     * while data is non-null, and otherwise with null.
     */
    override fun reload(done: (String?) -> Unit) = load(done)

    /**
     * Renders right away with empty state (data null, loaded and missing false), which shows the
     * waiting view. The network fetch is started later, in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    // On n'écoute l'outbox que tant que l'écran est visible.
    override fun onResume() {
        // The listener ignores reports that arrive while the activity is finishing or destroyed.
        // Any message returned by takeTold is shown as a failure notice. load() runs on every
        // resume, so coming back to the screen refreshes the list.
        super.onResume()
        InviteOutbox.listener = { report -> if (!isFinishing && !isDestroyed) outboxReport(report) }
        InviteOutbox.takeTold(this)?.let { Notice.failed(applicationContext, it) }
        load()
    }

    override fun onPause() {
        super.onPause()
        // Clearing the listener pairs with its registration in onResume, so outbox reports are
        // applied only while the screen is in front.
        InviteOutbox.listener = null
    }

    /**
     * Called on resume, on refresh and after each server-side action. It may first fill data from
     * the cache, then replaces it only with a non-null server result. It always updates error,
     * missing and loaded, then renders.
     */
    private fun load(done: ((String?) -> Unit)? = null) {
        // Le cache ne sert que s'il se relit en entier.
        if (data == null) ScreenCache.read(this, CACHE, VoixApi.Invites::class.java)
            ?.takeIf { cached -> runCatching { cached.invites.size; cached.recordings.size }.isSuccess }
            ?.let { data = it }
        // lifecycleScope ties the coroutine to the activity. After withContext returns, execution
        // is back on the main thread, so the code that follows may touch data and views.
        lifecycleScope.launch {
            // The application context is captured for the cache write, the outbox flush and the
            // notice bookkeeping below.
            val context = applicationContext
            withContext(Dispatchers.IO) { VoixApi(settings).invites() }.let { result ->
                if (isFinishing) return@launch
                // Une lecture absente ou illisible ne remplace pas la dernière lue.
                result.value?.let { fresh ->
                    data = fresh
                    // Writing the fresh list to the cache means the next cold open shows it at
                    // once, before the network answers.
                    ScreenCache.write(context, CACHE, fresh)
                }
                // The outbox is flushed only after a read that returned a value. When the list
                // could not be read, queued drafts stay in place.
                if (result.value != null) InviteOutbox.flush(context)
                result.value?.let { fresh ->
                    runCatching {
                        // runCatching keeps a failure in VoiceInviteNotices from stopping the
                        // state update and the render that follow. Each invite is reduced to its
                        // id, name and status.
                        VoiceInviteNotices.remember(
                            context,
                            fresh.invites.map {
                                VoiceInviteNotices.Brief(it.id, it.name, it.status)
                            },
                        )
                    }
                }
                // These fields are replaced even when the value is null. data keeps its previous
                // list, so a failed refresh shows the old rows and reports the error through done.
                error = result.error
                missing = result.missing
                loaded = true
                render()
                // L'erreur ne remonte que si des données restent à l'écran.
                done?.invoke(result.error?.takeIf { data != null })
                // Only forVoice puts this extra in the intent. Without it, load never opens the
                // form on its own.
                val recording = intent.getStringExtra(EXTRA_RECORDING)
                // Formulaire prérempli depuis l'intent, une seule fois.
                if (!prefillDone && recording != null && (data != null || !missing)) {
                    // The flag is set before inviteSheet is called. The form opens when a list
                    // exists, or when the server routes are not known to be missing; in the second
                    // case inviteSheet falls back to offline(), or returns if that gives null.
                    prefillDone = true
                    inviteSheet(
                        intent.getStringExtra(EXTRA_NAME),
                        recording,
                        intent.getStringExtra(EXTRA_VOICE),
                    )
                }
            }
        }
    }

    // Une seule ouverture : on n'ouvre pas deux formulaires si le chargement
    // revient plusieurs fois.
    private var prefillDone = false

    // Après une erreur de chargement : une liste vide, pour pouvoir quand même
    // préparer une invitation.
    private fun offline(): VoixApi.Invites? = if (!loaded || missing || error == null) null
    else VoixApi.Invites(
        emptyList(), emptyList(), "", null, null, null,
        t(R.string.voix_api_si_cette_personne_depend_vous), 30,
    )

    /**
     * Rebuilds all the sections from data, the outbox, the kept links and the Pending flags
     * instead of patching single rows. That is why every state change in this class ends in a call
     * to render().
     */
    private fun render() {
        // header() returns the animation flag that Ui.stagger receives at the end of render.
        val animate = header(t(R.string.account_page_parametres), t(R.string.analysis_voix_2), t(R.string.main_activity_profils_voix))

        // The link to the user's own voice is built before the null check, so it shows in every
        // state, including while loading.
        content.addView(ui.section {
            addView(ui.row(
                title = t(R.string.enrol_activity_votre_voix),
                detail = t(R.string.donnees_activity_profil_voix_consentement),
                chevron = true,
            ) { startActivity(Intent(this@InvitesActivity, VoixActivity::class.java)) })
        })

        // offline() gives an empty list only when loaded is true, missing is false and error is
        // non-null. Example: no cache and a timeout error yields a list with no invites and 30
        // days, so the invite card still appears.
        val invites = data ?: offline()
        section(t(R.string.invites_activity_autres_participants))
        intro(t(R.string.invites_activity_participants_reconnus_leur_voix_avec))
        explain(
            if (invites?.onTheSpot == true) OnTheSpot.INTRO
            else t(R.string.invites_activity_pour_que_conclave_reconnaisse_autre)
        )

        // Three outcomes. Not loaded and not missing shows the waiting view. missing shows "not
        // yet available" with the server hint. Otherwise it shows "unavailable" with the error
        // text, which is empty when the read returned neither a value nor an error.
        if (invites == null) {
            content.addView(
                if (!missing && !loaded) waiting(t(R.string.invites_activity_recuperation_invitations))
                else ui.empty(
                    if (missing) t(R.string.invites_activity_invitations_pas_encore_disponibles)
                    else t(R.string.invites_activity_invitations_indisponibles),
                    if (missing) t(R.string.assistants_activity_pas_encore_disponible_sur_serveur)
                    else error.orEmpty(),
                )
            )
            // Nothing below can be built without a list, so the invite card, the rows and the
            // summary are all skipped.
            return
        }

        // Running under INVITE_KEY means an on-the-spot agreement is being saved. The card then
        // swaps its detail for the saving or sending text, drops the chevron and is marked as
        // pending.
        val inviting = Pending.running(INVITE_KEY)
        content.addView(
            ui.card(onClick = { inviteSheet(null, null, null) }) {
                addView(ui.eyebrow(t(R.string.invites_activity_avec_son_consentement), true))
                addView(
                    if (invites.onTheSpot) ui.row(
                        title = OnTheSpot.ROW,
                        detail = if (inviting) OnTheSpot.SAVING_DETAIL else OnTheSpot.ROW_DETAIL,
                        chevron = !inviting,
                    )
                    else ui.row(
                        title = t(R.string.invites_activity_inviter_participant),
                        detail = if (inviting) Invitations.SENDING_DETAIL
                        else t(R.string.invites_activity_il_recoit_e_mail_pour),
                        chevron = !inviting,
                    )
                )
            }.also { if (inviting) Pending.mark(it) }
        )

        // In on-the-spot mode the list is titled as agreements instead of invitations.
        section(t(if (invites.onTheSpot) R.string.invites_activity_accords else R.string.invites_activity_invitations))
        // D'abord les brouillons encore sur l'appareil, puis les invitations du serveur.
        val outbox = InviteOutbox.queue(this).all()
        // Kept share links are indexed by invite id. actions() receives the matching one, so
        // re-sharing is offered only for links stored on this device.
        val links = InviteOutbox.links(this).all().associateBy { it.id }
        // The time is read once, so every reinvite check in this render uses the same instant.
        val now = java.lang.System.currentTimeMillis()
        content.addView(ui.section {
            // Local drafts come first, separated by dividers. A draft that is not being sent shows
            // a waiting pill and opens queuedActions when tapped.
            for ((i, q) in outbox.withIndex()) {
                if (i > 0) addView(ui.divider())
                // This is read at render time. The click handler checks again because the outbox
                // may start sending the draft after this row was built.
                val sending = InviteOutbox.sending(q.key)
                val labelled = ui.row(
                    title = q.name,
                    detail = q.email,
                    status = if (sending) null else ui.pill(InviteTexts.WAITING, tone = Ui.Tone.WARN),
                    onClick = {
                        // Déjà pris par l'envoi entre-temps : plus d'action possible.
                        if (!InviteOutbox.sending(q.key)) queuedActions(q)
                    },
                )
                // A draft being sent gets the pending mark and an upload shimmer line under it, in
                // place of the waiting pill.
                if (sending) Pending.mark(labelled)
                addView(labelled)
                // The shimmer text is sized and coloured like the secondary row text, limited to
                // one line, with 12dp of bottom padding before the next row.
                if (sending) addView(StatusShimmer(this@InvitesActivity, SealWords.UPLOAD).apply {
                    textSize = 12f
                    typeface = ui.sans
                    setTextColor(ui.color(R.color.text_secondary))
                    maxLines = 1
                    setPadding(0, 0, 0, ui.dp(12))
                })
            }
            // A divider between the draft block and the server block appears only when both blocks
            // have entries.
            if (outbox.isNotEmpty() && invites.invites.isNotEmpty()) addView(ui.divider())
            // The "no invitation" text appears only when there are neither drafts nor server
            // invites.
            if (invites.invites.isEmpty() && outbox.isEmpty()) addView(ui.body(
                if (invites.onTheSpot) t(R.string.invites_activity_aucun_accord) else t(R.string.invites_activity_aucune_invitation),
                size = 14f,
            ))
            for ((i, inv) in invites.invites.withIndex()) {
                if (i > 0) addView(ui.divider())
                // statusOf maps the raw status to a display label and a tone for the pill.
                val (label, tone) = statusOf(inv.status)
                // busy is non-null while a resend or a cancel for this invite is running. That
                // text replaces the usual detail, and the pill becomes a muted in-progress pill.
                val busy = Invitations.pending(
                    inv,
                    Pending.running(resendKey(inv.id)),
                    Pending.running(cancelKey(inv.id)),
                )
                // A running voice refine marks the row and adds a refining shimmer, but keeps the
                // normal detail and status pill.
                val raised = Pending.running(VoiceRefine.key(inv.id))
                // A null name falls back to the "erased invitation" title. A tap opens actions
                // with this invite's kept link, if there is one.
                val labelled = ui.row(
                    title = inv.name ?: t(R.string.invites_activity_invitation_effacee),
                    detail = busy ?: withInviter(inv, detailOf(inv)),
                    status = if (busy == null) ui.pill(label, tone) else ui.pill("En cours", tone = Ui.Tone.MUTED),
                    onClick = { actions(inv, links[inv.id]) },
                )
                // The pending mark covers both kinds of running work: a resend or cancel (busy),
                // and a refine (raised).
                if (busy != null || raised) Pending.mark(labelled)
                addView(labelled)
                // Pas de bouton si une nouvelle invitation attend déjà pour elle.
                if (busy == null && InviteQueue.reinvitable(inv.status) &&
                    inv.id !in outbox.mapNotNull { it.reinviteOf } &&
                    InviteQueue.again(inv, invites.defaultContact, "", now) != null
                ) addView(ui.buttons(
                    ui.ghost(InviteTexts.REINVITE) { reinvite(inv) },
                    top = 0,
                ).also { it.setPadding(0, 0, 0, ui.dp(8)) })
                // The refining shimmer uses 10dp of bottom padding, against 12dp for the upload
                // shimmer above.
                if (raised) addView(StatusShimmer(this@InvitesActivity, SealWords.REFINING).apply {
                    textSize = 12f
                    typeface = ui.sans
                    setTextColor(ui.color(R.color.text_secondary))
                    maxLines = 1
                    setPadding(0, 0, 0, ui.dp(10))
                })
            }
        })

        // The summary of what the person reads or receives depends on the mode. On-the-spot uses
        // OnTheSpot.SUMMARY, direct mode uses Invitations.directSummary, and otherwise five lines
        // are built from the admin name, admin email and expiry days.
        section(t(if (invites.onTheSpot) R.string.invites_activity_ce_que_personne_lit else R.string.invites_activity_ce_que_personne_recoit))
        content.addView(ui.section {
            for (line in if (invites.onTheSpot) OnTheSpot.SUMMARY
            else if (invites.direct) Invitations.directSummary(invites.expiresDays)
            else listOf(
                t(R.string.invites_activity_qui_demande_pour_quel_conclave,
                    invites.adminName ?: "l'admin",
                    invites.adminEmail?.let { " ($it)" }.orEmpty()),
                t(R.string.invites_activity_quoi_sert_empreinte_quels_enregistrement),
                t(R.string.invites_activity_ses_droits_role_cnil_fait),
                t(R.string.invites_activity_deux_liens_je_consens_retirer),
                t(R.string.invites_activity_sans_reponse_sous_jours_invitation, invites.expiresDays),
            )) addView(ui.body(line, dim = false, size = 14f).also {
                // Each summary line gets 6dp of top spacing, so the lines read as separate
                // paragraphs.
                it.setPadding(0, ui.dp(6), 0, 0)
            })
        })

        // Ui.stagger receives the content container and the flag from header, with a count of 3.
        Ui.stagger(content, animate, 3)
    }

    /**
     * "echec" and "a-envoyer" map to ERROR, "pret" to OK, and "invite" and "consenti" to WARN. Any
     * other status, including unknown ones, is MUTED. The label always comes from
     * Invitations.label.
     */
    private fun statusOf(status: String): Pair<String, Ui.Tone> {
        val label = Invitations.label(status)
        val tone = when (status) {
            "echec" -> Ui.Tone.ERROR
            "a-envoyer" -> Ui.Tone.ERROR
            "pret" -> Ui.Tone.OK
            "invite", "consenti" -> Ui.Tone.WARN
            else -> Ui.Tone.MUTED
        }
        return label to tone
    }

    /**
     * Builds the detail text from the status. An unknown status gives an empty string, which
     * withInviter then replaces with the inviter line alone. The "invite" case joins only its
     * non-null parts, so a missing email or date is dropped.
     */
    private fun detailOf(inv: VoixApi.Invite): String = when (inv.status) {
        "expire" -> t(R.string.invites_activity_sans_reponse_lien_expire_rien, date(inv.expiresAt))
        "invite" -> listOfNotNull(
            inv.email,
            date(inv.expiresAt)?.let { t(R.string.invites_activity_attente_reponse_jusqu, it) },
            inv.resend?.let { Invitations.resendDetail(it, moment(it.nextAt)) },
        ).joinToString("")
        "consenti" -> if (inv.sources.isEmpty()) Invitations.acceptedNoVoice(date(inv.consentAt)) else t(R.string.invites_activity_accord_recu_conclave_creera_profil, date(inv.consentAt))
        "pret" -> {
            // For "pret", the first line joins the source count and the seconds, and the second
            // line is the consent date. A refine result adds one more line. Missing seconds or
            // consent date simply drop out.
            listOfNotNull(
                listOfNotNull(
                    t(R.string.invites_activity_reconnu_depuis_enregistrement, inv.sources.size, if (inv.sources.size > 1) "" else ""),
                    inv.seconds?.let { t(R.string.invites_activity_voix, it) },
                ).joinToString(""),
                date(inv.consentAt)?.let { t(R.string.invites_activity_recue_le, it) },
            ).joinToString("\n") + inv.refined?.let { "\n" + VoiceRefine.done(it, date(it.at)) }.orEmpty()
        }
        "a-envoyer" -> t(R.string.invites_activity_e_mail_non_envoye_touchez,
            inv.mailError?.let { ErrorText.shown(it, t(R.string.invites_activity_envoyer_mail)).trimEnd(*charArrayOf()) }
                ?: t(R.string.membres_raison_inconnue))
        "retrait" -> t(R.string.invites_activity_conclave_effacera_empreinte_son_prochain)
        "retire" -> t(R.string.invites_activity_retire_aucune_empreinte_conservee, date(inv.revokedAt),
            when (inv.revokedBy) {
                "membre" -> t(R.string.invites_activity_depuis_application_mobile)
                "admin" -> t(R.string.invites_activity_par_admin)
                "personne" -> t(R.string.invites_activity_par_personne)
                else -> ""
            })
        "refuse" -> t(R.string.invites_activity_refusee_rien_n_ete_calcule, date(inv.revokedAt))
        "echec" -> inv.error?.let { ErrorText.shown(it, t(R.string.invites_activity_creer_profil)) }
            ?: t(R.string.invites_activity_conclave_n_pas_pu_creer)
        else -> ""
    }.let { detail ->
        // Une erreur d'envoi s'ajoute au détail tant que l'invitation reste ouverte.
        val error = inv.error
        // A send error is appended only while the invite is still "invite" or "consenti". Example:
        // status "invite" with error E gives the normal detail, a newline, then the shown form of
        // E. Status "pret" with the same error keeps the plain detail.
        if (error == null || inv.status !in listOf("invite", "consenti")) detail
        else "$detail\n${ErrorText.shown(error, t(R.string.invites_activity_envoyer_linvitation))}"
    }

    /**
     * The inviter line, when present, goes under the detail. An empty detail yields the inviter
     * line alone, with no leading newline.
     */
    private fun withInviter(inv: VoixApi.Invite, detail: String): String {
        val inviter = Invitations.inviter(inv) ?: return detail
        return if (detail.isEmpty()) inviter else "$detail\n$inviter"
    }

    /**
     * Returns null when the ISO string is null or Recordings.parseDate cannot read it.
     */
    private fun date(iso: String?): String? =
        Recordings.parseDate(iso)?.let { stamp.format(Date(it)) }

    /**
     * Longer date-and-time form used for the next resend time. The pattern comes from the string
     * resources, so a new formatter is built on each call.
     */
    private fun moment(iso: String?): String? = Recordings.parseDate(iso)?.let {
        SimpleDateFormat(t(R.string.invites_activity_mmmm_hh_mm), L.locale()).format(Date(it))
    }

    /**
     * Options are added in a fixed order, which is the order shown: re-share, reinvite, resend
     * email, refine, rename, withdraw. When none applies, no dialog opens. The withdraw label is
     * passed as destructive so that entry is styled apart.
     */
    private fun actions(inv: VoixApi.Invite, kept: InviteLinks.Kept? = null) {
        val options = mutableListOf<Pair<String, () -> Unit>>()
        // Le lien gardé sur cet appareil peut être repartagé tant qu'il est valable.
        if (inv.status in listOf("invite", "a-envoyer") && InviteLinks.reshareable(kept, System.currentTimeMillis()))
            // The kept link is only dereferenced once InviteLinks.reshareable has accepted it at
            // the current time.
            options.add(InviteTexts.RESEND to { startActivity(InviteOutbox.shareIntent(kept!!)) })
        if (InviteQueue.reinvitable(inv.status))
            options.add(InviteTexts.REINVITE to { reinvite(inv) })
        if (inv.status == "invite" || inv.status == "a-envoyer") {
            if (Invitations.canResend(inv.resend)) options.add(t(R.string.invites_activity_renvoyer_e_mail) to { resend(inv) })
        }
        // Refine is offered only for a ready voice and is hidden while a refine for the same
        // invite is running.
        if (inv.status == "pret" && !Pending.running(VoiceRefine.key(inv.id)))
            options.add(VoiceRefine.ACTION to { refine(inv) })
        // Rename needs the server's canEdit flag and an existing name, and is hidden while a
        // rename for this invite is still pending.
        if (inv.canEdit && inv.name != null && !Pending.running(renameKey(inv.id)))
            options.add(t(R.string.invites_activity_modifier_nom) to { renameSheet(inv) })
        val withdraw = Invitations.withdrawLabel(inv.status)
        if (withdraw != null) options.add(withdraw to { cancel(inv) })
        if (options.isEmpty()) return
        Ui(this).choices(inv.name ?: "Invitation", options, destructive = withdraw)
    }

    /**
     * A single-field dialog prefilled with the current name. Leading and trailing spaces are
     * trimmed before checking.
     */
    private fun renameSheet(inv: VoixApi.Invite) {
        val (layout, input) = field(t(R.string.invites_activity_nom_personne), inv.name, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val dialog = ui.dialog(t(R.string.invites_activity_modifier_nom), view = layout)
            .setPositiveButton(t(R.string.invites_activity_enregistrer_nom), null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Bouton repris à la main : un nom vide garde la fenêtre ouverte.
        dialog.setOnShowListener {
            // The field gets focus when the dialog appears, and the cursor is placed after the
            // existing name.
            input.requestFocus()
            input.setSelection(input.text?.length ?: 0)
            // The positive button's listener is replaced after show, because AlertDialog closes
            // the dialog on its own default click. Replacing it keeps an empty name on screen with
            // the error set.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val nom = input.text?.toString()?.trim().orEmpty()
                if (nom.isEmpty()) {
                    layout.error = t(R.string.profile_nom_requis)
                    return@setOnClickListener
                }
                dialog.dismiss()
                // An unchanged name closes the dialog without sending any request.
                if (nom != inv.name) rename(inv, nom)
            }
        }
        dialog.show()
    }

    /**
     * Optimistic rename. The list shows the new name as soon as Pending.send accepts the work. On
     * failure the previous name is restored; on success the server's invite replaces the row. If
     * send returns false, nothing local changes.
     */
    private fun rename(inv: VoixApi.Invite, name: String) {
        // Renomme l'invitation dans la liste affichée.
        fun named(to: String?) {
            // Rebuilds data with a copy of the matching invite; every other invite is kept as is.
            // It does nothing while data is null.
            data = data?.let { d -> d.copy(invites = d.invites.map { if (it.id == inv.id) it.copy(name = to) else it }) }
        }
        val context = applicationContext
        val api = VoixApi(settings)
        // Nom d'origine, remis si le serveur refuse.
        val previous = inv.name
        if (!Pending.send(
                renameKey(inv.id), null, null,
                work = { api.rename(inv.id, name) },
                onResult = { result ->
                    // L'issue arrive même si l'écran a fermé entre-temps.
                    result.error?.let {
                        // The failure notice names the previous name, or the requested one when
                        // the invite had none.
                        Notice.failed(context, t(R.string.invites_activity_nom_non_modifie, previous ?: name, it.trimEnd(*charArrayOf())))
                    }
                    if (isFinishing || isDestroyed) return@send
                    if (result.error != null) named(previous)
                    else result.value?.let { now ->
                        data = data?.let { d -> d.copy(invites = d.invites.map { if (it.id == now.id) now else it }) }
                    }
                    render()
                    load()
                },
            )
        ) return
        // Affiché tout de suite, avant la réponse du serveur.
        named(name)
        // This render shows the new name straight away, together with the pending state under
        // renameKey.
        render()
    }

    /**
     * Unlike rename, nothing is shown ahead of the answer. Only the refining shimmer appears until
     * the result stores the refined data on the matching invite.
     */
    private fun refine(inv: VoixApi.Invite) {
        val context = applicationContext
        val api = VoixApi(settings)
        if (!Pending.send(
                VoiceRefine.key(inv.id), null, null,
                work = { api.refineInvite(inv.id) },
                onResult = { result ->
                    result.error?.let { Notice.failed(context, VoiceRefine.notRefined(it)) }
                    if (isFinishing || isDestroyed) return@send
                    result.value?.let { fresh ->
                        data = data?.let { d ->
                            d.copy(invites = d.invites.map { i -> if (i.id == inv.id) i.copy(refined = fresh) else i })
                        }
                    }
                    render()
                    load()
                },
            )
        ) return
        // Shows the refining shimmer and the pending mark as soon as the work has started.
        render()
    }

    /**
     * Builds an outlined text field with 14dp top margin. It returns both the layout, which
     * carries the error and the hint, and the edit text, which carries the input.
     */
    private fun field(
        hint: String,
        text: String?,
        type: Int,
    ): Pair<TextInputLayout, TextInputEditText> {
        val field = TextInputEditText(this).apply {
            setText(text.orEmpty())
            inputType = type
        }
        val layout = TextInputLayout(
            this, null,
            com.google.android.material.R.attr.textInputOutlinedStyle,
        ).apply {
            this.hint = hint
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = ui.dp(14) }
            addView(field)
        }
        // Corriger la saisie efface l'erreur affichée.
        field.doAfterTextChanged { layout.error = null }
        return layout to field
    }

    /**
     * Builds the new-invitation form: name with suggestions, the person's email, the user's
     * contact address, and voice sources. Continue validates in place, then asks for confirmation
     * before queueing a draft or moving on to the on-the-spot consent.
     */
    private fun inviteSheet(name: String?, recording: String?, voice: String?) {
        // Without a loaded list or an offline fallback, the form silently does not open.
        val d = data ?: offline() ?: return
        // Ouvert sans liste chargée : la voix passée à l'ouverture peut servir de source.
        val cold = data == null
        // InvitePrefill chooses the name and email to prefill, from the name passed in and the
        // people gathered by knownPeople.
        val prefill = InvitePrefill.of(name, knownPeople(d))
        val (nameField, nameInput) = field(t(R.string.invites_activity_nom_personne), prefill.name, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val (mailField, mailInput) = field(
            t(if (d.onTheSpot) R.string.invites_activity_son_adresse_e_mail_pour else R.string.invites_activity_son_adresse_e_mail), prefill.email, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        )
        // The contact field starts from the server's default contact, which may be null and then
        // leaves the field empty.
        val (contactField, contactInput) = field(
            t(R.string.invites_activity_mon_adresse_pour_demande_suppression), d.defaultContact, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        )

        // Chaque enregistrement est associé à ses projets et à leurs libellés.
        val tags = TagsStore.cached(this)?.tags.orEmpty().associate { it.id to it.label }
        // The picker receives the activity's lifecycle scope, so its loading stops when the screen
        // goes away.
        val scope = lifecycleScope
        val other = VoicePicker.Mode.Other(null)
        // Maps each cached recording id to its project ids, each followed by that project's label
        // when TagsStore knows it. Example: projects ["p1", "p9"] with only p1 labelled "Board"
        // gives ["p1", "Board", "p9"].
        val recordings = MainActivity.cachedRecordings(this).associate { r ->
            r.id to r.projects.flatMap { listOfNotNull(it, tags[it]) }
        }

        // Hidden until a send is refused for having no voice. Picking a source in VoiceSources
        // hides it again.
        val tooShort = ui.body(t(R.string.invites_activity_cochez_moins_voix_cette_personne), size = 12f).apply {
            setTextColor(ui.color(R.color.status_error))
            visibility = View.GONE
            setPadding(0, ui.dp(6), 0, 0)
        }
        // preset applies the recording and voice passed in, so a form opened from forVoice starts
        // with that voice selected.
        val sources = VoiceSources(
            context = this, ui = ui, scope = scope,
            mode = other, people = recordings, onPick = { tooShort.visibility = View.GONE },
        ).apply { preset(recording, voice) }

        formSheet(
            title = if (d.onTheSpot) OnTheSpot.ROW
            else t(R.string.invites_activity_inviter_participant),
            subtitle = if (d.onTheSpot) OnTheSpot.SHEET_SUBTITLE
            else t(R.string.invites_activity_conclave_lui_ecrit_depuis_noreply),
        ) { sheet, footer ->
            addView(nameField)
            // Noms déjà entendus dans les enregistrements, proposés sous le champ.
            addView(KnownNamesStrip.under(
                ui, nameInput,
                KnownNamesStrip.known(this@InvitesActivity, d.recordings.map { r ->
                    r.voices.mapNotNull { v ->
                        VoicePicker.realName(v.label) ?: VoicePicker.realName(v.name)
                    }
                })
            ))
            // The email field's hint changes in on-the-spot mode, where the person's address may
            // be left empty.
            addView(mailField)
            addView(contactField)
            // The note under the contact field has three variants: on-the-spot, direct, and
            // standard email invitation.
            addView(ui.body(
                if (d.onTheSpot) OnTheSpot.CONTACT_NOTE
                else if (d.direct) Invitations.CONTACT_NOTE_DIRECT
                else t(R.string.invites_activity_votre_adresse_figure_dans_e),
                size = 12f
            ).also { it.setPadding(ui.dp(4), ui.dp(8), ui.dp(4), 0) })

            addView(ui.title(t(R.string.invites_activity_ou_elle_parle), size = 15f)
                .also { it.setPadding(0, ui.dp(28), 0, ui.dp(6)) })
            // When sources are not required, a note says voices can be added later, and sending
            // with none is allowed.
            if (!Invitations.sourcesRequired(d.direct))
                addView(ui.body(Invitations.SOURCES_LATER, size = 12f)
                    .also { it.setPadding(0, 0, 0, ui.dp(6)) })
            addView(sources.view(nameInput.text?.toString()?.trim()?.ifEmpty { null }, recording))
            sources.load(settings)
            nameInput.doAfterTextChanged { sources.prefer(it?.toString()?.trim()?.ifEmpty { null }) }
            // Dismissing the sheet releases the picker's resources, whichever way it was closed.
            sheet.setOnDismissListener { sources.release() }
            addView(tooShort)
            // Checks every field at once, so all errors show together. The first field with an
            // error, taken in the order name, email, contact, gets focus and stops the send.
            fun send() {
                val consentName = nameInput.text?.toString()?.trim().orEmpty()
                val consentEmail = mailInput.text?.toString()?.trim().orEmpty()
                val contact = contactInput.text?.toString()?.trim().orEmpty()
                val chosen = sources.chosen().map { it.key }
                // The fallback applies only when the form was opened cold. Example: opened from
                // forVoice with recording R and voice V, nothing checked, no list loaded gives
                // [(R, V)]. With a list loaded, picked stays empty.
                val picked = chosen.ifEmpty {
                    if (cold && recording != null && voice != null) listOf(recording to voice) else emptyList()
                }
                nameField.error = if (consentName.isEmpty()) t(R.string.profile_nom_requis) else null
                // Sur place, l'adresse de la personne est facultative.
                mailField.error = when {
                    VoixApi.validEmail(consentEmail) -> null
                    // An empty address is accepted only on the spot. A non-empty one must still
                    // pass validEmail there.
                    d.onTheSpot && consentEmail.isEmpty() -> null
                    else -> t(R.string.invites_activity_adresse_valide_requise)
                }
                // The user's own contact address is always required and must pass validEmail, in
                // every mode.
                contactField.error = if (VoixApi.validEmail(contact)) null
                else t(R.string.invites_activity_adresse_valide_obligatoire)

                // A send with no voice is refused only when Invitations.sourcesRequired is true
                // for the direct flag.
                val refused = picked.isEmpty() && Invitations.sourcesRequired(d.direct)
                tooShort.visibility = if (refused) View.VISIBLE else View.GONE
                listOf(nameField to nameInput, mailField to mailInput, contactField to contactInput)
                    .firstOrNull { it.first.error != null }
                    ?.let {
                        it.second.requestFocus()
                        return
                    }
                // The warning is scrolled into view with an extra 24dp below it. In that case no
                // confirmation dialog is shown.
                if (refused) tooShort.requestRectangleOnScreen(Rect(0, 0, tooShort.width, tooShort.height + ui.dp(24)))
                else if (d.onTheSpot) caution(d, OnTheSpot.CAUTION_GO) {
                    consentSheet(d, consentName, consentEmail, contact, picked, sheet)
                }
                else caution(d) {
                    this@InvitesActivity.send(consentName, consentEmail, contact, picked, sheet)
                }
            }

            // The footer holds a single full-width Continue button, which runs the validation in
            // send().
            footer(fullWidth(ui.primary(t(R.string.donnees_activity_continuer)) { send() }, 0))
        }
    }

    /**
     * The confirmation always shows the server's caution text. then() runs only on the positive
     * button; cancelling leaves the form open.
     */
    private fun caution(
        d: VoixApi.Invites,
        go: String = t(R.string.invites_activity_envoyer_invitation),
        then: () -> Unit,
    ) {
        AlertDialog.Builder(this)
            .setTitle(t(if (d.onTheSpot) R.string.invites_activity_avant_lui_donner_telephone
            else R.string.invites_activity_avant_envoyer))
            .setMessage(d.caution)
            .setPositiveButton(go) { _, _ -> then() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // L'invitation part par la file de l'outbox, pas directement.
    private fun send(
        name: String,
        email: String,
        contact: String,
        sources: List<Pair<String, String>>,
        sheet: Dialog,
    ) {
        // The form closes first. The draft gets a fresh random key and the current time, and the
        // actual sending is left to InviteOutbox.
        sheet.dismiss()
        InviteOutbox.add(
            this,
            InviteQueue.Draft(
                key = java.util.UUID.randomUUID().toString(),
                name = name, email = email, contact = contact,
                sources = sources.map { (key, voice) -> InviteQueue.Source(key, voice) },
                at = java.lang.System.currentTimeMillis(),
            ),
        )
        // This render lists the new draft at the top of the invitations, with its waiting pill or
        // its upload shimmer.
        render()
    }

    /**
     * Needs a loaded list. InviteQueue.again returns null when no new draft can be built, and then
     * nothing is queued. render uses the same call with an empty key to decide whether to show the
     * button.
     */
    private fun reinvite(inv: VoixApi.Invite) {
        val d = data ?: return
        InviteQueue.again(
            inv,
            d.defaultContact,
            java.util.UUID.randomUUID().toString(),
            java.lang.System.currentTimeMillis(),
        )?.let {
            InviteOutbox.add(this, it)
            render()
        }
    }

    /**
     * The only option for a queued draft is to cancel it, which drops it from the queue by its
     * key.
     */
    private fun queuedActions(q: InviteQueue.Draft) {
        Ui(this).choices(
            q.name, listOf(t(R.string.invites_activity_annuler_invitation) to {
                InviteOutbox.queue(this).drop(q.key)
                render()
            })
        )
    }

    /**
     * Each report is followed by a render. Waiting and Refused also show a notice, and Sent
     * updates the list and then reloads it from the server.
     */
    private fun outboxReport(r: InviteOutbox.Report) {
        val context = applicationContext
        when (r) {
            is InviteOutbox.Report.Started -> render()
            is InviteOutbox.Report.Waiting -> {
                Notice.toast(context, InviteTexts.KEPT)
                render()
            }
            is InviteOutbox.Report.Refused -> {
                Notice.failed(context, InviteTexts.refused(r.draft.name, r.error))
                render()
            }
            is InviteOutbox.Report.Sent -> {
                val inv = r.sent.invite
                // The message depends on the returned status. "a-envoyer" means the invitation was
                // saved but its email failed, which gives an error-kind toast with the mail error
                // or an unknown-reason text.
                val mail = if (inv.status != "a-envoyer") t(R.string.invites_activity_invitation_envoyee, r.draft.email)
                else t(R.string.invites_activity_invitation_enregistree_mais_e_mail,
                    inv.mailError?.let { ErrorText.shown(it, t(R.string.invites_activity_envoyer_mail)) } ?: t(R.string.membres_raison_inconnue))
                Notice.toast(context, mail, kind = if (inv.status == "a-envoyer") Notice.Kind.ERROR else Notice.Kind.DONE)
                // Une réinvitation propose aussitôt de partager le nouveau lien.
                if (r.draft.reinviteOf != null) {
                    // After a reinvite, the link kept for the new invite id is shared at once, if
                    // one exists.
                    InviteOutbox.links(this).get(inv.id)?.let { startActivity(InviteOutbox.shareIntent(it)) }
                }
                // The sent invite goes to the front, replacing any entry with the same id, so it
                // shows before load() brings back the server's ordering.
                data = data?.let { d -> d.copy(invites = listOf(inv) + d.invites.filterNot { it.id == inv.id }) }
                render()
                load()
            }
        }
    }

    // Personnes déjà connues, pour préremplir le formulaire.
    private fun knownPeople(d: VoixApi.Invites): List<InvitePrefill.Known> =
        buildList {
            // Gathers candidates in this order: queued drafts, kept links, listed invites, then
            // cached members. No duplicates are removed here.
            InviteOutbox.queue(this@InvitesActivity).all().mapTo(this) { InvitePrefill.Known(it.name, it.email) }
            InviteOutbox.links(this@InvitesActivity).all().mapTo(this) { InvitePrefill.Known(it.name, it.email) }
            d.invites.mapTo(this) { InvitePrefill.Known(it.name, it.email) }
            ScreenCache.read(this@InvitesActivity, "members", MembresApi.Members::class.java)
                ?.members.orEmpty().mapTo(this) { InvitePrefill.Known(it.name, it.email) }
        }

    /**
     * The on-the-spot step: the person reads the recap on this phone and must tick the box before
     * the agreement is saved.
     */
    private fun consentSheet(
        d: VoixApi.Invites,
        name: String,
        email: String,
        contact: String,
        sources: List<Pair<String, String>>,
        form: Dialog,
    ) {
        // The recap is built from the person's name, the contact, the admin and conclave details,
        // and the number of chosen sources. The same text is later hashed and sent by
        // sendOnTheSpot.
        val recap = OnTheSpot.text(
            name, contact, d.adminName, d.adminEmail, d.conclave, sources.size
        )
        // Le consentement exige la case cochée, pas un simple toucher du bouton.
        val assume = MaterialCheckBox(this).apply {
            text = OnTheSpot.checkbox(name)
        }
        sheet(OnTheSpot.consentTitle(name), OnTheSpot.CONSENT_SUBTITLE) { sheet ->
            addView(ui.body(recap, dim = false, size = 14f).also { text ->
                text.setPadding(0, ui.dp(10), 0, ui.dp(6))
            })
            addView(assume)
            // lateinit lets the button's own click handler pass the button to sendOnTheSpot, which
            // hands it to Pending to show progress on it.
            lateinit var send: View
            send = fullWidth(ui.primary(t(R.string.invites_activity_je_consens)) {
                if (!assume.isChecked) {
                    toast(t(R.string.invites_activity_cochez_case_pour_donner_votre))
                    return@primary
                }
                // Without the box ticked, a toast explains why and nothing is sent.
                sendOnTheSpot(name, email, contact, sources, recap, send, sheet, form)
            }, top = 12)
            addView(send)
            // Refusing closes only the consent sheet and shows that nothing was saved. The invite
            // form stays open underneath.
            addView(ui.buttons(
                ui.ghost(t(R.string.invites_activity_je_refuse)) {
                    sheet.dismiss()
                    info(t(R.string.invites_activity_rien_n_ete_enregistre_pour, name))
                },
                top = 8,
            ))
        }
    }

    /**
     * Saves the agreement directly through VoixApi.invite under INVITE_KEY, showing progress on
     * the consent button. Unlike the other actions here, render runs when send returns true.
     */
    private fun sendOnTheSpot(
        name: String,
        email: String,
        contact: String,
        sources: List<Pair<String, String>>,
        recap: String,
        send: View,
        sheet: Dialog,
        form: Dialog,
    ) {
        val api = VoixApi(settings)
        val context = applicationContext
        // Version du texte d'accord et empreinte du texte montré.
        val consent = "accord-voix-sur-place-v1-2026-11-25" to OnTheSpot.sha256(recap)
        // On success both the consent sheet and the form close, and a summary dialog is shown. On
        // error both stay open, and a failure notice is shown even if the screen has closed.
        if (Pending.send(INVITE_KEY, send, OnTheSpot.SAVING,
                work = { api.invite(name, email, contact, sources, consent) },
                onResult = { result ->
                    result.error?.let { Notice.failed(context, t(R.string.invites_activity_rien_n_ete_enregistre_pour_2, name, it)) }
                    if (isFinishing || isDestroyed) return@send
                    if (result.error == null) {
                        sheet.dismiss()
                        form.dismiss()
                        AlertDialog.Builder(this)
                            .setTitle(t(R.string.invites_activity_accord_enregistre))
                            .setMessage(OnTheSpot.done(name, result.value?.invite?.seconds))
                            .apply {
                                // Sans adresse, pas de copie à proposer.
                                if (email.isNotEmpty()) setPositiveButton(t(R.string.invites_activity_lui_envoyer_copie)) { _, _ -> copy(email, name, recap) }
                                    .setNegativeButton(t(R.string.conclave_key_approval_plus_tard), null)
                                else setPositiveButton("", null)
                            }
                            .show()
                    }
                    render()
                    load()
                },
            )
        ) render()
    }

    /**
     * Opens a mailto compose with the person's address, a subject and the recap text. When no app
     * can take it, the exception is caught and a toast is shown.
     */
    private fun copy(email: String, name: String, recap: String) {
        val opened = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putExtra(Intent.EXTRA_SUBJECT, OnTheSpot.copySubject(name))
            putExtra(Intent.EXTRA_TEXT, recap)
        }
        try {
            startActivity(Intent.createChooser(opened, t(R.string.invites_activity_envoyer_copie)))
        } catch (_: Exception) {
            toast(t(R.string.invites_activity_aucune_messagerie_sur_ce_telephone))
        }
    }

    /**
     * The toast is one of three: the error from notSent; "still not sent" with the mail error when
     * the returned invite is still "a-envoyer"; otherwise "resent". Only the last uses the DONE
     * kind.
     */
    private fun resend(inv: VoixApi.Invite) {
        val api = VoixApi(settings)
        val context = applicationContext
        if (!Pending.send(
                resendKey(inv.id), null, null,
                work = { api.resend(inv.id) },
                onResult = { result ->
                    val mail = result.error?.let { Invitations.notSent(inv.name, it) }
                        ?: if ((result.value as? VoixApi.Sent)?.invite?.status == "a-envoyer") {
                            t(R.string.invites_activity_e_mail_toujours_pas_envoye,
                                (result.value as VoixApi.Sent).invite.mailError?.let { ErrorText.shown(it, t(R.string.invites_activity_envoyer_mail)) }
                                    ?: t(R.string.membres_raison_inconnue))
                        } else t(R.string.invites_activity_e_mail_renvoye)
                    val ok = result.error == null && (result.value as? VoixApi.Sent)?.invite?.status != "a-envoyer"
                    Notice.toast(context, mail, kind = if (ok) Notice.Kind.DONE else Notice.Kind.ERROR)
                    if (isFinishing || isDestroyed) return@send
                    render()
                    load()
                },
            )
        ) return
        render()
    }

    /**
     * Each action on an invite has its own Pending key. Actions on different invites, or different
     * actions on one invite, therefore run independently. render and actions read the same keys.
     */
    private fun resendKey(id: String) = "voix:invitation:$id:renvoi"
    private fun cancelKey(id: String) = "voix:invitation:$id:annulation"
    private fun renameKey(id: String) = "voix:invitation:$id"

    /**
     * "pret" and "consenti" count as withdrawing a voice, which changes the title, the message and
     * the failure text. The positive button is coloured as an error.
     */
    private fun cancel(inv: VoixApi.Invite) {
        // Accord déjà donné : on retire une voix, pas seulement une invitation.
        val withdrawal = inv.status == "pret" || inv.status == "consenti"
        AlertDialog.Builder(this)
            .setTitle(if (withdrawal) VoiceWithdraw.titleFor(inv.name)
            else t(R.string.invites_activity_retirer_invitation_titre, inv.name))
            .setMessage(if (withdrawal) VoiceWithdraw.textFor(inv.name)
            else t(R.string.invites_activity_son_lien_consentement_ne_fonctionnera))
            .setPositiveButton(Invitations.withdrawLabel(inv.status) ?: t(R.string.invites_activity_retirer_invitation)) { _, _ ->
                val api = VoixApi(settings)
                val context = applicationContext
                // A false result from Pending.send skips the render. Otherwise the row switches to
                // its busy state until the result arrives.
                if (!Pending.send(
                        cancelKey(inv.id), null, null,
                        work = { api.cancel(inv.id) },
                        onResult = { result ->
                            result.error?.let { Notice.failed(context, Invitations.notCancelled(inv.name, withdrawal, it)) }
                            if (isFinishing || isDestroyed) return@send
                            render()
                            load()
                        },
                    )
                ) return@setPositiveButton
                render()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(ui.color(R.color.status_error))
    }

    /**
     * Shared keys and extras. INVITE_KEY is the only one not private.
     */
    companion object {
        const val INVITE_KEY = "voix:invitation"
        /**
         * The cache entry name under which ScreenCache stores the last server list.
         */
        private const val CACHE = "voice-invites"

        /**
         * The three extras written by forVoice and read back in load. A null name is allowed.
         */
        private const val EXTRA_RECORDING = "systems.belvivio.app.extra.INVITE_RECORDING"
        private const val EXTRA_VOICE = "systems.belvivio.app.extra.INVITE_VOICE"
        private const val EXTRA_NAME = "systems.belvivio.app.extra.INVITE_NAME"

        // Ouvre l'écran avec le formulaire prérempli pour une voix d'un enregistrement.
        fun forVoice(context: Context, recording: String, voice: String, name: String?) =
            Intent(context, InvitesActivity::class.java)
                .putExtra(EXTRA_RECORDING, recording)
                .putExtra(EXTRA_VOICE, voice)
                .putExtra(EXTRA_NAME, name)
    }
}
