/*
 * Runs the administrator's guided setup screen. Each render rebuilds the whole page from the saved
 * setup state plus the in-memory `live` state, and user actions call into the network on the IO
 * dispatcher. A code check either resumes a request the server already recognises or shows its
 * result for confirmation. Pairing from a scanned QR schedules a background watcher and starts
 * polling, which runs only while the stored stage is PREPARING and the activity is resumed. The
 * `busy` flag stops check and pair from overlapping, and once the device is linked the setup state
 * is cleared and device enrolment starts over.
 */
package systems.belvivio.app.enrol

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.pairing.PairingFlow

// L'installation guidée, côté administrateur : vérification du code, appairage de
// l'installation par son QR code, puis lien de passation vers le compte Membre.
class AdminSetupActivity : ThemedActivity() {

    /**
     * The single container for the page; render swaps its only child each time.
     */
    private lateinit var scroll: NestedScrollView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Views from the last build. Check, pair and tick write status messages into it, and they
     * return early while it is still null.
     */
    private var built: AdminSetupPage.Built? = null
    /**
     * Screen state held only in memory: the typed code, the last check result, whether the device
     * is on Wi-Fi, and whether the server has stopped answering.
     */
    private var live = AdminSetupPage.Live()
    /**
     * Set while a check or pair request is in flight. It is cleared as soon as the request
     * returns, even if the activity is finishing.
     */
    private var busy = false
    /**
     * True between startPolling and stopPolling; tick tests it so a callback still queued after a
     * stop does nothing.
     */
    private var polling = false
    private var pollRun = 0

    /**
     * Runs linked only when the settings report the app as configured and the activity is not
     * finishing.
     */
    private val pairing = PairingFlow(this) {
        if (!isFinishing && AppSettings(this).isConfigured) linked()
    }
    private val scanCode = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@registerForActivityResult
        // If the scanned text is not a valid code, its first 32 characters are kept so the user
        // sees what was read, and check then shows the invalid-code error.
        val code = AdminSetup.code(raw) ?: raw.take(32)
        live = live.copy(typed = code)
        render()
        check(code)
    }
    private val scanMac = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@registerForActivityResult
        pair(raw)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scroll = NestedScrollView(this)
        setContentView(scroll)
        SystemBars.pad(scroll, top = true, bottom = true)
        render()
    }

    override fun onResume() {
        super.onResume()
        // Wi-Fi state is refreshed on every resume. The render is skipped while busy so it does
        // not wipe the busy message.
        live = live.copy(wifi = onSameWifi())
        if (::scroll.isInitialized && busy.not()) render()
        // Called on every resume; it returns early unless the stored stage is PREPARING.
        startPolling()
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
    }

    override fun finish() {
        super.finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(R.anim.hold, R.anim.exit_down)
    }

    /**
     * Replaces the whole view tree, so any error or busy text shown in the old status view is
     * lost.
     */
    private fun render() {
        val store = SetupStore.saved(this)
        val page = AdminSetupPage(this)
        val result = page.build(
            saved = store,
            live = live,
            serialTail = SetupStore.serialTail(this),
            handoff = SetupStore.handoff(this),
            actions = actions
        )
        built = result
        scroll.removeAllViews()
        scroll.addView(result.root)
    }

    private val actions = object : AdminSetupPage.Actions {
        override fun close() = finish()

        override fun paste(into: EditText) {
            val clip = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
            // Takes the first clip item as text, or an empty string when there is no clipboard, no
            // clip or no items.
            val raw = clip?.primaryClip?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)?.coerceToText(this@AdminSetupActivity)?.toString().orEmpty()
            val code = AdminSetup.code(raw)
            into.setText(code ?: raw.trim().take(32))
            into.setSelection(into.text?.length ?: 0)
            // Only a clipboard value that parses as a code is checked automatically.
            if (code != null) check(code)
        }

        override fun scanCode() {
            scanCode.launch(options(L.t(R.string.admin_setup_code_scan_prompt)))
        }

        override fun check(typed: String) = this@AdminSetupActivity.check(typed)

        override fun otherCode() {
            live = live.copy(checked = null)
            render()
        }

        override fun confirmCode() {
            // Confirming needs both a valid typed code and a check result; otherwise it does
            // nothing.
            val code = AdminSetup.code(live.typed) ?: return
            val check = live.checked ?: return
            SetupStore.saveCheck(this@AdminSetupActivity, code, check)
            render()
        }

        override fun macReady() {
            SetupStore.macReady(this@AdminSetupActivity)
            render()
        }

        override fun scanMac() =
            scanMac.launch(options(L.t(R.string.admin_setup_scan_prompt)))

        override fun retry() {
            live = live.copy(away = false)
            render()
            // Does nothing new if polling is already running, because startPolling returns early.
            startPolling()
        }

        override fun createAccount() = this@AdminSetupActivity.createAccount()
    }

    private fun check(typed: String) {
        if (busy) return
        live = live.copy(typed = typed)
        // The typed text is kept even when there is no status view to report into.
        val status = built?.status ?: return
        val code = AdminSetup.code(typed)
        if (code == null) {
            AdminSetupPage.error(status, L.t(R.string.admin_setup_code_invalid))
            return
        }
        busy = true
        AdminSetupPage.busy(status, L.t(R.string.admin_setup_code_checking))
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) { SetupClient.check(code) }
            busy = false
            if (isFinishing) return@launch
            // A null refusal is taken to mean the outcome is Known, which the cast on the next
            // line relies on.
            when (val refusal = AdminSetupTexts.refusal(outcome)) {
                null -> {
                    val result = (outcome as AdminSetup.CheckOutcome.Known).check
                    val saved = SetupStore.saved(this@AdminSetupActivity)
                    // The decision compares the fresh result with the code and pairing already
                    // saved, so a repeated check of a stored request resumes it.
                    when (AdminSetup.afterCheck(result, code, saved.code, saved.paired)) {
                        AdminSetup.AfterCheck.RESUME -> {
                            // Le serveur reconnaît la demande : elle reprend d'elle-même.
                            live = live.copy(typed = code, checked = null)
                            render()
                            startPolling()
                        }
                        else -> {
                            live = live.copy(typed = code, checked = result)
                            render()
                        }
                    }
                }
                else -> built?.status?.let { AdminSetupPage.error(it, refusal) }
            }
        }
    }

    private fun pair(raw: String) {
        if (busy) return
        val status = built?.status ?: return
        val qr = AdminSetup.pairQr(raw)
        if (qr == null) {
            AdminSetupPage.error(status, L.t(R.string.admin_setup_not_qr))
            return
        }
        // Pairing needs a code saved by confirmCode; without one it returns with no message.
        val code = SetupStore.saved(this).code ?: return
        busy = true
        AdminSetupPage.busy(status, L.t(R.string.admin_setup_sending))
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                SetupClient.pair(applicationContext, qr, code)
            }
            busy = false
            // Jamais le contenu du QR dans ce journal : uniquement le résultat.
            AppLog.append("installation guidée : appairage ${result.outcome}")
            if (isFinishing) return@launch
            // A non-null text means the send failed and is shown as an error; null means the QR
            // was accepted.
            AdminSetupTexts.send(result.outcome)?.let {
                built?.status?.let { status -> AdminSetupPage.error(status, it) }
                return@launch
            }
            // Le suivi en arrière-plan prend le relais, même appli fermée.
            SetupWatchWorker.schedule(applicationContext)
            // The page is redrawn first so the new stage is saved; startPolling then checks that
            // stage.
            render()
            startPolling()
        }
    }

    private fun startPolling() {
        if (polling) return
        val store = SetupStore.saved(this)
        if (AdminSetup.stage(store) != AdminSetup.Stage.PREPARING) return
        polling = true
        // The first tick runs straight away instead of after a delay.
        handler.post(tick)
    }

    private fun stopPolling() {
        polling = false
        pollRun++
        handler.removeCallbacks(tick)
    }

    // Interroge le serveur toutes les trois secondes, toutes les quinze tant qu'il ne
    // répond pas ; l'écran dit quand le serveur reste muet.
    private val tick = object : Runnable {
        override fun run() {
            if (polling.not()) return
            val run = pollRun
            // Inside the coroutine `this` is the coroutine scope, so the Runnable is kept here for
            // the repost.
            val self = this
            lifecycleScope.launch {
                val status = withContext(Dispatchers.IO) {
                    SetupClient.status(applicationContext)
                }
                val ready = status?.state == AdminSetup.PairState.READY
                // The handoff link is fetched only once the server reports READY.
                val handoff = if (ready) {
                    withContext(Dispatchers.IO) { SetupClient.handoff(applicationContext) }
                } else null
                // Polling may have been stopped (and started again with a new tick), or the
                // activity closed, while the network calls ran.
                if (polling.not() || run != pollRun || isFinishing) return@launch
                // L'état reçu est noté comme signalé ; rien tant que le serveur n'a pas répondu.
                status?.state?.let { SetupStore.markAlerted(applicationContext, it) }
                // Polling ends once a link arrives, or once the server is READY and the link was
                // already taken.
                if (handoff != null || (ready && SetupStore.saved(applicationContext).handoffGone)) {
                    // Le lien est là (ou le combiné l'a déjà pris) : l'écran est redessiné.
                    stopPolling()
                    // Le suivi en arrière-plan n'a plus lieu d'être.
                    SetupWatchWorker.cancel(applicationContext)
                    live = live.copy(away = false)
                    render()
                    return@launch
                }
                live = live.copy(away = status == null)
                // Only the preparation section is redrawn, so fields the user is typing in stay
                // untouched. When the server is silent, the last saved status is shown instead.
                built?.let {
                    it.prep?.let { prep ->
                        AdminSetupPage(this@AdminSetupActivity).drawPrep(
                            prep,
                            status ?: SetupStore.saved(applicationContext).status,
                            live.away,
                            SetupStore.serialTail(applicationContext),
                            actions
                        )
                    }
                }
                // Each tick is posted only after its requests finish. For example, an answered
                // poll waits 3 s plus the request time, and an unanswered one waits 15 s.
                handler.postDelayed(self, if (status == null) AWAY_MS else POLL_MS)
            }
        }
    }

    /**
     * Three cases: a stored link is offered; no link and never taken shows an error; a link
     * already taken falls back to an invitation.
     */
    private fun createAccount() {
        val handoff = SetupStore.handoff(this)
        if (handoff == null) {
            if (SetupStore.saved(this).handoffGone.not()) {
                built?.status?.let {
                    AdminSetupPage.error(
                        it,
                        L.t(R.string.admin_setup_account_missing)
                    )
                }
                return
            }
            // Le lien a déjà été pris : on passe par une invitation.
            pairing.invitation()
            return
        }
        pairing.offer(handoff.appLink)
    }

    private fun linked() {
        // L'appareil est relié : l'installation guidée s'efface et l'inscription de
        // l'appareil reprend de zéro.
        SetupStore.clear(this)
        SetupWatchWorker.cancel(applicationContext)
        EnrolStore.reset(this)
        startActivity(DeviceEnrolActivity.intent(this))
        finish()
    }

    /**
     * Scans QR codes only, with no beep and no orientation lock.
     */
    private fun options(prompt: String) = ScanOptions()
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt(prompt)
        .setBeepEnabled(false)
        .setOrientationLocked(false)

    /**
     * True when the active network uses the Wi-Fi transport. From API 23 this is read through
     * network capabilities, and earlier through activeNetworkInfo. Any exception gives false.
     */
    private fun onSameWifi(): Boolean = try {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= 23) {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } else {
            @Suppress("DEPRECATION") cm.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
        }
    } catch (failure: Throwable) {
        false
    }

    companion object {
        private const val POLL_MS = 3_000L
        // Quand le serveur ne répond pas, on espace les interrogations.
        private const val AWAY_MS = 15_000L

        /**
         * Opens the screen with a slide-up animation, which is applied only when the context is an
         * Activity.
         */
        fun open(context: Context) {
            context.startActivity(Intent(context, AdminSetupActivity::class.java))
            (context as? Activity)?.overridePendingTransition(R.anim.enter_up, R.anim.hold)
        }
    }
}
