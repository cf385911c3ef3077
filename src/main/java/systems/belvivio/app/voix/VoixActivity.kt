/*
 * Shows the member's voice profile fetched through VoixApi and rebuilds the whole view from
 * scratch on every change. load() fetches on the IO dispatcher, stores the voix, error, missing
 * and loaded fields, then calls render(). render() reads those fields plus the running Pending
 * keys ("voix:enrolement", "voix:retrait", "voix:partage" and the refine key) to choose labels,
 * badges and which actions are marked busy. The send, share, refine and delete actions hand their
 * work to Pending.send and render at once so the running state shows. When that work finishes they
 * notify, render and reload. The creation paths pass through consent() first, and upload() checks
 * file size and duration against the profile's minSeconds..maxSeconds before sending.
 * Holds a private self key and the recordings-detail text, looked up on each read.
 */
package systems.belvivio.app.voix

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.SealWords
import systems.belvivio.app.ui.StatusShimmer
import systems.belvivio.app.ui.Ui

private const val SELF = "moi"

val FROM_RECORDINGS_DETAIL: String
    get() = L.t(R.string.voix_activity_vos_voix_dans_vos_enregistrements)

/** Profil vocal du membre : creation, partage, reconnaissance et retrait. */
class VoixActivity : ReglagesScreen() {
    /**
     * Last profile received. It is only replaced by a non-null result, so a failed reload keeps
     * the previous profile on screen.
     */
    private var voix: VoixApi.Voix? = null
    /**
     * Overwritten on every load, so it only reflects the latest attempt.
     */
    private var error: String? = null
    /**
     * Taken from the latest load. When no profile is known, true selects the not-yet-available
     * message instead of the unavailable one.
     */
    private var missing = false
    /**
     * Vrai des que le profil a une reponse, meme quand c'est une erreur. Sans ce
     * drapeau, une reponse en erreur reafficherait le message d'attente.
     */
    private var loaded = false
    /**
     * Short day and month pattern in the app's locale, used only by date().
     */
    private val stamp = SimpleDateFormat("d MMM", L.locale())

    /**
     * A cancelled pick delivers a null uri and nothing happens. A chosen file goes to upload().
     */
    private val pickAudio = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { upload(it) }
    }

    override val refreshes: Boolean get() = true

    /**
     * render() runs before any load. With loaded still false, the first frame shows the waiting
     * message.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); render() }

    /**
     * Reloads on every resume, so returning from EnrolActivity or another screen picks up the new
     * server state.
     */
    override fun onResume() { super.onResume(); load() }

    /** [done] recoit l'erreur du chargement seulement si un profil est deja connu. */
    override fun reload(done: (String?) -> Unit) = load(fresh = false, done = done)

    /** [fresh] est transmis a [VoixApi.get] ; seul « Recompter » le met a vrai. */
    private fun load(fresh: Boolean = false, done: ((String?) -> Unit)? = null) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { VoixApi(settings).get(fresh) }
            // The IO call can outlive the screen, so a finishing activity stores nothing and does
            // not redraw.
            if (isFinishing) return@launch
            result.value?.let { voix = it }
            error = result.error
            missing = result.missing
            loaded = true
            render()
            // With no profile, the error is already shown in the empty view, so done gets null.
            // For example, a failed first load leaves voix null and calls done(null).
            done?.invoke(result.error.takeIf { voix != null })
        }
    }

    /**
     * Clears nothing itself. It appends to the content set up by header(), whose returned page is
     * later staggered.
     */
    private fun render() {
        val page = header(L.t(R.string.main_activity_profils_voix), L.t(R.string.analysis_voix_2), L.t(R.string.enrol_activity_votre_voix))
        intro(L.t(R.string.voix_activity_votre_nom_place_voix_2))

        // Without a profile, exactly one view is added and render stops. That view is the waiting
        // line until the first response, then the empty state.
        val v = voix ?: run {
            content.addView(
                when {
                    // Tant qu'aucune reponse n'est arrivee, on affiche l'attente.
                    !missing && !loaded -> waiting(L.t(R.string.voix_activity_recuperation_votre_profil_voix))
                    else -> {
                        // missing selects the not-yet-available title with the server detail.
                        // Otherwise the unavailable title is shown with the load error, or empty
                        // text when there is none.
                        val title = L.t(if (missing) R.string.voix_activity_profils_voix_pas_encore_disponibles else R.string.voix_activity_profil_indisponible)
                        ui.empty(title, if (missing) L.t(R.string.assistants_activity_pas_encore_disponible_sur_serveur) else error.orEmpty())
                    }
                },
            )
            return
        }
        val pr = v.profile
        // These Pending flags are read once per render and drive the badge, the detail line and
        // the busy marks further down.
        val enrolling = Pending.running("voix:enrolement")
        val withdrawing = Pending.running("voix:retrait")
        section(L.t(R.string.voix_activity_mon_profil))
        // Consentement donne mais profil pas encore cree : la collecte est en attente.
        val click = pr.status == "aucun" && pr.consentAt != null && !enrolling

        content.addView(ui.section(true) {
            // click wins over status. Any status outside the four known ones falls to the last
            // branch, labelled by importedHint.
            val (label, tone) = when {
                click -> OwnVoiceOffer.WAITING to Ui.Tone.WARN
                else -> when (pr.status) {
                    "pret" -> OwnVoiceOffer.READY to Ui.Tone.OK
                    "echec" -> L.t(R.string.card_pair_activity_echec) to Ui.Tone.ERROR
                    "suppression" -> L.t(R.string.voix_activity_supprimer) to Ui.Tone.MUTED
                    "en-attente" -> L.t(R.string.devices_page_attente) to Ui.Tone.WARN
                    else -> (if (v.importedHint) L.t(R.string.main_activity_importe) else L.t(R.string.themes_activity_aucun)) to Ui.Tone.MUTED
                }
            }

            val name = v.name
            // Priority is enrolling, then withdrawing, then click, then the status. An envoi in
            // progress therefore hides even a failed status.
            val detail = when {
                enrolling -> VoixPending.SENDING_DETAIL
                withdrawing -> VoixPending.DELETING_DETAIL
                // With no enrol data, collection shows 0 seconds against v.minSeconds.
                click -> pr.enrol.let { OwnVoiceOffer.collected(it?.collectedS ?: 0, it?.minS ?: v.minSeconds) }
                else -> when (pr.status) {
                    "pret" -> {
                        val source = when {
                            // Passes the count and a plural suffix. For example, 3 sources gives
                            // "s" and 1 gives "".
                            pr.sources > 0 -> L.t(R.string.voix_activity_depuis_enregistrement, pr.sources, if (pr.sources > 1) "s" else "")
                            (pr.importedRecordings ?: 0) > 0 -> L.t(R.string.voix_activity_importe_enregistrement, pr.importedRecordings, if (pr.importedRecordings!! > 1) "s" else "")
                            else -> L.t(R.string.voix_activity_profil_pret)
                        }
                        // listOfNotNull drops a missing duration or an unparseable date. For
                        // example, with no seconds only the source and date are joined by " · ".
                        listOfNotNull(source, pr.seconds?.let { L.t(R.string.voice_refine_voix, VoicePicker.duration(it)) }, date(pr.updatedAt)?.let { "le $it" }).joinToString(" · ")
                    }
                    "echec" -> pr.error ?: L.t(R.string.voix_activity_empreinte_non_calculee_par_conclave)
                    "suppression" -> L.t(R.string.voix_activity_empreinte_effacee_prochain_passage_concl)
                    "en-attente" -> L.t(R.string.voix_activity_empreinte_calculee_prochain_passage_conc)
                    else -> if (v.importedHint) L.t(R.string.voix_activity_profil_importe_deja_reconnu_recreer) else L.t(R.string.voix_activity_aucun_profil_repliques_affichees_voix)
                }
            }
            // Pendant un envoi ou un retrait, la puce dit ce qui est en cours.
            val badge = when {
                enrolling -> ui.pill(Pending.SENDING, Ui.Tone.WARN)
                withdrawing -> ui.pill("Suppression en cours", Ui.Tone.MUTED)
                else -> ui.pill(label, tone)
            }
            addView(ui.row(name, detail, badge))

            addView(ui.divider())
            // With consent, shows its date. Without it, the not-given text is joined with the auto
            // detail taken from the enrol answer, which may be null.
            addView(ui.row(OwnVoiceOffer.CONSENT, if (pr.consentAt != null) OwnVoiceOffer.consentGiven(date(pr.consentAt)) else listOf(OwnVoiceOffer.consentGiven(null), OwnVoiceOffer.autoDetail(pr.enrol?.answer)).joinToString(" · ")))
            // L'activation n'est offerte qu'a « aucun » sans consentement, hors envoi ou retrait.
            if (pr.consentAt == null && pr.status == "aucun" && !busyNow()) {
                addView(ui.buttons(ui.ghost(OwnVoiceOffer.ACTIVATE) { activate(pr) }, top = 0))
            }

            // Affinage, seulement pour un profil pret.
            if (pr.status == "pret") {
                addView(ui.divider())
                // While refining, the row loses its click and chevron and a shimmer line is shown
                // under it.
                if (Pending.running(VoiceRefine.key("moi"))) {
                    addView(ui.row(VoiceRefine.ACTION))
                    addView(refiningLine())
                } else {
                    val refineRow = ui.row(
                        VoiceRefine.ACTION,
                        pr.refined?.let { VoiceRefine.done(it, date(it.at)) } ?: VoiceRefine.DETAIL,
                        chevron = true,
                    ) { refine() }
                    // During an envoi or a retrait, the row stays visible but is marked by
                    // Pending.
                    if (enrolling || withdrawing) Pending.mark(refineRow)
                    addView(refineRow)
                }
            }
        })

        // The section title switches to redoing only when the profile is "pret".
        section(if (pr.status == "pret") L.t(R.string.voix_activity_refaire_mon_profil) else L.t(R.string.voix_activity_creer_mon_profil))
        // Les trois voies de creation sont marquees pendant un envoi ou un retrait.
        val busy = enrolling || withdrawing
        // The guided enrolment opens only once consent is accepted, sliding in over a held screen.
        ui.card(onClick = { consent { startActivity(Intent(this, EnrolActivity::class.java)); overridePendingTransition(R.anim.enter_up, R.anim.hold) } }) {
            addView(ui.eyebrow(L.t(R.string.voix_activity_recommande), true))
            addView(ui.row(L.t(R.string.enrol_activity_enrolement_guide), "Environ 30 secondes", chevron = true))
        }.let { if (busy) Pending.mark(it); content.addView(it) }
        // This card has no consent step here; fromRecordings() asks for consent after the
        // recordings are chosen.
        ui.card(onClick = { fromRecordings(v) }) {
            addView(ui.row(L.t(R.string.voix_activity_depuis_mes_enregistrements), FROM_RECORDINGS_DETAIL, chevron = true))
        }.let { if (busy) Pending.mark(it); content.addView(it) }
        ui.card(onClick = { consent { pickAudio.launch(arrayOf("audio/*")) } }) {
            addView(ui.row(L.t(R.string.main_activity_importer_fichier_audio), L.t(R.string.voix_activity_votre_voix_seule), chevron = true))
        }.let { if (busy) Pending.mark(it); content.addView(it) }

        section(L.t(R.string.voix_activity_utilisation))
        content.addView(ui.section {
            val sharing = pr.sharing
            val conclaveLine = L.t(R.string.voix_activity_reconnue_chez_autres_membres)
            // A "conclave" source always wins. Otherwise a member value that differs from the
            // default reads as the member's own choice. Failing both, the text follows pr.shared.
            val how = when (sharing?.source) {
                "conclave" -> L.t(R.string.voix_activity_reglage_conclave)
                else -> if (sharing != null && sharing.shared != sharing.default)
                    L.t(R.string.auto_share_votre_choix)
                else if (pr.shared) L.t(R.string.voix_activity_dans_ce_conclave_seulement)
                else L.t(R.string.voix_activity_seulement_dans_vos_enregistrements)
            }
            val heading = conclaveLine
            // The switch is enabled only when the status is "pret" or "en-attente", or consent was
            // given. Each toggle calls share() with the new value.
            val toggle = switch(pr.shared, pr.status == "pret" || pr.status == "en-attente" || pr.consentAt != null) { share(it) }
            if (Pending.running("voix:partage")) Pending.mark(toggle)
            addView(setting(heading, how, onToggle = toggle))
            // Choix propre au membre : on peut revenir au reglage du conclave.
            if (sharing != null && sharing.source == "membre" && sharing.shared != sharing.default) {
                addView(ui.buttons(ui.text(L.t(R.string.voix_activity_revenir_reglage_conclave)) { share(null) }, top = 0))
            }
            if (v.sharedWithMe.isNotEmpty()) {
                addView(ui.divider())
                addView(ui.row(L.t(R.string.voix_activity_partages_avec_moi), v.sharedWithMe.joinToString(", ")))
            }
        })

        // Voix reconnues dans les enregistrements analyses.
        section("Reconnaissance")
        content.addView(ui.section {
            val mine = v.mine
            // When nothing has been counted yet, a placeholder row is shown. return@section skips
            // the stats, the list and the Recount button.
            if (mine == null && v.scanned == 0 && v.people.isEmpty()) {
                addView(ui.row(L.t(R.string.voix_activity_voix_reconnues), L.t(R.string.voix_activity_pas_encore_comptees_sur_ce), ui.pill(L.t(R.string.notes_page_venir), Ui.Tone.MUTED)))
                return@section
            }
            addView(ui.statRow(
                ui.stat("Moi", mine?.recordings ?: 0, L.t(R.string.voix_activity_enregistrement_ou_ma_voix_ete, if ((mine?.recordings ?: 0) > 1) "s" else "")),
                ui.stat(L.t(R.string.voix_activity_analyses), v.scanned, L.t(R.string.voix_activity_derniers_enregistrements)),
            ))

            // Repere commun aux barres : le plus grand nombre d'enregistrements.
            val most = v.people.maxOfOrNull { it.recordings }?.coerceAtLeast(1) ?: 1
            v.people.forEach { p ->
                addView(ui.row(
                    p.name,
                    listOfNotNull(
                        L.t(R.string.gestion_activity_enregistrement, p.recordings, if (p.recordings > 1) "s" else ""),
                        L.t(R.string.voice_refine_voix, VoicePicker.duration(p.seconds)),
                        p.meanScore?.let { L.t(R.string.voix_activity_confiance, String.format(L.locale(), "%.2f", it)) },
                        date(p.lastAt)?.let { L.t(R.string.share_activity_derniere, it) },
                    ).joinToString(" · "),
                ))
                // Barre fine, teintee quand c'est moi.
                addView(ui.bar(p.recordings.toFloat() / most, p.name == v.name))
            }
            if (v.people.isEmpty()) addView(ui.body(L.t(R.string.voix_activity_aucune_voix_reconnue_par_profil), size = 13f).apply { setPadding(0, ui.dp(8), 0, 0) })
            // This is the only place that asks VoixApi for a fresh count.
            addView(ui.buttons(ui.ghost(L.t(R.string.voix_activity_recompter)) { load(fresh = true) }, top = 8))
        })

        section(L.t(R.string.voix_activity_mes_donnees))
        content.addView(ui.section {
            listOf(
                L.t(R.string.voix_activity_empreinte_est_calculee_gardee_sur),
                L.t(R.string.voix_activity_audio_enrolement_est_efface_que),
                L.t(R.string.voix_activity_rien_n_est_envoye_tiers),
                L.t(R.string.voix_activity_retirer_votre_consentement_supprime_auss),
            ).forEach { line ->
                addView(ui.body("·  $line", false, 14f).apply { setPadding(0, ui.dp(6), 0, 0) })
            }
            pr.consentAt?.let {
                addView(ui.body(L.t(R.string.voix_activity_consentement_donne_dans_application_mobi, date(it)), size = 12f).apply { setPadding(0, ui.dp(10), 0, 0) })
            }
            // Shown when a profile exists or consent was given, but not while the status is
            // "suppression". A status of "aucun" with no consent hides it.
            if ((pr.status != "aucun" || pr.consentAt != null) && pr.status != "suppression") {
                val remove = ui.ghost(VoiceWithdraw.BUTTON) { delete() }
                when {
                    // A running retrait gets its own label. Any other busy state, meaning an
                    // envoi, gets the default mark.
                    withdrawing -> Pending.mark(remove, "Suppression en cours")
                    busy -> Pending.mark(remove)
                }
                addView(ui.buttons(remove))
            }
        })
        // Animates the content in, starting from the page returned by header().
        Ui.stagger(content, page, 3)
    }

    /** Active le profil depuis la feuille d'offre, puis recharge. */
    private fun activate(p: VoixApi.Profile) {
        val sharing = p.sharing
        // A sharing setting whose default is false opens the sheet on MINE. A null sharing or a
        // true default opens it on CONCLAVE.
        val scope = when {
            sharing != null && !sharing.default -> OwnVoiceOffer.Scope.MINE
            else -> OwnVoiceOffer.Scope.CONCLAVE
        }
        // The sheet's callback reloads only if this screen is still alive.
        OwnVoiceSheet.show(this, settings, scope, null, null) { if (!isFinishing && !isDestroyed) load() }
    }

    /**
     * Returns null when iso is null or Recordings.parseDate cannot read it. Callers use this to
     * drop the date text.
     */
    private fun date(iso: String?) = Recordings.parseDate(iso)?.let { stamp.format(Date(it)) }

    /** Feuille de consentement ; [then] ne part qu'apres « J'accepte ». */
    private fun consent(then: () -> Unit) {
        // then runs only from the accept button. "Not now" or any other dismissal drops it.
        sheet(L.t(R.string.voix_activity_votre_consentement), L.t(R.string.voix_activity_avant_creer_empreinte_votre_voix)) { d ->
            listOf(
                L.t(R.string.voix_activity_empreinte_vocale_est_donnee_biometrique),
                L.t(R.string.voix_activity_elle_reste_sur_conclave_n),
                L.t(R.string.voix_activity_par_defaut_elle_ne_sert),
                L.t(R.string.voix_activity_vous_pouvez_supprimer_tout_moment),
            ).forEach { line ->
                addView(ui.body("·  $line", false, 14f).apply { setPadding(0, ui.dp(8), 0, 0) })
            }

            addView(ui.buttons(
                ui.primary(L.t(R.string.voix_activity_j_accepte)) { d.dismiss(); then() },
                ui.text(L.t(R.string.voix_activity_pas_maintenant)) { d.dismiss() },
                top = 20,
            ))
        }
    }

    /** Profil calcule depuis des enregistrements choisis parmi ceux en cache. */
    private fun fromRecordings(v: VoixApi.Voix) {
        // Tag id to label map. It is empty when no tags are cached.
        val tags = TagsStore.cached(this)?.tags.orEmpty()
        val names = tags.associate { it.id to it.label }
        // Chaque enregistrement porte ses projets et leurs libelles.
        val memos = MainActivity.cachedRecordings(this).associate { r ->
            r.id to r.projects.flatMap { listOfNotNull(it, names[it]) }
        }
        // A blank profile name passes null to the picker and to its view.
        val voiceName = v.name.takeIf { it.isNotBlank() }
        val sources = VoiceSources(this, ui, lifecycleScope, VoicePicker.Mode.Me(voiceName), memos)
        formSheet(L.t(R.string.voix_activity_depuis_mes_enregistrements), L.t(R.string.voix_activity_empreinte_calculee_sur_votre_conclave)) { d, footer ->
            addView(sources.view(voiceName))
            sources.load(settings)
            // The sources are released however the sheet closes, including after Continue.
            d.setOnDismissListener { sources.release() }
            footer(fullWidth(ui.primary(L.t(R.string.donnees_activity_continuer)) {
                // Keys of the recordings ticked at the moment of the tap.
                val chosen = sources.chosen().map { it.key }
                // Lu au geste, pas au montage.
                val woken = sources.sealed
                when {
                    chosen.isEmpty() -> toast(L.t(R.string.voix_activity_cochez_moins_vos_voix))
                    else -> {
                        d.dismiss()
                        // The application context is captured for the work lambda and VoiceTurns,
                        // which run after this sheet is gone.
                        val app = applicationContext
                        consent { send {
                            // Only recordings in woken get prints from VoiceTurns.forSealed. Every
                            // other recording gets null.
                            VoixApi(settings).fromRecordingsWithPrints(
                                app, chosen, woken.toSet(),
                            ) { r, votant -> if (r in woken) VoiceTurns.forSealed(app, r, votant) else null }
                        } }
                    }
                }
            }, 0))
        }
    }

    private fun upload(uri: Uri) {
        lifecycleScope.launch {
            val parts = withContext(Dispatchers.IO) {
                // A file with no reported type is sent as audio/mp4.
                val type = contentResolver.getType(uri) ?: "audio/mp4"
                // Metadata duration is in milliseconds and integer division truncates, so 29 900
                // ms becomes 29 s. Any failure gives 0, which then falls outside the range check
                // unless minSeconds is 0.
                val duration = runCatching { MediaMetadataRetriever().run { try { setDataSource(this@VoixActivity, uri); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L } finally { release() } } / 1000 }.getOrDefault(0L).toInt()
                // The whole file is read into memory. A missing stream or a read failure gives
                // null and the unreadable-file toast.
                val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                // Un type declare `audio/mpeg4` part en `audio/mp4`.
                Triple(bytes, type.replace("audio/mpeg4", "audio/mp4"), duration)
            }
            // Without a loaded profile there are no duration bounds, so the upload stops without a
            // message.
            val v = voix ?: return@launch
            val (bytes, mime, duration) = parts
            when {
                bytes == null -> toast(L.t(R.string.server_api_fichier_illisible))
                // The limit is 4 × 1024 × 1024 = 4 194 304 bytes.
                bytes.size > 4 * 1024 * 1024 -> toast(L.t(R.string.voix_activity_fichier_trop_volumineux_4_mo))
                // The range is inclusive. For example, with min 10 and max 60, 60 s is accepted
                // and 61 s shows the toast with all three numbers.
                duration !in v.minSeconds..v.maxSeconds -> toast(L.t(R.string.voix_activity_duree_attendue_secondes_ce_fichier, v.minSeconds, v.maxSeconds, duration))
                else -> send { VoixApi(settings).enrol(bytes, mime, duration) }
            }
        }
    }

    /** Envoie un profil a calculer ; l'issue s'affiche en notification. */
    private fun send(work: () -> VoixApi.Result<VoixApi.Profile>) {
        val app = applicationContext
        // Uses the same key render() reads as enrolling. When Pending.send returns false, the
        // function returns without the immediate render.
        if (!Pending.send("voix:enrolement", null, null, work) { result ->
                val failure = result.error
                // Notices use the application context, so the outcome is reported even after the
                // screen closes.
                if (failure != null) Notice.failed(app, VoixPending.notSent(failure)) else Notice.done(app, VoixPending.SENT)
                // Redraws, then reloads the server state, only while the activity is alive.
                if (!isFinishing && !isDestroyed) { render(); load() }
            }) return
        // Le geste change deja d'etat : on montre « envoi en cours » immediatement,
        // pas seulement quand la reponse revient.
        render()
    }

    /** Bascule le partage du profil ; [on] a null revient au reglage du conclave. */
    private fun share(on: Boolean?) {
        // With no profile there is nothing to toggle.
        val current = voix ?: return
        // Une bascule a la fois.
        if (Pending.running("voix:partage")) return
        val app = applicationContext
        val api = VoixApi(settings)
        val previous = current.profile.shared
        // An explicit value wins, then the conclave default, then the current value. For example,
        // share(null) with default true gives true.
        val wanted = on ?: current.profile.sharing?.default ?: previous
        // La bascule s'applique a l'ecran des le tap, avant la reponse du serveur.
        voix = current.copy(profile = current.profile.copy(shared = wanted))
        // api and app are captured up front so the callback holds no reference back through
        // settings or the screen.
        Pending.send("voix:partage", null, null, { api.share(on) }) { result ->
            result.error?.let { Notice.failed(app, VoixPending.shareStays(previous, it)) }
            if (!isFinishing && !isDestroyed) {
                // Prefers the profile returned by the server. Otherwise it keeps wanted on success
                // or rolls back to previous on error.
                voix = voix?.let { it.copy(profile = result.value ?: it.profile.copy(shared = if (result.error == null) wanted else previous)) }
                render()
                load()
            }
        }
        // Shows the new switch position and the "voix:partage" mark right away.
        render()
    }

    /** Ligne animee affichee pendant l'affinage. */
    private fun refiningLine(): StatusShimmer =
        StatusShimmer(this, SealWords.REFINING).apply {
            textSize = 12f
            typeface = ui.sans
            setTextColor(ui.color(R.color.text_secondary))
            maxLines = 1
            setPadding(0, 0, 0, ui.dp(10))
        }

    private fun refine() {
        val app = applicationContext
        val api = VoixApi(settings)
        // The key matches the Pending.running check in render(), which swaps the refine row for
        // the shimmer line.
        if (!Pending.send(VoiceRefine.key("moi"), null, null, { api.refine() }) { result ->
                result.error?.let { Notice.failed(app, VoiceRefine.notRefined(it)) }
                if (!isFinishing && !isDestroyed) {
                    // The refined result is merged into the profile before the reload replaces it
                    // with the server copy.
                    result.value?.let { refined -> voix = voix?.let { it.copy(profile = it.profile.copy(refined = refined)) } }
                    render()
                    load()
                }
            }) return
        // Le geste change deja d'etat : la ligne se met en travail tout de suite.
        render()
    }

    private fun delete() {
        // Nothing is withdrawn unless the positive button is pressed; cancel just closes the
        // dialog.
        AlertDialog.Builder(this)
            .setTitle(VoiceWithdraw.TITLE)
            .setMessage(VoiceWithdraw.TEXT)
            .setPositiveButton(VoiceWithdraw.CONFIRM) { _, _ ->
                val app = applicationContext
                val api = VoixApi(settings)
                // The "voix:retrait" key is what render() reads as withdrawing, which relabels the
                // badge and the remove button.
                if (!Pending.send("voix:retrait", null, null, { api.delete() }) { result ->
                        result.error?.let { Notice.failed(app, VoixPending.notDeleted(it)) }
                        if (!isFinishing && !isDestroyed) { render(); load() }
                    }) return@setPositiveButton
                // Le retrait s'affiche tout de suite, pas quand la reponse arrive.
                render()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * True during an envoi or a retrait. render() uses it to hide the activation button.
     */
    private fun busyNow() = Pending.running("voix:enrolement") || Pending.running("voix:retrait")
}
