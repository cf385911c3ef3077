/*
 * Lets a phone that is already set up approve linking a computer to the account. A scanned QR, a
 * typed code and any link the activity is opened with all end in openLink. openLink either
 * confirms a computer handover or fetches a Mac request whose host matches this server, asks the
 * user, then sends the decision. Each network call runs on Dispatchers.IO inside lifecycleScope
 * and sets a busy flag before it starts. render rebuilds the whole screen from the fields before
 * and after each call. A fallback section requests a code for the Mac to type, and a ticking
 * coroutine counts down its remaining time.
 */
package systems.belvivio.app.compte

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.InlineValue
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Ui

/**
 * Apparier un ordinateur au compte depuis le téléphone.
 */
class LierOrdinateurActivity : ReglagesScreen() {
    /**
     * True while fetch, decide or linkComputer waits on the server; it disables both pairing
     * buttons and swaps the scan label.
     */
    private var deciding = false

    /**
     * Last code received. It is replaced only by a later successful askCode, so an expired code
     * stays shown in grey until then.
     */
    private var code: CompteApi.LinkCode? = null
    /**
     * True while askCode waits. When no code is held yet, fallback shows only a waiting line.
     */
    private var asking = false
    /**
     * Reset after every askCode reply: the text for an unavailable service, the server error, or
     * null on success. It is shown only when no code is held.
     */
    private var codeError: String? = null

    private var mailing = false
    /**
     * Set only when the server reports the mail as sent, which keeps the mail button disabled for
     * the rest of this activity's life.
     */
    private var mailed = false

    private var fallbackOpen = false

    /**
     * Deadline as an elapsedRealtime value in milliseconds, so changes to the wall clock do not
     * shorten or stretch the countdown.
     */
    private var until: Long = 0

    /**
     * Points at the countdown text made by the latest render that showed a code. The tick loop
     * writes into it every second.
     */
    private var countdown: TextView? = null
    private var tick: Job? = null

    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity starts. A null result means the scan was cancelled, and nothing happens.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        if (contents != null) openLink(contents)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
        // The screen is rendered first, so a link that opened the activity can disable the buttons
        // and show dialogs over it.
        intent?.dataString?.let(::openLink)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Covers a running instance that receives another link.
        intent.dataString?.let(::openLink)
    }

    override fun onDestroy() {
        // Stops the countdown loop before the activity goes away.
        tick?.cancel()
        super.onDestroy()
    }

    // --- Rendu ----------------------------------------------------------

    private fun render() {
        // Called after every state change. It lays out every section again from the fields, and
        // the value returned by header is passed to Ui.stagger at the end.
        val s = header(
            L.t(R.string.recovery_kit_ajouter_appareil),
            L.t(R.string.main_activity_appareils),
            L.t(R.string.lier_ordinateur_activity_lier_ordinateur),
        )

        intro(L.t(R.string.lier_ordinateur_activity_mac_approuve_depuis_ce_telephone))

        section(L.t(R.string.lier_ordinateur_activity_sur_mac))
        content.addView(ui.section {
            addView(ui.row(
                t = "1  Menu Conclave",
                b = L.t(R.string.lier_ordinateur_activity_dans_barre_menus_lier_ce),
            ))
            addView(ui.divider())
            addView(ui.row(
                t = L.t(R.string.lier_ordinateur_activity_2_avec_telephone),
                b = L.t(R.string.lier_ordinateur_activity_qr_code_huit_caracteres_affiches),
            ))
            addView(ui.divider())
            addView(ui.row(
                t = L.t(R.string.lier_ordinateur_activity_3_ici),
                b = L.t(R.string.lier_ordinateur_activity_qr_scanne_ou_code_saisi),
            ))
        })

        // Both buttons are disabled while deciding, so a second request cannot start during one
        // that is pending.
        content.addView(ui.buttons(
            ui.primary(
                if (deciding)
                    L.t(R.string.lier_ordinateur_activity_verification_cours)
                else L.t(R.string.lier_ordinateur_activity_scanner_qr_mac),
                enabled = !deciding,
            ) { scan() },
            ui.ghost(L.t(R.string.lier_ordinateur_activity_saisir_code),
                enabled = !deciding) { typeCode() },
        ))

        section("Installation")
        content.addView(ui.section {
            addView(ui.row(
                t = L.t(R.string.lier_ordinateur_activity_conclave_pour_mac),
                b = L.t(R.string.lier_ordinateur_activity_liens_telechargement_envoyes_adresse_vot),
            ))
        })
        // mailing takes precedence over mailed for the label. Either one disables the button.
        content.addView(ui.buttons(
            ui.ghost(when {
                mailing -> L.t(R.string.lier_ordinateur_activity_envoi_cours)
                mailed -> L.t(R.string.lier_ordinateur_activity_liens_envoyes)
                else -> CompteApi.Texts.MAIL_LINKS
            }, enabled = !mailing && !mailed) { mailLinks() },
        ))

        section(L.t(R.string.lier_ordinateur_activity_secours))
        content.addView(ui.section {
            addView(ui.row(
                t = L.t(R.string.lier_ordinateur_activity_code_pour_mac),
                b = L.t(R.string.lier_ordinateur_activity_mac_sans_avec_telephone_code),
                trailing = android.widget.TextView(this@LierOrdinateurActivity).apply {
                    text = "›"; textSize = 22f
                    setTextColor(ui.color(R.color.text_secondary))
                    setPadding(ui.dp(10), 0, 0, ui.dp(2))
                    // The chevron turns to point down while the fallback is open.
                    rotation = if (fallbackOpen) 90f else 0f
                },
            ) {
                // Opening with no code and no request pending calls askCode, which renders by
                // itself. Every other toggle only re-renders and keeps any code already held.
                fallbackOpen = !fallbackOpen
                if (fallbackOpen && code == null && !asking) askCode()
                else render()
            })
            // The code, countdown and buttons are added into this same section box.
            if (fallbackOpen) fallback(this)
        })

        Ui.stagger(content, s, base = 3)
    }

    // --- Scan / saisie --------------------------------------------------

    private fun scan() {
        // Only QR codes are read, without a beep and in any orientation. The result arrives in the
        // scanner callback and goes on to openLink.
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(L.t(R.string.lier_ordinateur_activity_qr_affiche_par_mac))
                .setBeepEnabled(false)
                .setOrientationLocked(false),
        )
    }

    private fun typeCode() {
        val field = EditText(this)
        field.hint = L.t(R.string.lier_ordinateur_activity_code_8_caracteres)
        field.setSingleLine()
        val layout = LinearLayout(this)
        layout.setPadding(ui.dp(20), 0, ui.dp(20), 0)
        layout.addView(field)
        val builder = AlertDialog.Builder(this)
            .setTitle(L.t(R.string.lier_ordinateur_activity_code_mac))
            .setMessage(L.t(R.string.lier_ordinateur_activity_code_affiche_sous_qr_sur))
            .setView(layout)
            .setPositiveButton(L.t(R.string.donnees_activity_continuer)) { _, _ ->
                val parsed = CompteApi.Texts.macCode(field.text.toString())
                // Invalid input only shows a message. The dialog still closes, so the user must
                // reopen it to try again.
                if (parsed == null) toast(L.t(R.string.lier_ordinateur_activity_huit_lettres_ou_chiffres_sans))
                else fetch(parsed)
            }
            .setNegativeButton(R.string.cancel, null)
        Keyboard.show(builder, field)
    }

    // --- Appariement ----------------------------------------------------

    /**
     * Accepte un lien de transfert vers un ordinateur, ou un lien Mac dont
     * l'hôte est ce même Conclave.
     */
    private fun openLink(raw: String) {
        // A handover link is tried first. Anything else must parse as a Mac link, and both paths
        // need a phone that is already set up.
        val handover = Handover.parse(raw)
        if (handover != null) {
            if (!settings.isConfigured) {
                toast(L.t(R.string.lier_ordinateur_activity_ce_telephone_n_est_lie)); return
            }
            confirmComputer(handover)
            return
        }

        val mac = CompteApi.Texts.macLink(raw)
        if (mac == null) {
            toast(L.t(R.string.lier_ordinateur_activity_ce_qr_n_est_pas))
            return
        }
        if (!settings.isConfigured) {
            toast(L.t(R.string.lier_ordinateur_activity_ce_telephone_n_est_lie)); return
        }
        // The first part of the pair is compared with the lowercased host of this phone's server,
        // and the second part is the code sent to fetch.
        if (mac.first != myHost()) {
            toast(L.t(R.string.lier_ordinateur_activity_ce_mac_demande_autre_conclave))
            return
        }
        fetch(mac.second)
    }

    private fun myHost(): String? =
        runCatching { URI(settings.baseUrl).host?.lowercase() }.getOrNull()

    private fun fetch(c: String) {
        // The flag is cleared when the reply arrives even if the activity is finishing. The UI is
        // then left alone.
        deciding = true
        render()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { CompteApi(settings).macRequest(c) }
            deciding = false
            if (isFinishing) return@launch
            render()

            val request = result.value
            if (request == null) {
                // unavailable is read as an unknown or expired code. Otherwise the server's error
                // is shown, or the unreachable text when it has none.
                toast(if (result.unavailable)
                    L.t(R.string.lier_ordinateur_activity_code_inconnu_ou_expire_recommencez)
                else result.error ?: L.t(R.string.direct_mode_conclave_injoignable))
                return@launch
            }
            confirm(c, request)
        }
    }

    /**
     * Lier approves and Refuser sends a refusal. Cancel sends nothing, so the Mac's request stays
     * open.
     */
    private fun confirm(c: String, req: CompteApi.MacRequest) {
        AlertDialog.Builder(this)
            .setTitle(L.t(R.string.lier_ordinateur_activity_lier, req.name))
            .setMessage(CompteApi.Texts.macDetail(req))
            .setPositiveButton("Lier") { _, _ -> decide(c, true) }
            .setNegativeButton(L.t(R.string.support_refuser)) { _, _ -> decide(c, false) }
            .setNeutralButton(R.string.cancel, null)
            .show()
    }

    private fun decide(c: String, approve: Boolean) {
        deciding = true
        render()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                CompteApi(settings).decideMac(c, approve)
            }
            deciding = false
            if (isFinishing) return@launch
            render()
            // On approval the name from the reply is shown, or "Mac" when the reply has none.
            if (result.error != null) toast(result.error)
            else done(if (approve)
                L.t(R.string.lier_ordinateur_activity_lie_votre_compte, result.value?.name ?: "Mac")
            else L.t(R.string.lier_ordinateur_activity_demande_refusee))
        }
    }

    private fun confirmComputer(h: Handover.Link) {
        AlertDialog.Builder(this)
            .setTitle(L.t(R.string.lier_ordinateur_activity_lier, h.machine))
            .setMessage(L.t(R.string.handover_confirmer_message))
            .setPositiveButton("Lier") { _, _ -> linkComputer(h) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun linkComputer(h: Handover.Link) {
        deciding = true
        render()
        lifecycleScope.launch {
            // The block yields an error text, or null on success. After a successful link, the
            // String? returned by Handover.drop for the sealed value becomes that result.
            val error = withContext(Dispatchers.IO) {
                val api = CompteApi(settings)
                val r = api.linkComputer(h)
                val linked = r.value
                if (linked == null) r.error ?: L.t(R.string.direct_mode_conclave_injoignable)
                else Handover.drop(h, linked.sealed)
            }
            deciding = false
            if (isFinishing) return@launch
            render()
            if (error != null) toast(error)
            else done(L.t(R.string.handover_lie, h.machine))
        }
    }

    private fun mailLinks() {
        mailing = true
        render()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                CompteApi(settings).mailDownloadLinks()
            }
            mailing = false
            // A failed send leaves mailed false, so the button is enabled again for a retry.
            mailed = result.value?.sent == true
            if (isFinishing) return@launch
            render()
            // The same text from linksMailed is shown on success and on failure, only by a
            // different widget.
            if (result.value?.sent == true) done(CompteApi.Texts.linksMailed(result))
            else toast(CompteApi.Texts.linksMailed(result))
        }
    }

    // --- Secours --------------------------------------------------------

    private fun fallback(box: LinearLayout) {
        // There are three states: waiting for a first code, no code with a retry button, or the
        // code with its countdown.
        val c = code
        box.addView(ui.divider())

        // Demandé mais pas encore revenu: on attend, sans bouton.
        if (c == null && asking) {
            val pending = ui.body(
                L.t(R.string.lier_ordinateur_activity_demande_code),
                size = 13f)
            pending.setPadding(0, ui.dp(10), 0, ui.dp(10))
            box.addView(pending)
            return
        }

        if (c == null) {
            val fallen = ui.body(codeError ?: "Code indisponible",
                size = 13f)
            fallen.setPadding(0, ui.dp(10), 0, 0)
            box.addView(fallen)
            box.addView(ui.buttons(
                ui.primary(L.t(R.string.main_activity_reessayer)) { askCode() },
            ))
            return
        }

        // Fixed when this render runs. The tick loop calls render once the time reaches zero, so
        // the grey colour and the copy block take effect then.
        val expired = left() <= 0

        val code = TextView(this).apply {
            text = CompteApi.Texts.grouped(c.code)
            textSize = 34f
            letterSpacing = 0.12f
            typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER
            setTextIsSelectable(true)
            setTextColor(ui.color(
                if (expired) R.color.text_secondary else R.color.text_primary))
            setPadding(0, ui.dp(14), 0, ui.dp(4))
            // Lu caractère par caractère par les lecteurs d'écran.
            contentDescription = c.code.toCharArray().joinToString(" ")
            setOnClickListener {
                if (!expired) copy("Code", c.code)
            }
        }
        box.addView(code)

        // This is only the starting text. startTick refreshes it every second through countdown.
        val remaining = ui.body(CompteApi.Texts.remaining(left()), size = 13f)
        remaining.gravity = Gravity.CENTER
        countdown = remaining
        box.addView(remaining)

        if (c.host.isNotBlank()) {
            box.addView(ui.row(
                t = L.t(R.string.hors_bureau_activity_adresse_conclave),
                b = InlineValue.of(ui, c.host),
                actionLabel = true,
            ) { copy(L.t(R.string.hors_bureau_activity_adresse_conclave), c.host) })
        }

        // While a new code is requested, the current one stays visible and this button is
        // disabled.
        box.addView(ui.buttons(
            ui.ghost(
                if (asking) L.t(R.string.hors_bureau_activity_demande_cours)
                else L.t(R.string.lier_ordinateur_activity_nouveau_code),
                enabled = !asking) { askCode() },
        ))
    }

    /**
     * Whole seconds left, rounded down and never negative. For example, 90,900 ms left gives 90,
     * and a deadline already past gives 0.
     */
    private fun left(): Long =
        ((until - SystemClock.elapsedRealtime()) / 1000).coerceAtLeast(0)

    /**
     * On success the code and deadline are replaced. For example, minutes = 10 puts until at now
     * plus 600,000 ms. On failure the previous code and deadline remain.
     */
    private fun askCode() {
        asking = true
        render()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { CompteApi(settings).linkCode() }
            asking = false
            if (isFinishing) return@launch
            result.value?.let {
                code = it
                until = SystemClock.elapsedRealtime() + it.minutes * 60_000L
            }
            codeError = if (result.unavailable)
                L.t(R.string.compte_api_pas_encore_servi_par_ce)
            else result.error
            render()
            // The loop restarts after render, so it writes into the countdown view that was just
            // created.
            startTick()
        }
    }

    private fun startTick() {
        // Cancelling first keeps a single loop running. Without a code no loop starts.
        tick?.cancel()
        if (code == null) return
        tick = lifecycleScope.launch {
            while (isActive) {
                val left = left()
                // Each render replaces countdown, and the loop picks up the new view on its next
                // pass.
                countdown?.text = CompteApi.Texts.remaining(left)
                if (left <= 0) {
                    // Re-renders once at zero to show the expired state, then stops. A new loop
                    // starts only from askCode.
                    render()
                    break
                }
                delay(1_000)
            }
        }
    }

    private fun copy(label: String, value: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Puts the value on the clipboard as plain text under the given label, then confirms with
        // the copied message.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
        done(L.t(R.string.main_activity_copie))
    }
}
