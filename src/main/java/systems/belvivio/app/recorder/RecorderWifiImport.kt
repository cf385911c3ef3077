/*
 * Runs a card key import over Wi-Fi as a chain of dialogs. start launches a QR scan whose result
 * reaches handle, and handle either contacts the card or shows a refusal. reach fetches the offer
 * on the IO dispatcher, then askCode collects the transfer code. receive then opens the transfer,
 * parses the bundle, stores it in the vault and acknowledges the outcome to the card. The busy
 * flag, shared by start, reach and receive, blocks a new scan while a network step runs, and every
 * error is routed through failure into a dialog offering a rescan or the USB route.
 */
package systems.belvivio.app.recorder

import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog
import systems.belvivio.app.R
import systems.belvivio.app.ui.Keyboard

/**
 * Imports a card key over Wi-Fi: scan the offer QR, type the six-digit code, and the key is stored
 * in the vault.
 */
class RecorderWifiImport(
    private val activity: AppCompatActivity,
    private val log: (String) -> Unit,
    private val onImported: (keyId: String) -> Unit,
    /** Called when the user picks the USB route instead. */
    private val onUsb: () -> Unit,
) {
    /**
     * Set by reach and receive before their background work and cleared once that work ends,
     * whether it succeeds or fails; start checks it so a second tap cannot launch another scan
     * mid-transfer.
     */
    private var busy = false

    /**
     * Registered while this object is constructed, so it must be created before the activity is
     * started, as the activity result API requires; a cancelled scan yields null contents and
     * nothing happens.
     */
    private val scanner: ActivityResultLauncher<ScanOptions> =
        activity.registerForActivityResult(ScanContract()) { result ->
            result.contents?.let(::handle)
        }

    /** Opens the QR scanner unless an import is already running. */
    fun start() {
        if (busy) return
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(activity.getString(R.string.recorder_wifi_scan_prompt))
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }

    /**
     * Routes a scanned QR: an offer link is reached, while a box pairing code or anything else is
     * turned away with its own message.
     */
    fun handle(contents: String) {
        val link = KeyOfferLink.parse(contents)
        // The box-pairing check only runs when parse returned null, so a string that parses as an
        // offer link is always treated as one.
        when {
            link != null -> reach(link)
            KeyOfferLink.isBoxPairing(contents) -> problem(R.string.recorder_wifi_box_qr, rescan = true)
            else -> problem(R.string.recorder_wifi_bad_qr, rescan = true)
        }
    }

    /** Fetches the offer from the card, then asks for the transfer code. */
    private fun reach(link: KeyOfferLink) {
        busy = true
        val dialog = progress(activity.getString(R.string.recorder_wifi_reaching, "${link.host}:${link.port}"))
        activity.lifecycleScope.launch {
            // runCatching turns any exception, network or otherwise, into a Result, so the dismiss
            // and busy reset below run on the main thread in both outcomes.
            val outcome = withContext(Dispatchers.IO) { runCatching { RecorderKeyWifiClient(link).info() } }
            dialog.dismiss()
            // busy is cleared before the code dialog opens, so while the user types the code a
            // rescan is not blocked.
            busy = false
            outcome
                .onSuccess { askCode(link, it) }
                .onFailure { failure(it, link) }
        }
    }

    private fun askCode(link: KeyOfferLink, offer: RecorderKeyWifiClient.Offer) {
        val field = EditText(activity).apply {
            // Number input with the password variation masks the digits as they are typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(6))
            gravity = Gravity.CENTER
            textSize = 28f
            letterSpacing = 0.3f
            hint = "••••••"
        }
        // 24 dp in pixels; at density 2.0 this gives 48 px side padding and 16 px top padding.
        val pad = (24 * activity.resources.displayMetrics.density).toInt()
        val holder = FrameLayout(activity).apply {
            setPadding(pad, pad / 3, pad, 0)
            addView(field)
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.recorder_wifi_code_title)
            .setMessage(activity.getString(R.string.recorder_wifi_code_message, offer.serial))
            .setView(holder)
            .setPositiveButton(R.string.recorder_wifi_code_ok, null)
            .setNegativeButton(R.string.recorder_cancel, null)
        val dialog = Keyboard.show(builder, field)
        // The positive button's click listener is replaced once the dialog is shown, because the
        // default one would always dismiss the dialog, even on a bad code.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val code = field.text.toString()
            // LengthFilter only caps the length, so shorter input still arrives here; "12345"
            // sets the error and leaves the dialog open for another try.
            if (code.length != 6 || !code.all(Char::isDigit)) {
                field.error = activity.getString(R.string.recorder_wifi_code_six)
                return@setOnClickListener
            }
            dialog.dismiss()
            receive(link, code)
        }
    }

    private fun receive(link: KeyOfferLink, code: String) {
        busy = true
        val dialog = progress(activity.getString(R.string.recorder_wifi_receiving))
        // The vault is built on the main thread and only used inside the IO block.
        val keys = RecorderKeyVault(activity)
        activity.lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) {
                runCatching {
                    val client = RecorderKeyWifiClient(link)
                    // open returns the decrypted bundle bytes, which the finally block below wipes
                    // whatever happens after this point.
                    val bytes = client.open(code)
                    try {
                        // Each failure path tells the card stored=false before rethrowing, so the
                        // card learns the outcome; keyId is null here because an unparsed bundle
                        // has no id.
                        val bundle = try {
                            RecorderKeyBundle.parse(bytes.toString(Charsets.UTF_8))
                        } catch (invalid: RecorderKeyBundle.Invalid) {
                            // Tell the card nothing was stored before giving up.
                            client.ack(ok = false, keyId = null)
                            throw invalid
                        }
                        try {
                            keys.import(bundle)
                        } catch (vault: Exception) {
                            client.ack(ok = false, keyId = bundle.keyId)
                            throw vault
                        }
                        // stored=true is sent only after the vault import has returned without
                        // throwing.
                        client.ack(ok = true, keyId = bundle.keyId)
                        bundle.keyId
                    } finally {
                        // Wipe the received plaintext.
                        bytes.fill(0)
                    }
                }
            }
            dialog.dismiss()
            busy = false
            outcome
                .onSuccess { keyId ->
                    log(activity.getString(R.string.recorder_import_done, keyId))
                    // The caller hears of the key before the confirmation dialog appears.
                    onImported(keyId)
                    // A key id of "1234abcd5678" is shown as "1234 abcd 5678".
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.recorder_wifi_done_title)
                        .setMessage(
                            activity.getString(
                                R.string.recorder_wifi_done_message,
                                // Key id shown in groups of four.
                                keyId.chunked(4).joinToString(" "),
                            )
                        )
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
                .onFailure { failure(it, link) }
        }
    }

    /**
     * Wrong code, expired and used offers become a problem dialog. Network, version, protocol and
     * bundle errors become a fallback dialog, and the else branch does the same for everything
     * else.
     */
    private fun failure(error: Throwable, link: KeyOfferLink) {
        // Only the error class goes to the caller's log.
        log(activity.getString(R.string.recorder_wifi_log_failure, error.javaClass.simpleName))
        when (error) {
            is RecorderKeyWifiClient.Failure.Network ->
                fallback(activity.getString(R.string.recorder_wifi_unreachable, "${link.host}:${link.port}"))
            is RecorderKeyWifiClient.Failure.WrongCode ->
                problem(R.string.recorder_wifi_wrong_code, rescan = true)
            is RecorderKeyWifiClient.Failure.Expired ->
                problem(R.string.recorder_wifi_expired, rescan = true)
            is RecorderKeyWifiClient.Failure.Used ->
                problem(R.string.recorder_wifi_used, rescan = true)
            is RecorderKeyWifiClient.Failure.Version ->
                fallback(activity.getString(R.string.recorder_wifi_version))
            is RecorderKeyWifiClient.Failure.Protocol ->
                fallback(activity.getString(R.string.recorder_wifi_protocol))
            is RecorderKeyBundle.Invalid -> {
                // The refusal detail goes only to AppLog, never to the caller's log.
                fallback(activity.getString(R.string.recorder_wifi_bundle))
                AppLog.append("Card key Wi-Fi: bundle refused: ${error.message}")
            }
            else -> {
                // Anything unmatched, such as an exception thrown by keys.import, is reported to
                // the user as a vault error.
                fallback(activity.getString(R.string.recorder_wifi_vault))
                AppLog.append("Card key Wi-Fi: vault: ${error.javaClass.simpleName}: ${error.message}")
            }
        }
    }

    /** Shows a refusal with an optional rescan, plus USB and cancel. */
    private fun problem(message: Int, rescan: Boolean) {
        // With rescan, the positive button calls start again, which still returns early if busy is
        // set.
        val builder = AlertDialog.Builder(activity).setMessage(message)
        if (rescan) {
            builder.setPositiveButton(R.string.recorder_wifi_rescan) { _, _ -> start() }
        }
        builder.setNeutralButton(R.string.recorder_wifi_use_usb) { _, _ -> onUsb() }
            .setNegativeButton(R.string.recorder_cancel, null)
            .show()
    }

    /** Offers a rescan or the USB route when the Wi-Fi transfer cannot go on. */
    private fun fallback(reason: String) {
        // Unlike problem, this dialog always offers a rescan and adds a title that frames the
        // reason as a fallback.
        AlertDialog.Builder(activity)
            .setTitle(R.string.recorder_wifi_fallback_title)
            .setMessage(activity.getString(R.string.recorder_wifi_fallback, reason))
            .setPositiveButton(R.string.recorder_wifi_rescan) { _, _ -> start() }
            .setNeutralButton(R.string.recorder_wifi_use_usb) { _, _ -> onUsb() }
            .setNegativeButton(R.string.recorder_cancel, null)
            .show()
    }

    /**
     * Nothing but a dismiss call closes it, so reach and receive keep the returned dialog and
     * dismiss it after their IO step.
     */
    private fun progress(message: String): AlertDialog =
        // A progress message the user cannot dismiss.
        AlertDialog.Builder(activity).setMessage(message).setCancelable(false).show()
}
