/*
 * Linking this phone from a computer that is already linked. The computer shows a handover QR;
 * scanned (here or from the pairing scanner), it starts PhoneJoin, and the screen follows its
 * state: the code to check on the computer while the request waits, then the linking, then done
 * (back to the main screen) or failed, with a retry when PhoneJoin kept what it received.
 */
package systems.belvivio.app.pairing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.ui.Ui

/** Lier ce téléphone depuis un ordinateur déjà relié. */
class PhoneFromComputerActivity : ThemedActivity() {

    private lateinit var ui: Ui
    private lateinit var body: LinearLayout
    private var another = false

    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { begin(it.trim()) }
    }

    private val listener: (PhoneJoin.State) -> Unit = { runOnUiThread { if (!isFinishing) render(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        another = intent.getBooleanExtra(EXTRA_LINKED, false)
        body = ui.column()
        val content = ui.column().apply {
            setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(24))
            addView(ui.back(L.t(R.string.phone_from_computer_retour)) { finish() })
            addView(ui.title(L.t(R.string.phone_from_computer_titre)))
            addView(body)
        }
        val scroll = ScrollView(this).apply { addView(content) }
        setContentView(scroll)
        SystemBars.pad(scroll, top = true, bottom = true)
        intent.getStringExtra(EXTRA_LINK)?.takeIf { savedInstanceState == null }?.let { begin(it) }
    }

    override fun onStart() {
        super.onStart()
        PhoneJoin.listener = listener
        render(PhoneJoin.state)
    }

    override fun onStop() {
        if (PhoneJoin.listener === listener) PhoneJoin.listener = null
        super.onStop()
    }

    private fun begin(raw: String) {
        val link = PhoneHandover.parse(raw)
        if (link == null) {
            PhoneJoin.state = PhoneJoin.State.Failed(L.t(R.string.phone_from_computer_code_illisible))
            render(PhoneJoin.state)
            return
        }
        PhoneJoin.start(this, link, another)
        render(PhoneJoin.state)
    }

    private fun scan() = scanner.launch(
        ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(getString(R.string.pair_scan_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(false),
    )

    private fun render(state: PhoneJoin.State) {
        body.removeAllViews()
        fun say(text: String, dim: Boolean = true): TextView = ui.body(text, dim = dim, top = 12).also { body.addView(it) }
        when (state) {
            PhoneJoin.State.Idle -> {
                say(L.t(R.string.phone_from_computer_etapes))
                body.addView(ui.buttons(ui.primary(L.t(R.string.phone_from_computer_scanner)) { scan() }))
            }
            PhoneJoin.State.Sending -> say(L.t(R.string.phone_from_computer_envoi))
            is PhoneJoin.State.Waiting -> {
                say(L.t(R.string.phone_from_computer_verifiez, state.machine))
                body.addView(ui.hero(state.code))
                body.addView(ui.buttons(ui.ghost(L.t(R.string.phone_from_computer_annuler)) { PhoneJoin.cancel() }))
            }
            PhoneJoin.State.Linking -> say(L.t(R.string.phone_from_computer_liaison))
            is PhoneJoin.State.Done -> {
                say(L.t(R.string.pair_done, state.deviceName), dim = false)
                body.addView(ui.buttons(ui.primary(L.t(R.string.phone_from_computer_continuer)) {
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    PhoneJoin.reset()
                    finish()
                }))
            }
            is PhoneJoin.State.Failed -> {
                say(state.message, dim = false)
                val again = if (state.retry) ui.primary(L.t(R.string.phone_from_computer_reessayer)) { PhoneJoin.retry(this) }
                else ui.primary(L.t(R.string.phone_from_computer_scanner)) { PhoneJoin.reset(); scan() }
                body.addView(ui.buttons(again))
            }
        }
    }

    companion object {
        private const val EXTRA_LINKED = "systems.belvivio.app.extra.LINKED"
        private const val EXTRA_LINK = "systems.belvivio.app.extra.HANDOVER_LINK"

        /** The screen, to scan the computer's code; [linked] when the phone is on a conclave already. */
        fun open(activity: Activity, linked: Boolean) {
            activity.startActivity(Intent(activity, PhoneFromComputerActivity::class.java).putExtra(EXTRA_LINKED, linked))
        }

        /** The screen, starting at once with a scanned handover link. */
        fun openLink(activity: Activity, raw: String) {
            activity.startActivity(Intent(activity, PhoneFromComputerActivity::class.java).putExtra(EXTRA_LINK, raw))
        }
    }
}
