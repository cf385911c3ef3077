/*
 * Shows the member's recovery kit for the audio keys, or a form that restores those keys from a
 * kit code, and keeps the two views consistent with the device's key state. Every redraw clears
 * `content` and calls `render`, which picks a view from `restoring` and whether the vault has a
 * key. Restore paths run `vault` and server calls on plain background threads, then return to the
 * UI thread, check `isFinishing` and show a dialog or notice. A code goes through one of three
 * paths: a peer phone restores under a server-resolved root, a phone with keys adopts the kit's
 * seed, and a phone without keys restores the whole vault.
 */
package systems.belvivio.app.settings

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.text.SimpleDateFormat
import java.util.Date
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyText
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.DeviceApprovals
import systems.belvivio.app.audio.MemberKey
import systems.belvivio.app.audio.PeerKey
import systems.belvivio.app.audio.PqPinned
import systems.belvivio.app.audio.RecoveryCode
import systems.belvivio.app.audio.RecoveryKit
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.membres.Membres
import systems.belvivio.app.recorder.CardPairActivity
import systems.belvivio.app.recorder.RecorderEntry
import systems.belvivio.app.recorder.RecorderKeyVault
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Secure
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.Unavailable
import systems.belvivio.audio.AudioEnvelope

/** Recovery kit for the audio keys: shows this device's code to save, or restores the
 *  keys from a scanned or typed code. Which of the two is picked from state on every render. */
class RecoveryKitActivity : ReglagesScreen() {

    /**
     * Created on first use, so the vault is built after the activity has a context.
     */
    private val vault by lazy { AudioKeyVault(this) }

    /**
     * Forces the restore form even when the vault has a key; it is cleared again after a
     * successful seed adoption.
     */
    private var restoring = false
    /**
     * Switches the copy button's label on later redraws. Nothing here resets it within the
     * activity's lifetime.
     */
    private var copied = false

    /** The typed code box is kept across re-renders so the typed text survives. */
    private var typed: EditText? = null

    /** Set when the screen is opened as part of the arrival flow. */
    private var arrival = false

    /**
     * Registered as a field initializer so it is in place before the activity starts, as the
     * activity-result API requires. A cancelled scan has null contents and does nothing.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { restore(it) }
    }

    /**
     * Lets a device that has keys but still needs its kit reach the restore form instead of the
     * "key already present" notice.
     */
    private val pinned: Boolean get() = PqPinned.needsKit(this, vault)

    /** This device has keys and a pinned peer key. */
    private val peer: Boolean get() = vault.hasKey &&
        PeerKey.pinned(this) != null

    /**
     * The secure setting is applied before any view is built. The extras are read before the first
     * render because `render` depends on `restoring`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Secure.apply(this, true)
        restoring = intent.getBooleanExtra(RESTORE, false)
        arrival = intent.getBooleanExtra(ARRIVAL, false)
        if (arrival) MemberKey.kitShown()
        render()
        recheck()
    }

    /** Publishes the text keys if needed, then redraws the screen. */
    private fun recheck() {
        // Only runs when there is a key and a configured server. A publish failure is swallowed,
        // so the redraw still happens and picks up any change to `MemberKey.state`.
        if (vault.hasKey && AppSettings(this).isConfigured) Thread {
            runCatching { TextKeys(applicationContext).publishIfNeeded() }
            runOnUiThread {
                // The restore form is not rebuilt here, so a redraw cannot disturb an entry in
                // progress.
                if (!isFinishing && !restoring) {
                    content.removeAllViews()
                    render()
                }
            }
        }.start()
    }

    /**
     * Precedence: with `restoring` set, or with no key, the restore form is always shown, whatever
     * the peer or pinned state.
     */
    private fun render() {
        if (restoring || !vault.hasKey) renderRestore() else renderKit()
    }

    /** The saved kit for this device. */
    private fun renderKit() {
        // The value returned by `header` is handed to `Ui.stagger` at the end. Early returns skip
        // that call.
        val animate = header(L.t(R.string.profile_activity_retour),
            L.t(R.string.audio_keys_dialog_cles_audio), RecoveryKit.NAME)

        // A peer phone never shows a code here. It only gets a way to switch to the restore form.
        if (peer) {
            content.addView(ui.empty(RecoveryKit.NAME, L.t(R.string.peer_kit_elsewhere)))
            content.addView(ui.buttons(arrayOf(
                ui.ghost(L.t(R.string.peer_kit_restore)) {
                    restoring = true; content.removeAllViews(); render()
                },
            ), 12))
            return
        }

        // A device pinned without its kit is offered the restore path first.
        if (PqPinned.needsKit(this, vault)) {
            content.addView(ui.empty(L.t(R.string.device_enrol_activity_restaurer_avec_kit),
                L.t(R.string.pq_pinned_kit_lead)))
            content.addView(ui.buttons(arrayOf(
                ui.primary(L.t(R.string.device_enrol_activity_restaurer_avec_kit)) {
                    restoring = true; content.removeAllViews(); render()
                },
            ), 12))
        }

        // A vault that has a key but yields no code gets the unreadable-key notice and nothing
        // else.
        val code = vault.recoveryCode() ?: run {
            content.addView(ui.empty(L.t(R.string.recovery_kit_activity_cle_illisible),
                L.t(R.string.recovery_kit_activity_cle_ce_telephone_illisible_kit)))
            return
        }
        intro(L.t(R.string.recovery_kit_activity_code_secours_votre_cle_imprimer))
        warning()

        // The QR carries the same code as the text below it.
        val qr = Membres.qr(RecoveryKit.qrPayload(code), ui.dp(220))
        content.addView(ui.card {
            gravity = Gravity.CENTER_HORIZONTAL
            if (qr != null) addView(ImageView(context).apply {
                setImageBitmap(qr); setBackgroundColor(Color.WHITE)
                setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
                contentDescription = L.t(R.string.recovery_kit_activity_code_qr_kit_recuperation)
                layoutParams = LinearLayout.LayoutParams(ui.dp(244), ui.dp(244)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL }
            })
            addView(ui.body(code, false, 14f).apply {
                typeface = Typeface.MONOSPACE; setTextIsSelectable(true)
                gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, ui.dp(12), 0, 0) })
            fingerprint()?.let { fp -> addView(ui.body(
                L.t(R.string.recovery_kit_activity_empreinte, fp),
                size = 12f).apply {
                gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, ui.dp(6), 0, 0) }) }
            // The post-quantum fingerprint appears only for version 2 codes, and only when the PQ
            // public key can be read.
            if (RecoveryCode.versionOf(code) == 2) pqFingerprint()?.let { fp ->
                addView(ui.body(L.t(R.string.recovery_kit_empreinte_pq, fp),
                    size = 12f).apply {
                    gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, ui.dp(2), 0, 0) }) }
            addView(ui.buttons(arrayOf(
                ui.ghost(if (copied) L.t(R.string.recovery_kit_copied) else L.t(R.string.recovery_kit_copy)) { copy(code) },
                ui.ghost(L.t(R.string.recovery_kit_share)) { share(code) },
            )))
            addView(ui.body(L.t(R.string.recovery_kit_password_manager_hint),
                size = 12f).apply {
                gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, ui.dp(2), 0, 0) })
        })

        conclaveHolds()

        bullets(L.t(R.string.recovery_kit_ce_quil_fait), RecoveryKit.WHAT)
        bullets(L.t(R.string.recovery_kit_garder), RecoveryKit.KEEP)

        // The PDF gets its own QR rendered at 600 instead of the 220 dp on-screen size.
        content.addView(ui.buttons(arrayOf(
            ui.primary(L.t(R.string.recovery_kit_activity_enregistrer_pdf)) {
                RecoveryKitPdf.print(this, page(code), Membres.qr(RecoveryKit.qrPayload(code), 600))
            },
            ui.ghost(when {
                arrival -> L.t(R.string.recovery_kit_kit_stored)
                vault.recoverySaved && !vault.kitOld -> L.t(R.string.main_activity_fermer)
                else -> L.t(R.string.recovery_kit_activity_cest_range) }) { stored(code) },
        ), 20))
        Ui.stagger(content, animate, 3)
    }

    /** Restore: scanner, typed code, then what restoring does. */
    private fun renderRestore() {
        val animate = header(L.t(R.string.profile_activity_retour),
            L.t(R.string.audio_keys_dialog_cles_audio), L.t(R.string.device_enrol_activity_restaurer_avec_kit))
        val root = content
        intro(L.t(R.string.recovery_kit_activity_cle_vos_textes_personnels_relue))

        // With a key already present, restoring is only allowed on a peer phone or a device that
        // still needs its kit.
        if (vault.hasKey && !peer && !pinned) {
            root.addView(ui.empty(L.t(R.string.recovery_kit_activity_cle_deja_presente),
                L.t(R.string.recovery_kit_activity_ce_telephone_deja_cle_restauration)))
            return
        }
        // Restoring needs vault support on this device, so an unsupported device stops at the
        // unavailable notice.
        if (!vault.supported) {
            root.addView(ui.empty(Unavailable.device("").badge,
                L.t(R.string.recovery_kit_activity_android_13_ou_plus_necessaire)))
            return
        }

        root.addView(ui.buttons(arrayOf(
            ui.primary(L.t(R.string.card_pair_activity_scanner_qr)) { scan() },
        ), 20))

        section(L.t(R.string.recovery_kit_activity_ou_taper_code))
        root.addView(ui.body(L.t(R.string.member_key_kit_where), size = 13f)
            .apply { setPadding(ui.dp(4), 0, ui.dp(4), ui.dp(8)) })
        // The same box is reused across redraws so typed text survives. It is detached from its
        // old parent first, because a view with a parent can't be added again.
        val field = typed ?: EditText(this).apply {
            hint = L.t(R.string.recovery_kit_activity_xxxx_xxxx)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            typeface = Typeface.MONOSPACE
        }.also { typed = it }
        (field.parent as? ViewGroup)?.removeView(field)
        root.addView(field)
        root.addView(ui.buttons(arrayOf(
            ui.ghost(L.t(R.string.recovery_kit_activity_restaurer)) {
                // Raw typed text goes straight to `restore`, which does its own format checks.
                restore(field.text.toString())
            },
        )))

        // The explanatory bullets differ for a peer phone. Both lists end with the `NOBODY` line.
        bullets(L.t(R.string.transcript_activity_savoir), if (peer)
            listOf(L.t(R.string.peer_kit_restore_lead), L.t(R.string.peer_kit_restore_keeps),
                L.t(R.string.peer_kit_restore_told), RecoveryKit.NOBODY)
        else listOf(L.t(R.string.recovery_kit_activity_cle_kit_devenue_celle_ce),
            L.t(R.string.recovery_kit_activity_textes_personnels_coffre_fort_nouveau),
            RecoveryKit.NOBODY))
        Ui.stagger(content, animate, 3)
    }

    /**
     * Only QR codes are accepted. The orientation is left unlocked.
     */
    private fun scan() {
        scanner.launch(
            ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(L.t(R.string.recovery_kit_activity_qr_kit_recuperation)).setBeepEnabled(false)
                .setOrientationLocked(false))
    }

    /** A kit of a newer format than this build reads: ask for an app update. */
    private fun newer() {
        // Informational only: the button just closes the dialog.
        ui.dialog(L.t(R.string.recovery_kit_newer_title),
            L.t(R.string.recovery_kit_newer_lead)).setPositiveButton(L.t(R.string.main_activity_fermer), null).show()
    }

    private fun notRecognized() {
        // Used both for a code that can't be parsed and for one the vault rejects.
        ui.dialog(L.t(R.string.recovery_kit_activity_code_non_reconnu),
            L.t(R.string.recovery_kit_activity_ni_kit_recuperation_ni_code),
            listOf(null to listOf(L.t(R.string.recovery_kit_activity_code_tape_lettres_chiffres_kit),
                L.t(R.string.recovery_kit_activity_qr_celui_page_kit)))
        ).setPositiveButton(L.t(R.string.main_activity_reessayer), null).show()
    }

    /** A code arrives: a peer phone restores it under its peer root, a phone with keys
     *  adopts its seed, a phone without keys restores the vault from it. */
    private fun restore(code: String) {
        // The newer-format check runs before parsing, so a kit from a later format gets the update
        // prompt rather than "not recognized".
        if (RecoveryKit.newer(code)) { newer(); return }
        // Later steps use the code extracted here, not the raw input.
        val v2 = RecoveryKit.codeFrom(code) ?: run { notRecognized(); return }
        if (peer) { restoreOnPeer(v2); return }
        // Key-holding phones never reach the full vault restore below.
        if (vault.hasKey) { adoptKitSeed(v2); return }
        val app = applicationContext
        Thread {
            // Version 2 codes are restored against the keys the server serves.
            val served = if (RecoveryCode.versionOf(v2) == 2) servedKeys(app) else null
            val result = vault.restore(v2, served)
            runOnUiThread {
                // The screen may have closed while the thread ran, so no dialog is shown then.
                if (isFinishing) return@runOnUiThread
                when (result) {
                    // The version flag adds the post-quantum line to the success dialog.
                    AudioKeyVault.Restore.DONE -> restored(RecoveryCode.versionOf(v2) == 2)
                    AudioKeyVault.Restore.NEW_SEED -> restored(newSeed = true)
                    AudioKeyVault.Restore.BAD_CODE -> notRecognized()
                }
            }
        }.start()
    }

    /** A kit code on a phone that already has keys: adopt the kit's seed, checked
     *  against the served keys. */
    private fun adoptKitSeed(code: String) {
        val app = applicationContext
        Thread {
            // The served keys are fetched on this background thread, as part of the adopt call.
            val result = vault.adoptKitSeed(code, PqPinned.served(app))
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                when (result) {
                    // On success the typed code is cleared and the screen leaves restore mode, so
                    // the redraw shows the kit with the adopted seed.
                    AudioKeyVault.AdoptKit.DONE -> {
                        typed?.setText("")
                        Notice.done(this, L.t(R.string.pq_pinned_kit_done))
                        restoring = false; content.removeAllViews(); render() }
                    AudioKeyVault.AdoptKit.BAD_CODE -> notRecognized()
                    AudioKeyVault.AdoptKit.OTHER_KEY ->
                        Notice.failed(this, L.t(R.string.pq_pinned_kit_other))
                    AudioKeyVault.AdoptKit.NO_SEED ->
                        Notice.failed(this, L.t(R.string.pq_pinned_kit_no_seed))
                    AudioKeyVault.AdoptKit.NOT_SERVED ->
                        Notice.failed(this, L.t(R.string.pq_pinned_kit_not_served))
                }
            }
        }.start()
    }

    /** The audio keys the server serves right now, null when not configured or unreachable. */
    private fun servedKeys(app: Context): JsonArray? {
        // The `return null` is a non-local return from `servedKeys`, since `runCatching` is
        // inline. A server error, missing body or parse exception also ends as null.
        return runCatching {
            val settings = AppSettings(app)
            if (!settings.isConfigured) return null
            ServerApi(settings.baseUrl, settings.deviceToken).call("GET", "/api/audio/keys")
                .takeIf { it.error == null }?.body
                ?.let { JsonParser.parseString(it).asJsonObject.getAsJsonArray("keys") }
        }.getOrNull()
    }

    /** Restore on a peer phone: the kit is restored under the root resolved from the
     *  member and keys the server serves. */
    private fun restoreOnPeer(code: String) {
        val app = applicationContext
        Thread {
            // Any exception in the fetch, parse or restore ends as null, which the UI reports as
            // "try later".
            val result = runCatching {
                val settings = AppSettings(app)
                val json = ServerApi(settings.baseUrl, settings.deviceToken).call("GET", "/api/audio/keys")
                    .takeIf { it.error == null }?.body
                    ?.let { JsonParser.parseString(it).asJsonObject }
                val member = json?.get("member")?.takeIf { it.isJsonPrimitive }?.asString
                val keys = json?.getAsJsonArray("keys")
                val list = keys?.let { DeviceApprovals.keysOf(it) }
                // Both the member string and the parsed key list are needed to resolve the peer
                // root. If either is missing, the result is null.
                if (member != null && list != null) vault.restoreOnPeer(code,
                    PeerKey.rootOf(member, list, vault.ownerPublic, PeerKey.pinned(app)), keys)
                else null
            }.getOrNull()
            // Text keys are republished only after a restore that changed keys. Failures are
            // ignored, and this runs before the UI reacts.
            if (result == AudioKeyVault.PeerRestore.DONE || result == AudioKeyVault.PeerRestore.NEW_SEED) {
                runCatching { TextKeys(app).publishIfNeeded() }
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                when (result) {
                    null -> Notice.failed(this, KeyWords.TRY_LATER)
                    AudioKeyVault.PeerRestore.DONE -> restored(RecoveryCode.versionOf(code) == 2)
                    AudioKeyVault.PeerRestore.NEW_SEED -> restored(newSeed = true)
                    AudioKeyVault.PeerRestore.BAD_CODE -> notRecognized()
                    // The kit belongs to another account, so a retry dialog is offered rather than
                    // a failure notice.
                    AudioKeyVault.PeerRestore.OTHER_ACCOUNT ->
                        ui.dialog(L.t(R.string.peer_kit_other_account),
                            L.t(R.string.peer_kit_other_account_lead))
                            .setPositiveButton(L.t(R.string.main_activity_reessayer), null).show()
                }
            }
        }.start()
    }

    /** The outcome of a successful restore; closing it finishes the screen. */
    private fun restored(v2: Boolean = false, newSeed: Boolean = false) {
        // Clears the field so a reused box doesn't keep the code.
        typed?.setText("")
        // For example, with `newSeed=true` and `v2=true` the dialog shows the new-seed title with
        // its detail and next-step lines, and no PQ line. With only `v2=true` it shows the
        // PQ-restored line instead.
        ui.dialog(if (newSeed) L.t(R.string.recovery_kit_new_seed_title) else L.t(R.string.recovery_kit_activity_cle_restauree),
            fingerprint()?.let { L.t(R.string.recovery_kit_activity_empreinte, it) },
            listOf(null to listOfNotNull(L.t(R.string.recovery_kit_activity_textes_personnels_coffre_fort_lisibles),
                if (v2 && !newSeed) L.t(R.string.recovery_kit_v2_pq_restored) else null,
                if (newSeed) L.t(R.string.recovery_kit_new_seed_detail) else null,
                if (newSeed) L.t(R.string.recovery_kit_new_seed_next) else null,
                L.t(R.string.recovery_kit_activity_cle_rangee_conclave_prochaine_synchronis)))
        ).setPositiveButton(L.t(R.string.device_enrol_activity_terminer)) { _, _ -> finish() }.setCancelable(false).show()
    }

    /** The member has stored their code: mark it saved and report it. */
    private fun stored(code: String) {
        // A code whose version can't be read is recorded as version 1.
        vault.markRecoverySaved(RecoveryCode.versionOf(code) ?: 1)
        val app = applicationContext
        // The report runs in the background and its failure is ignored. The screen finishes
        // without waiting.
        Thread { runCatching { RecoveryKitStore.report(app) } }.start()
        // In the arrival flow, a recorder that isn't paired yet is offered next.
        if (arrival && RecorderEntry.supported()) {
            // A recorder status that is null or throws counts as not paired, and the pairing
            // screen is opened then.
            val status = runCatching { RecorderKeyVault(this).status() }.getOrNull()
            if (status == null) startActivity(
                CardPairActivity.intent(this))
        }
        // Always finishes, whether or not pairing was started.
        finish()
    }

    private fun copy(code: String) {
        val clip = ClipData.newPlainText(RecoveryKit.NAME, code)
        // On Android 13 and later the clip is flagged sensitive, so the system clipboard preview
        // hides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        (getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(clip)
        // `copied` is set even if no clipboard service was found. The redraw changes the button
        // label.
        copied = true; content.removeAllViews(); render()
    }

    private fun share(code: String) {
        // Sends the code as plain text through the system chooser, with the kit name as subject.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_SUBJECT, RecoveryKit.NAME); putExtra(Intent.EXTRA_TEXT, code)
        }, L.t(R.string.recovery_kit_share)))
    }

    /** Whether the server holds the member key; shown only when a server is configured. */
    private fun conclaveHolds() {
        if (!AppSettings(this).isConfigured) return
        // The state is read once into a local value, so the `Missing` branch can use its `why`,
        // and the card matches the label chosen.
        val state = MemberKey.state
        val line = when (state) {
            MemberKey.OnConclave.Held -> L.t(R.string.member_key_held) to null
            is MemberKey.OnConclave.Missing -> L.t(R.string.member_key_missing) to state.why
            MemberKey.OnConclave.Unknown -> L.t(R.string.member_key_checking) to null
        }
        content.addView(ui.card {
            addView(ui.row(line.first, line.second))
            // The resend button is offered for both `Missing` and `Unknown`.
            if (state != MemberKey.OnConclave.Held) addView(ui.buttons(arrayOf(
                ui.ghost(L.t(R.string.member_key_send_again)) { sendAgain() },
            ), 4))
        }.apply { (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(12) })
    }

    /** Resets the member key state to unknown and checks again. */
    private fun sendAgain() {
        // Resetting to `Unknown` makes the immediate redraw show "checking". `recheck` then
        // republishes and redraws again.
        MemberKey.state = MemberKey.OnConclave.Unknown
        content.removeAllViews(); render(); recheck()
    }

    /** Fingerprint of the owner public key, null when there is none or it can't be read. */
    private fun fingerprint(): String? {
        // No owner key means no fingerprint. A fingerprint that fails to compute also gives null.
        val owner = vault.ownerPublic ?: return null
        return runCatching { AudioKeyText.fingerprint(owner) }.getOrNull()
    }

    /** Fingerprint of the post-quantum public key, null when there is none or it can't be read. */
    private fun pqFingerprint(): String? {
        val pub = vault.pqPublic() ?: return null
        return runCatching { AudioEnvelope.fingerprint(pub) }.getOrNull()
    }

    private fun page(code: String): RecoveryKit.Page {
        val account = AccountStore.cached(this).account
        // Joins a non-blank name and the email with " · ". With a blank name only the email
        // remains.
        val who = account?.user?.let { u ->
            listOfNotNull(u.name.takeIf { it.isNotBlank() }, u.email).joinToString(" · ")
        }
        // The date is today's, formatted day/month/year in the app locale. The PQ fingerprint goes
        // on the page only for version 2 codes.
        return RecoveryKit.page(code, fingerprint(), account?.active?.name, who,
            SimpleDateFormat("dd/MM/yyyy", L.locale()).format(Date()),
            RecoveryCode.versionOf(code)?.takeIf { it == 2 }?.let { pqFingerprint() })
    }

    /** The warning card shown above the code. */
    private fun warning() {
        content.addView(ui.card(true) {
            addView(ui.title("Attention", 17f).apply { setTextColor(ui.color(R.color.cardinal)) })
            // Each warning line becomes its own padded paragraph under the title.
            RecoveryKit.WARNING.forEach { line ->
                addView(ui.body(line, false, 15f).apply { setPadding(0, ui.dp(8), 0, 0) })
            }
        })
    }

    /**
     * Dividers go between rows, never before the first one.
     */
    private fun bullets(title: String, lines: List<String>) {
        section(title)
        content.addView(ui.section {
            lines.forEachIndexed { i, line -> if (i > 0) addView(ui.divider()); addView(ui.row(line)) }
        })
    }

    companion object {
        private const val RESTORE = "restore"
        private const val ARRIVAL = "arrival"

        /**
         * The two flags become extras read in `onCreate`. The slide-up transition is applied only
         * when the caller is an `Activity`.
         */
        fun open(context: Context, restore: Boolean = false, arrival: Boolean = false) {
            context.startActivity(Intent(context, RecoveryKitActivity::class.java)
                .putExtra(RESTORE, restore).putExtra(ARRIVAL, arrival))
            (context as? Activity)?.overridePendingTransition(R.anim.enter_up, R.anim.hold)
        }
    }
}
