/*
 * Runs a step-by-step device enrolment screen that clears and rebuilds its whole view tree on
 * every render(). The step comes from the forced extra or from EnrolPlan.current, which is given
 * the link state, stored progress and whether an audio key exists without a saved recovery kit; an
 * unlinked account always lands on the account step. Slow work runs on plain background threads:
 * the first-device check, the peer key request and its poll, new root creation, card key receipt
 * and renaming. Each hands its result back on the UI thread, stores it in fields such as
 * firstDevice or peerStep, and calls render() again. onResume re-renders so that changes made in
 * activities opened from here show up, and onPause cancels the pending peer poll.
 */
package systems.belvivio.app.enrol

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.MemberKey
import systems.belvivio.app.audio.PeerKey
import systems.belvivio.app.audio.RecoveryKit
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.compte.HorsBureauActivity
import systems.belvivio.app.compte.RemoteAccessState
import systems.belvivio.app.home.DeviceNames
import systems.belvivio.app.home.LinkedDevices
import systems.belvivio.app.home.Permissions
import systems.belvivio.app.pairing.PairingFlow
import systems.belvivio.app.pairing.PhoneFromComputerActivity
import systems.belvivio.app.recorder.CardKeyDelivery
import systems.belvivio.app.recorder.CardPairActivity
import systems.belvivio.app.recorder.RecorderEntry
import systems.belvivio.app.recorder.RecorderKeyVault
import systems.belvivio.app.recorder.RecorderWifiImport
import systems.belvivio.app.settings.AudioKeysDialog
import systems.belvivio.app.settings.RecoveryKitActivity
import systems.belvivio.app.tunnel.TunnelController
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.Unavailable

/**
 * Inscription d'un appareil, étape par étape : compte, appareil, kit de récupération, carte.
 * Tant qu'aucun compte n'est lié, seule l'étape du compte s'affiche.
 */
class DeviceEnrolActivity : ThemedActivity() {

    /** L'étape imposée, ou nulle : sans elle l'écran relit seul où le compte en est. */
    private var forced: Step? = null

    /**
     * Created in onCreate before the first render(). Every card helper below depends on it for
     * sizes, colours and widgets.
     */
    private lateinit var ui: Ui
    /**
     * The single vertical container that render() empties and refills. No view in it survives a
     * render.
     */
    private lateinit var content: LinearLayout

    /** Vérification du premier appareil en cours. */
    private var checking = false

    /** Relance la lecture de la demande de clef en attente. */
    private val peerPoll = Handler(Looper.getMainLooper())

    /** Relit la demande de clef en attente dans trois secondes. */
    private fun schedulePeerPoll() {
        // Clearing queued callbacks first keeps at most one poll pending. Every render that
        // reaches peerCard while a request is waiting calls this method, so without the clear the
        // timers would pile up.
        peerPoll.removeCallbacksAndMessages(null)
        // After 3000 ms a new thread is started, so PeerKey.poll and publishing never run on the
        // main looper.
        peerPoll.postDelayed({
            val context = applicationContext
            Thread {
                // Any exception becomes null, which the UI block treats as no news: nothing is
                // stored and no further poll is scheduled.
                val granted = runCatching { PeerKey.poll(context) }.getOrNull()
                // publishIfNeeded is only attempted once the request is approved. It runs on this
                // background thread, and any failure is swallowed.
                if (granted == PeerKey.Step.Approved) runCatching { TextKeys(context).publishIfNeeded() }
                runOnUiThread {
                    // If the activity is finishing or the poll failed, polling stops here. While
                    // paused it stops too, and the render in onResume restarts it.
                    if (isFinishing || granted == null) return@runOnUiThread
                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@runOnUiThread
                    // A changed step is stored and rendered. That render goes through peerCard,
                    // which schedules the next poll itself if the new step is still Waiting. An
                    // unchanged Waiting result reschedules directly because no render happens. Any
                    // other unchanged result, such as Approved twice, ends polling.
                    if (granted != peerStep) {
                        peerStep = granted
                        render()
                    } else if (granted is PeerKey.Step.Waiting) {
                        schedulePeerPoll()
                    }
                }
            }.start()
        }, 3_000)
    }

    override fun onPause() {
        super.onPause()
        // Polling stops while the screen is paused. The render in onResume restarts it, through
        // peerCard, when the device step still shows a waiting request.
        peerPoll.removeCallbacksAndMessages(null)
    }

    /**
     * Completion callback of the pairing flows started from the account step. It calls
     * EnrolStore.takePending and then redraws, unless the activity is already closing.
     */
    private val pairing: PairingFlow = PairingFlow(this) {
        EnrolStore.takePending(this)
        if (!isFinishing) render()
    }

    /**
     * The permission launchers are registered as field initialisers, so they exist before the
     * activity is started, as registerForActivityResult requires. The granted flag is ignored:
     * render() reads the permission state again through Permissions.state.
     */
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { render() }

    private val askMicrophone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { render() }

    /** Import de la carte depuis le Mac (scan du code QR). */
    private val cardImport = RecorderWifiImport(
        this,
        { message -> AppLog.append(message) },
        {
            // A successful scan marks the card stage done in EnrolStore before the screen is
            // redrawn from the stored progress.
            EnrolStore.cardDone(this)
            render()
        },
        { startActivity(RecorderEntry.intent(this)) },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        // A missing or unknown step name leaves forced null, so the screen falls back to the
        // progress computed in render().
        forced = intent.getStringExtra(EXTRA_STEP)?.let { name -> Step.values().find { it.name == name } }

        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(40))
        }
        val scroll = NestedScrollView(this).apply {
            setBackgroundColor(ui.color(R.color.app_background))
            addView(content)
        }
        setContentView(scroll)
        // The scroll view is padded for the system bars at the top and bottom, but not for the
        // keyboard.
        SystemBars.pad(scroll, top = true, bottom = true, ime = false)
        render()
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate, so the first screen is drawn twice. It is what
        // refreshes the screen on return from the pairing, recovery kit, card, settings and
        // permission screens.
        if (::content.isInitialized) render()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so that this exit animation replaces the default closing
        // transition.
        overridePendingTransition(R.anim.hold, R.anim.exit_down)
    }

    /**
     * Reads a fresh AppSettings on each call, so a link made in another activity is seen at the
     * next render.
     */
    private fun linked(): Boolean {
        val settings = AppSettings(this)
        return settings.isConfigured
    }

    private fun render() {
        val audio = AudioKeyVault(this)
        // A forced step wins. Otherwise EnrolPlan.current decides from link state, progress and
        // the kit flag. For example, hasKey true with recoverySaved false passes true, meaning a
        // key exists whose kit was never saved.
        var step = forced ?: EnrolPlan.current(
            linked(),
            EnrolStore.progress(this),
            audio.hasKey && !audio.recoverySaved,
        )
        // This check comes after the choice above, so even a forced step gives way to ACCOUNT
        // while no account is linked.
        if (!linked()) step = Step.ACCOUNT

        content.removeAllViews()
        // Because of the check above, null can only arrive while the account is linked: nothing is
        // left to do, so the screen closes. The views are already cleared at this point.
        if (step == null) {
            finish()
            return
        }

        // The close label loses a leading "‹" and surrounding spaces before it is passed to
        // ui.back.
        content.addView(ui.back(L.t(R.string.device_enrol_activity_fermer).removePrefix("‹").trim()) { finish() })
        content.addView(ui.eyebrow(EnrolPlan.position(step)).apply {
            setPadding(0, ui.dp(12), 0, 0)
        })
        content.addView(ui.hero(step.title).apply {
            setPadding(0, ui.dp(6), 0, ui.dp(10))
        })

        when (step) {
            Step.ACCOUNT -> accountStep()
            Step.DEVICE -> deviceStep()
            Step.KIT -> kitStep()
            Step.CARD -> cardStep()
        }
        // Runs once all of the step's views have been added, so the stagger covers the whole
        // rebuilt content.
        Ui.stagger(content, true)
    }

    /**
     * The member entries are listed as tappable cards. The admin entry gets its own heading and
     * card after them.
     */
    private fun accountStep() {
        content.addView(ui.body(L.t(R.string.device_enrol_activity_comment_avez_vous_ete_invite)).apply {
            setPadding(ui.dp(4), 0, 0, ui.dp(6))
        })
        EnrolPlan.MEMBER_ENTRIES.forEach { entry ->
            content.addView(
                ui.card(onClick = { chose(entry) }) {
                    addView(ui.row(entry.title, entry.detail, chevron = true))
                }.apply {
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(10)
                },
            )
        }

        content.addView(ui.heading(AdminSetupTexts.ENTRY_SECTION))
        val entry = EnrolPlan.Entry.ADMIN
        val detail =
            if (SetupStore.started(this)) {
                val stage = AdminSetup.stage(SetupStore.saved(this))
                "${AdminSetupTexts.position(stage)} · ${AdminSetupTexts.stage(stage)}"
            } else {
                entry.detail
            }
        content.addView(
            ui.card(onClick = { chose(entry) }) {
                addView(ui.row(entry.title, detail, chevron = true))
            },
        )
    }

    private fun chose(entry: EnrolPlan.Entry) {
        // INVITATION, ACCOUNT and UNKNOWN_ADDRESS run through PairingFlow, whose callback redraws.
        // The other two start activities, and the redraw after they return comes from onResume.
        when (entry) {
            EnrolPlan.Entry.INVITATION -> pairing.invitation()
            EnrolPlan.Entry.COMPUTER -> PhoneFromComputerActivity.open(this, linked())
            EnrolPlan.Entry.ACCOUNT -> pairing.boxLogin()
            EnrolPlan.Entry.UNKNOWN_ADDRESS -> pairing.findBox()
            EnrolPlan.Entry.ADMIN -> AdminSetupActivity.open(this)
        }
    }

    private fun deviceStep() {
        val settings = AppSettings(this)
        val audio = AudioKeyVault(this)
        val notifications = Permissions.state(this, Permissions.Kind.NOTIFICATIONS)
        // Creating a key through this dialog redraws the screen, so the pill and button switch to
        // the ready state.
        val keys = AudioKeysDialog(this) { render() }

        // Name fallbacks, in order: the name set on this phone, then the non-blank name from
        // pairing, then a generic "this phone" string.
        val phoneName = DeviceNames.get(this, "phone").let { custom ->
            custom ?: settings.pairing?.deviceName?.takeIf { it.isNotBlank() } ?: L.t(R.string.main_activity_ce_telephone)
        }
        content.addView(
            card(
                L.t(R.string.profile_nom),
                phoneName,
                ui.ghost(L.t(R.string.device_enrol_activity_modifier)) { renameDevice(phoneName) },
            ),
        )

        // The background check only starts while the key is supported but missing.
        // checkFirstDevice ignores repeat calls made by later renders.
        if (audio.supported && !audio.hasKey) checkFirstDevice()
        // La clef se crée ou se vérifie tant qu'on ne sait pas que ce téléphone n'est pas le premier.
        val preparing = audio.supported && !audio.hasKey && firstDevice != false
        // La clef du compte peut venir d'un autre appareil du compte.
        val adoptsCabinet = audio.supported && PeerKey.pinned(this) == null &&
            (!audio.hasKey && firstDevice == false || audio.hasKey && MemberKey.otherRoot)

        // The decision after a reset is only read once a key exists. Without a key it stays null,
        // so neither the root-gone card nor the root-changed case can appear.
        val peerDecision = if (audio.hasKey) MemberKey.peerAfterReset else null
        if (peerDecision == MemberKey.Decision.ROOT_GONE) content.addView(newRootCard())
        // The peer card shows when the key must come from another device, when the root changed,
        // when a request step is held in memory, or when a saved request is still waiting.
        if (adoptsCabinet || peerDecision == MemberKey.Decision.ROOT_CHANGED ||
            peerStep != null || PeerKey.waiting(this) != null
        ) {
            content.addView(peerCard())
        }
        // While preparing, and while the key is expected from a peer, no pill is shown. Otherwise
        // the pill shows unsupported (muted), missing (warn) or ready (OK).
        val pill = when {
            preparing -> null
            !audio.supported -> ui.pill(Unavailable.device("").badge, Ui.Tone.MUTED)
            !audio.hasKey && adoptsCabinet -> null
            !audio.hasKey -> ui.pill(L.t(R.string.device_enrol_activity_creer), Ui.Tone.WARN, statusDot = true)
            else -> ui.pill(L.t(R.string.device_enrol_activity_prete), Ui.Tone.OK, statusDot = true)
        }
        val button =
            if (preparing || !audio.supported || (!audio.hasKey && adoptsCabinet)) {
                null
            } else if (!audio.hasKey) {
                ui.ghost(L.t(R.string.device_enrol_activity_creer_cle)) { keys.createKey() }
            } else {
                null
            }

        val detail = when {
            // firstDevice true reads "creating". null reads "checking", because preparing already
            // excludes false.
            preparing -> "${if (firstDevice == true) L.t(R.string.member_key_creating) else L.t(R.string.member_key_checking)}\n${L.t(R.string.member_key_nothing_to_type)}"
            audio.supported -> L.t(R.string.device_enrol_activity_audio_chiffre_ouvert_par_ce)
            else ->
                L.t(R.string.device_enrol_activity_creation_impossible_sur_ce_telephone) +
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        "\n" + L.t(R.string.key_vault_unavailable_android13)
                    } else {
                        ""
                    }
        }
        content.addView(card(L.t(R.string.device_enrol_activity_cle_audio), detail, button, pill))

        // With a supported but missing key, !preparing means firstDevice is false. Only then is
        // restoring from a recovery kit offered.
        if (audio.supported && !audio.hasKey && !preparing) {
            content.addView(
                card(
                    RecoveryKit.NAME,
                    L.t(R.string.device_enrol_activity_historique_personnel_ancien_appareil) +
                        "\n" + L.t(R.string.member_key_kit_where),
                    ui.ghost(L.t(R.string.device_enrol_activity_restaurer_avec_kit)) {
                        RecoveryKitActivity.open(this)
                    },
                ),
            )
        }

        val microphone = Permissions.state(this, Permissions.Kind.MICROPHONE)
        // Each permission state maps to a pill and an optional action, unpacked from a Pair.
        // GRANTED has no action.
        val (micPill, micAction) =
            when (microphone) {
                Permissions.State.GRANTED ->
                    ui.pill(L.t(R.string.devices_page_accordee), Ui.Tone.OK, statusDot = true) to null
                Permissions.State.ASK ->
                    ui.pill(L.t(R.string.unlock_page_autoriser), Ui.Tone.WARN, statusDot = true) to
                        ui.ghost(L.t(R.string.key_release_autoriser)) { askForMicrophone() }
                // A blocked permission offers the system settings screen rather than a new
                // request.
                Permissions.State.BLOCKED ->
                    ui.pill(L.t(R.string.unlock_page_refusee), Ui.Tone.ERROR, statusDot = true) to
                        ui.ghost(L.t(R.string.device_enrol_activity_ouvrir_parametres)) {
                            startActivity(Permissions.settingsIntent(this, Permissions.Kind.MICROPHONE))
                        }
            }
        content.addView(
            card(L.t(R.string.permissions_microphone), L.t(R.string.permissions_microphone_why), micAction, micPill),
        )

        // Built the same way as the microphone pair, with plural wording for granted and refused.
        val (notificationPill, notificationAction) =
            when (notifications) {
                Permissions.State.GRANTED ->
                    ui.pill(L.t(R.string.device_enrol_activity_accordees), Ui.Tone.OK, statusDot = true) to null
                Permissions.State.ASK ->
                    ui.pill(L.t(R.string.unlock_page_autoriser), Ui.Tone.WARN, statusDot = true) to
                        ui.ghost(L.t(R.string.key_release_autoriser)) { askForNotifications() }
                Permissions.State.BLOCKED ->
                    ui.pill(L.t(R.string.device_enrol_activity_refusees), Ui.Tone.ERROR, statusDot = true) to
                        ui.ghost(L.t(R.string.device_enrol_activity_ouvrir_parametres)) {
                            startActivity(Permissions.settingsIntent(this, Permissions.Kind.NOTIFICATIONS))
                        }
            }
        content.addView(
            card(
                L.t(R.string.devices_page_notifications),
                L.t(R.string.device_enrol_activity_transcription_prete_alertes_carte),
                notificationAction,
                notificationPill,
            ),
        )

        // The remote access card is drawn on every device step from the tunnel's stored state.
        content.addView(outsideAccessCard())

        // Marks the device stage done and clears forced, so the next render computes the following
        // step from progress instead of staying here.
        content.addView(ui.buttons(ui.primary(L.t(R.string.donnees_activity_continuer)) {
            EnrolStore.deviceDone(this)
            forced = null
            render()
        }, topMargin = 20))
    }

    /** Ce téléphone est-il le premier du compte ? Nul tant que la vérification n'a pas répondu. */
    private var firstDevice: Boolean? = null

    /** Crée la clef du membre si ce téléphone est le premier du compte, une seule fois. */
    private fun checkFirstDevice() {
        // Runs at most once per activity instance: it skips while a check is running or once an
        // answer is stored, and it needs a linked account.
        if (checking || firstDevice != null || !linked()) return
        checking = true
        val context = applicationContext
        Thread {
            // A failure is logged and counts as false, so the screen treats the phone as not the
            // first one and shows the path for adopting a key from a peer.
            val decided = runCatching { TextKeys(context).createIfFirstDevice() }
                .onFailure { AppLog.append("Clé du membre à l'arrivée : ${it.message}") }
                .getOrDefault(false)
            runOnUiThread {
                // The flag is reset and the answer stored even if the activity is finishing. Only
                // the render and the kit prompt are skipped then.
                checking = false
                firstDevice = decided
                if (isFinishing) return@runOnUiThread
                render()
                // After the key is created, the recovery kit opens in import mode, only when
                // MemberKey.takeKit() returns true.
                if (decided && MemberKey.takeKit()) RecoveryKitActivity.open(this, restore = true)
            }
        }.start()
    }

    /** Demande de la clef du compte à un autre appareil du compte. */
    private fun peerCard(): View {
        // A step held in memory wins. Otherwise a saved waiting request is rebuilt as Waiting from
        // the second element of what PeerKey.waiting returns.
        val step = peerStep ?: PeerKey.waiting(this)?.let { PeerKey.Step.Waiting(it.second) }
        val waiting = step is PeerKey.Step.Waiting
        // Every render that shows a waiting request re-arms the poll. schedulePeerPoll drops the
        // earlier timer, so only one stays pending.
        if (waiting) schedulePeerPoll()
        // The ask button appears when there is no request yet or the last one failed.
        val again = step is PeerKey.Step.Failed || step == null
        val offering = if (again) ui.ghost(L.t(R.string.peer_key_ask)) { askPeer() } else null
        val refused = MemberKey.peerAfterReset == MemberKey.Decision.ROOT_CHANGED
        val tone = if (step == PeerKey.Step.Approved)
            ui.pill(L.t(R.string.peer_key_approved), Ui.Tone.OK, statusDot = true) else null
        return card(
            if (refused) L.t(R.string.peer_key_again_title) else L.t(R.string.peer_key_title),
            when {
                // The code is split into groups of three for reading. For example, "482913" shows
                // as "482 913".
                waiting -> L.t(R.string.peer_key_waiting, (step as PeerKey.Step.Waiting).code.chunked(3).joinToString(" "))
                step is PeerKey.Step.Failed -> step.why
                else -> L.t(if (refused) R.string.peer_key_again_detail else R.string.peer_key_detail)
            },
            offering,
            tone,
        )
    }

    /**
     * Held only in memory, so it is lost with the activity. After that, peerCard falls back on the
     * request saved by PeerKey.waiting.
     */
    private var peerStep: PeerKey.Step? = null

    private fun askPeer() {
        val context = applicationContext
        Thread {
            // An exception becomes Failed with the try-later wording, so the card shows that
            // message and offers the ask button again.
            val step = runCatching { PeerKey.ask(context) }.getOrElse { PeerKey.Step.Failed(KeyWords.TRY_LATER) }
            runOnUiThread {
                peerStep = step
                if (!isFinishing) render()
            }
        }.start()
    }

    /**
     * The action asks for confirmation in a dialog. Only the positive button starts createNewRoot,
     * and cancel does nothing.
     */
    private fun newRootCard(): View = card(
        L.t(R.string.new_root_title),
        L.t(R.string.new_root_detail),
        ui.ghost(L.t(R.string.new_root_action)) {
            ui.dialog(
                L.t(R.string.new_root_title),
                L.t(R.string.new_root_confirm),
            ).setPositiveButton(L.t(R.string.new_root_action)) { _, _ -> createNewRoot() }
                .setNegativeButton(L.t(R.string.main_activity_annuler), null).show()
        },
    )

    private fun createNewRoot() {
        val context = applicationContext
        Thread {
            // A failure is logged and counts as not adopted, which shows the failure notice.
            val adopted = runCatching { TextKeys(context).createNewRoot() }
                .onFailure { AppLog.append("Nouvelle clé du compte : ${it.message}") }
                .getOrDefault(false)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // The notice is shown before the redraw. The recovery kit opens only after a
                // successful adoption, and only when MemberKey.takeKit() returns true.
                if (adopted) Notice.done(this, L.t(R.string.new_root_done))
                else Notice.failed(this, KeyWords.TRY_LATER)
                render()
                if (adopted && MemberKey.takeKit()) RecoveryKitActivity.open(this)
            }
        }.start()
    }

    private fun outsideAccessCard(): View {
        // RemoteAccessState turns the stored tunnel device and enabled flags into the text, the
        // pill and whether adding another device is offered.
        val access = RemoteAccessState.enrolCard(
            TunnelController.hasStoredDevice(this),
            TunnelController.knownEnabled(this),
        )
        val action =
            if (access.addOther) {
                ui.ghost(RemoteAccessState.ADD_OTHER) { startActivity(HorsBureauActivity.addOther(this)) }
            } else {
                null
            }
        return card(
            L.t(R.string.main_activity_acces_distance),
            access.detail,
            action,
            ui.pill(access.pill, if (access.ok) Ui.Tone.OK else Ui.Tone.MUTED, statusDot = access.ok),
        )
    }

    private fun askForMicrophone() {
        val permissions = Permissions.permissions(Permissions.Kind.MICROPHONE)
        // The request is recorded before launching, so Permissions can later tell a never-asked
        // permission from a blocked one. Only the first permission of the kind is requested.
        Permissions.markAsked(this, permissions)
        askMicrophone.launch(permissions.first())
    }

    private fun askForNotifications() {
        val permissions = Permissions.permissions(Permissions.Kind.NOTIFICATIONS)
        // When the kind has no runtime permission to request, the settings screen is opened
        // instead, because launch needs a permission name.
        if (permissions.isEmpty()) {
            startActivity(Permissions.settingsIntent(this, Permissions.Kind.NOTIFICATIONS))
            return
        }
        Permissions.markAsked(this, permissions)
        askNotifications.launch(permissions.first())
    }

    private fun kitStep() {
        content.addView(ui.card(true) {
            addView(ImageView(this@DeviceEnrolActivity).apply {
                setImageResource(R.drawable.ic_kit)
                imageTintList = ColorStateList.valueOf(ui.color(R.color.text_primary))
                // The icon is decorative and left out of accessibility, because the title and text
                // below carry the meaning.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                layoutParams = LinearLayout.LayoutParams(ui.dp(40), ui.dp(40))
            })
            addView(ui.title(RecoveryKit.Nudge.KIT.title, 18f).apply { setPadding(0, ui.dp(14), 0, 0) })
            addView(ui.body(RecoveryKit.Nudge.KIT.detail, size = 14f).apply {
                setPadding(0, ui.dp(6), 0, 0)
            })
            addView(ui.body(KIT_FORM, size = 13f).apply { setPadding(0, ui.dp(10), 0, 0) })
            addView(ui.primary(RecoveryKit.Nudge.KIT.action) {
                // Leaving for the kit screen does not mark progress here. The next step is read
                // again when onResume redraws.
                RecoveryKitActivity.open(this@DeviceEnrolActivity)
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = ui.dp(18) }
            })
        }.apply {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(10)
        })
    }

    private fun cardStep() {
        // The status is only read where the recorder is supported, and an exception gives null.
        // Both cases draw the unlinked layout.
        val status = if (RecorderEntry.supported()) {
            runCatching { RecorderKeyVault(this).status() }.getOrNull()
        } else {
            null
        }
        content.addView(ImageView(this).apply {
            setImageResource(R.drawable.ill_card)
            layoutParams = LinearLayout.LayoutParams(ui.dp(120), ui.dp(120)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        })
        if (status != null) {
            content.addView(
                card(
                    L.t(R.string.device_enrol_activity_carte_liee),
                    L.t(R.string.device_enrol_activity_numero_se_terminant_par, status.serial.takeLast(4)),
                    null,
                    ui.pill(L.t(R.string.device_enrol_activity_prete), Ui.Tone.OK, statusDot = true),
                ),
            )
            // When a card is already linked, only the finish button follows, and the pairing
            // options are skipped.
            content.addView(ui.buttons(ui.primary(L.t(R.string.device_enrol_activity_terminer)) { finishEnrol() }, topMargin = 20))
            return
        }
        content.addView(ui.body(L.t(R.string.device_enrol_activity_carte_se_colle_dos_telephone)).apply {
            setPadding(ui.dp(4), ui.dp(10), ui.dp(4), ui.dp(6))
        })

        if (RecorderEntry.supported()) {
            content.addView(card(
                L.t(R.string.device_enrol_activity_carte_neuve),
                L.t(R.string.device_enrol_activity_preparee_par_votre_administrateur_qr),
                ui.ghost(L.t(R.string.device_enrol_activity_lier_carte_neuve)) {
                    startActivity(CardPairActivity.intent(this))
                },
            ))
        }
        if (RecorderEntry.supported()) {
            // lateinit lets the click handler pass its own button to receiveCardKey, which hands
            // it to Pending.send.
            lateinit var receive: MaterialButton
            receive = ui.ghost(L.t(R.string.device_enrol_activity_recevoir_cle)) {
                receiveCardKey(receive)
            }
            content.addView(card(
                L.t(R.string.device_enrol_activity_depuis_votre_conclave),
                L.t(R.string.device_enrol_activity_cle_votre_carte_deposee_par),
                receive,
            ))
        }
        // The import from the Mac is offered even where the recorder is not supported, unlike the
        // two cards above.
        content.addView(card(
            L.t(R.string.device_enrol_activity_depuis_mac),
            L.t(R.string.device_enrol_activity_code_qr_code_six_chiffres),
            ui.ghost(SCAN_CARD) { cardImport.start() },
        ))
        // Finishing marks the card stage done whether or not a card was linked.
        content.addView(ui.buttons(ui.primary(FINISH) { finishEnrol() }, topMargin = 20))
    }

    private fun receiveCardKey(button: View) {
        val settings = AppSettings(this)
        val audio = AudioKeyVault(this)
        val vault = RecorderKeyVault(this)
        val context = applicationContext
        // Runs under CARD_KEY with the given button. The work block runs first, then its result is
        // delivered to the handler below.
        Pending.send(
            CARD_KEY,
            button,
            L.t(R.string.device_enrol_activity_reception_cours),
            work = {
                val privateKey = audio.privateKey()
                try {
                    // Without a private key no request is made, and receive is given a null reply.
                    val reply = privateKey?.let {
                        val response = ServerApi(settings.baseUrl, settings.deviceToken)
                            .call("GET", "/api/conclave/card-keys/me")
                        CardKeyDelivery.Reply(response.body, response.error, response.code)
                    }
                    // The server reply's body, error and status code are passed to
                    // CardKeyDelivery, which imports any bundle into the recorder vault.
                    CardKeyDelivery.receive(reply, privateKey, onBundle = { vault.import(it) })
                } finally {
                    // La clef privée ne reste pas en mémoire après usage.
                    privateKey?.fill(0)
                }
            },
        ) { result ->
            when (result) {
                is CardKeyDelivery.Result.Imported -> {
                    // Only the key id is logged, never key material.
                    AppLog.append("Carte liée depuis le Conclave (clé ${result.keyId})")
                    Notice.done(context, L.t(R.string.device_enrol_activity_carte_liee))
                    EnrolStore.cardDone(context)
                    // The card stage is stored even if the activity has closed. Only the redraw is
                    // skipped then.
                    if (!isFinishing) render()
                }
                is CardKeyDelivery.Result.Failed -> Notice.failed(context, result.message)
            }
        }
    }

    /**
     * Marks the card stage done, then closes the screen.
     */
    private fun finishEnrol() {
        EnrolStore.cardDone(this)
        finish()
    }

    /** Changer le nom du téléphone. */
    private fun renameDevice(current: String) {
        val field = EditText(this).apply {
            setText(current)
            hint = L.t(R.string.device_enrol_activity_nom_appareil)
            setSingleLine(true)
            // Names are capped at 40 characters while typing.
            filters = arrayOf(InputFilter.LengthFilter(40))
            // The cursor is placed after the current name.
            setSelection(text.length)
        }
        val wrap = FrameLayout(this).apply {
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0)
            addView(field)
        }
        Keyboard.show(
            AlertDialog.Builder(this)
                .setTitle(L.t(R.string.profile_nom))
                .setView(wrap)
                .setPositiveButton(R.string.save) { _, _ -> sendName(EnrolPlan.deviceName(field.text.toString())) }
                .setNegativeButton(R.string.cancel, null),
            field,
        )
    }

    /** Garde le nom sur ce téléphone, puis l'envoie au serveur si l'appareil y est connu. */
    private fun sendName(name: String?) {
        if (name == null) return
        // The name is saved on this phone and drawn before any server call, so it is kept even if
        // sending fails.
        DeviceNames.set(this, "phone", name)
        val settings = AppSettings(this)
        // A device id of "?" counts as unknown, so the name stays local only.
        val deviceId = settings.pairing?.deviceId?.takeIf { it != "?" }
        val context = applicationContext
        render()
        if (deviceId == null) return
        // Runs under RENAME_KEY with LinkedDevices.nickname(name). A non-null error shows a toast
        // saying the name is kept on this phone, and logs the failure.
        Pending.send(
            RENAME_KEY,
            work = { ServerApi(settings.baseUrl, settings.deviceToken).renameDevice(deviceId, LinkedDevices.nickname(name)) },
            done = { error ->
                if (error == null) Notice.done(context, L.t(R.string.device_enrol_activity_nom_enregistre))
                else Notice.toast(context, L.t(R.string.device_enrol_activity_nom_garde_sur_ce_telephone))
                if (error != null) AppLog.append("Nom de l'appareil non envoyé au Conclave")
            },
        )
    }

    /**
     * Shared card layout: a row with an optional pill, the optional action below it with a 4dp top
     * margin, and a 10dp top margin on the card when its layout params allow one.
     */
    private fun card(title: String, detail: String, action: View?, pill: View? = null): MaterialCardView =
        ui.card {
            addView(ui.row(title, detail, pill))
            if (action != null) addView(ui.buttons(action, topMargin = 4))
        }.apply {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(10)
        }

    companion object {
        /** Extra : l'étape où poser l'écran. */
        const val EXTRA_STEP = "systems.belvivio.app.extra.ENROL_STEP"

        /** Clef de l'envoi du nom en attente. */
        private const val RENAME_KEY = "enrol:nom"

        /** Clef de la réception de la clef de la carte en attente. */
        private const val CARD_KEY = "enrol:carte"

        /**
         * These getters call L.t on every read, so the text follows the current language instead
         * of the one at class load.
         */
        val KIT_FORM: String get() = L.t(R.string.device_enrol_activity_pdf_avec_code_qr_imprimer)

        val FINISH: String get() = L.t(R.string.device_enrol_activity_terminer)

        val SCAN_CARD: String get() = L.t(R.string.device_enrol_activity_scanner_code_qr)

        /**
         * Only the step's enum name travels in the extra. onCreate matches it back against
         * Step.values(), and without a step the screen computes its own.
         */
        fun intent(context: Context, step: Step? = null): Intent {
            val intent = Intent(context, DeviceEnrolActivity::class.java)
            if (step != null) intent.putExtra(EXTRA_STEP, step.name)
            return intent
        }
    }
}
