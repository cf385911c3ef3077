/*
 * Runs the pairing dialogs for one activity: scanning a QR code, typing or pasting an invitation
 * or code, finding a conclave by e-mail, entering a token by hand, and unlinking. Every entry
 * point narrows a raw string into a JoinLink or a PairingLink. A JoinLink goes through confirmJoin
 * and startJoin, and through joinThroughTunnel when it has a setup key; a PairingLink goes through
 * claim. Both claim paths record the link's pins first, then run their work through Pending under
 * CLAIM_KEY so that only one claim runs at a time. On the result they commit or drop those pins,
 * and they touch dialogs or call onChanged only while the activity is still alive. The scanner is
 * registered when the object is built, so it must be built before the activity is started.
 */
package systems.belvivio.app.pairing

import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.text.InputType
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.Demo
import systems.belvivio.app.DirectMode
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.enrol.EnrolStore
import systems.belvivio.app.push.ConclavePush
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.app.tunnel.TunnelController
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending

/**
 * The dialogs around pairing: scanning a code, pasting an invitation, joining, and unlinking.
 * The requests themselves go through [DeviceClaimClient]; `onChanged` tells the owner to refresh.
 */
class PairingFlow(

    private val activity: AppCompatActivity,

    private val onChanged: () -> Unit,
) {
    /**
     * One AppSettings shared by every flow here; the claim paths copy it into a local before their
     * work runs.
     */
    private val app by lazy { AppSettings(activity) }

    /** A cancelled scan returns no contents and is ignored. */
    private val scanner = activity.registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@registerForActivityResult
        // A handover code goes to its own screen; invitations and pairing links are handled here.
        if (PhoneHandover.parse(raw) != null) { PhoneFromComputerActivity.openLink(activity, raw.trim()); return@registerForActivityResult }
        // The handover check runs first, then JoinLink before PairingLink, so a string both
        // parsers accept is treated as an invitation.
        val join = JoinLink.parse(raw)
        if (join != null) { confirmJoin(join); return@registerForActivityResult }
        val link = PairingLink.parse(raw)
        // Anything neither parser accepts ends in an alert whose wording is chosen by invalid().
        if (link == null) alert(invalid(raw)) else claim(link)
    }

    /**
     * Opens the scanner for QR codes only, with no beep and an unlocked orientation; the answer
     * comes back through the scanner callback above.
     */
    fun startScan() = scanner.launch(
        ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(activity.getString(R.string.pair_scan_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(false),
    )

    /**
     * Handles a link handed over from elsewhere. A pairing link with a waiting box login is claimed
     * straight away; anything else is confirmed first.
     */
    fun offer(raw: String) {
        // Unlike a scan, a handed-over string is not checked for a phone handover code, only for
        // an invitation and then a pairing link.
        val join = JoinLink.parse(raw)
        if (join != null) { confirmJoin(join); return }
        val link = PairingLink.parse(raw)
        if (link == null) { alert(invalid(raw)); return }
        // A box login waiting for this host supplies the verifier, and the claim starts without a
        // confirmation dialog.
        BoxLogin.take(activity, link.host)?.let { claim(link, it); return }
        // The current host only changes the wording; the user still confirms before claim runs.
        val text = JoinConfirm.forPair(link.host, currentHost())
        AlertDialog.Builder(activity)
            .setTitle(text.title)
            .setMessage(text.body)
            .setPositiveButton(text.ok) { _, _ -> claim(link) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Where this phone already is, if it is on a Conclave at all.
     *  [JoinConfirm] decides nothing from this; it changes which sentence is shown.
     */
    private fun currentHost(): String? =
        if (!app.isConfigured) null else app.baseUrl?.let { it.toHttpUrlOrNull()?.host }

    /**
     * Asks before acting on an invitation, except for an unlinked phone holding an invitation with
     * a setup key, which joins directly.
     */
    private fun confirmJoin(join: JoinLink) {
        // A phone linked nowhere joins a tunnel invitation without asking.
        if (currentHost() == null && join.setupKey != null) { startJoin(join); return }
        // currentHost() is read again here, so the dialog reflects the settings at the moment it
        // is built.
        val text = JoinConfirm.forJoin(join, currentHost())
        AlertDialog.Builder(activity)
            .setTitle(text.title)
            .setMessage(text.body)
            .setPositiveButton(text.ok) { _, _ -> startJoin(join) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Sends a JoinLink down one of two routes: the tunnel route when the link carries a setup key,
     * the box-login route otherwise.
     */
    private fun startJoin(link: JoinLink) {
        // An invitation with a setup key goes through the tunnel; one without it through the box login.
        if (link.setupKey != null) {
            joinThroughTunnel(link)
            return
        }
        // startInvite returning false means the box login would not start, and the user sees the
        // join_refused message.
        if (!BoxLogin.startInvite(activity, link)) alert(activity.getString(R.string.join_refused))
    }

    /**
     * Joins the tunnel with the invitation's setup key, then claims the invitation through it.
     * `another` is set when the user chose to join another conclave after a refusal.
     */
    private fun joinThroughTunnel(link: JoinLink, another: Boolean = false) {
        // Without a setup key there is nothing to join with; startJoin only comes here when the
        // key is present, and otherConclave reuses the same link.
        val setupKey = link.setupKey ?: return
        // A claim already under CLAIM_KEY blocks this one with a toast, so claim and the tunnel
        // join never run together.
        if (Pending.running(CLAIM_KEY)) {
            toast(L.t(R.string.pairing_flow_liaison_deja_cours))
            return
        }
        // The progress dialog cannot be cancelled; it is created now but shown only after Pending
        // accepts the work.
        val dialog = AlertDialog.Builder(activity).setMessage(JOINING).setCancelable(false).create()
        val deviceName = DeviceClaimClient.deviceName(Build.MODEL)
        val context = activity.applicationContext
        val settings = app
        // Whether this is the first link is read before applyPairing can mark the settings as
        // configured, so enrolment is flagged only for a first link.
        val firstLink = !settings.isConfigured
        // The pins the link carries are committed on success and dropped on failure.
        ConclavePins.fromPairing(link.host, link.pins, link.signKey, link.pqFp)
        // Set by the tunnel so a refusal can offer to join the other conclave instead.
        var otherConclave = false
        // The work joins the tunnel, records whether the tunnel reported another conclave, and
        // claims the invitation only when joining returned no error.
        val launched = Pending.send(CLAIM_KEY, work = {
            val joined = TunnelController.joinTunnel(context, link.host, setupKey, settings, another)
            otherConclave = joined.otherConclave
            if (joined.error != null) DeviceClaimClient.Result.Failed(joined.error)
            else claimWithRetries(link, deviceName)
        }) { result ->
            val alive = !activity.isFinishing && !activity.isDestroyed
            // The result may arrive after the activity has gone, so the dialog is dismissed only
            // when the activity is neither finishing nor destroyed.
            if (alive) dialog.dismiss()
            when (result) {
                is DeviceClaimClient.Result.Paired -> {
                    // The pins recorded by fromPairing become permanent only once the claim has
                    // succeeded.
                    ConclavePins.Store.commit(link.host)
                    // applyPairing takes a PairingLink, so one is rebuilt from the invitation's
                    // host, pins, sign key and pqFp with an empty second argument.
                    val stored = PairingLink(link.host, "", link.pins, link.signKey, pqFp = link.pqFp)
                    settings.applyPairing(stored, result.token, result.deviceId, deviceName, result.scopes)
                    // An audio key in the link is confirmed only after pairing, so a failed claim
                    // leaves AudioKeyVault untouched.
                    link.audioKey?.let { AudioKeyVault(context).confirmBox(it) }
                    // Enrolment is marked pending only for a phone that had no conclave before
                    // this claim.
                    if (firstLink) EnrolStore.markPending(context)
                    AppLog.append("Invitation acceptée par le réseau privé, appareil lié à ${link.host} (${result.scopes.size} droit(s))")
                    // Notice, the log and the sync run use the application context and still
                    // happen when the activity has gone; only onChanged waits for a live activity.
                    Notice.done(context, context.getString(R.string.pair_done, deviceName))
                    SyncSettings.actions.runNow(context)
                    if (alive) onChanged()
                }
                is DeviceClaimClient.Result.Failed -> {
                    // On failure the pins from this link are dropped, so a refused invitation
                    // leaves no pins behind.
                    ConclavePins.Store.drop(link.host)
                    // When the tunnel reported another conclave, the user is offered to join it
                    // instead; with no live activity the failure becomes a notice.
                    if (alive && otherConclave) otherConclave(result.message, link)
                    else if (alive) alert(result.message)
                    else Notice.failed(context, result.message)
                }
            }
        }
        // launched is false when Pending did not take the work, and then no progress dialog is
        // left on screen.
        if (launched) dialog.show()
    }

    /**
     * Each attempt builds a new DeviceClaimClient to claim the invitation with the device name
     * computed before the work started.
     */
    private fun claimWithRetries(link: JoinLink, deviceName: String): DeviceClaimClient.Result =
        withRetries { DeviceClaimClient().claimInvitation(link, deviceName) }

    /**
     * Runs [attempt] up to [JOIN_TRIES] times with [JOIN_PAUSE_MS] between tries; only an
     * unreachable server is tried again.
     */
    private fun withRetries(attempt: () -> DeviceClaimClient.Result): DeviceClaimClient.Result {
        // With JOIN_TRIES 3 and JOIN_PAUSE_MS 5000, attempts run at tries 0, 1 and 2 with a
        // five-second sleep before the second and third; three unreachable answers return the
        // third failure after about ten seconds of pauses.
        repeat(JOIN_TRIES) { tried ->
            if (tried > 0) Thread.sleep(JOIN_PAUSE_MS)
            val result = attempt()
            // Success, any failure other than UNREACHABLE, or the last try ends the loop with that
            // result.
            if (result !is DeviceClaimClient.Result.Failed || result.message != DeviceClaimClient.UNREACHABLE || tried == JOIN_TRIES - 1) return result
        }
        // Satisfies the compiler after repeat; every path through the loop has already returned.
        return DeviceClaimClient.Result.Failed(DeviceClaimClient.UNREACHABLE)
    }

    /**
     * A manual invitation, without a camera. Both invitation links and pairing links are read here.
     */
    fun invitation() {
        // Twenty density-independent pixels as raw pixels, for example 20 × 2.75 = 55 at a density
        // of 2.75.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val field = TextInputEditText(activity).apply {
            setSingleLine(true)
            // A URI keyboard for pasting links; the field holds one line only.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Prefilled when the clipboard already holds a usable link.
            copiedInvitation()?.let { setText(it) }
        }
        val layout = TextInputLayout(activity).apply {
            hint = L.t(R.string.pairing_flow_lien_invitation)
            placeholderText = L.t(R.string.pairing_flow_https_relay_conclave_systems_join)
            setPadding(pad, 0, pad, 0)
            addView(field)
        }
        // The positive button gets a null listener here because its real handler is attached once
        // the dialog is shown.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Invitation")
            .setMessage(INVITATION_HELP)
            .setView(layout)
            .setPositiveButton(L.t(R.string.donnees_activity_continuer), null)
            .setNeutralButton(SCAN) { _, _ -> startScan() }
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The positive button is rewired so an invalid link keeps the dialog open with an error.
        dialog.setOnShowListener {
            // Replacing the click listener stops AlertDialog from dismissing on its own, so the
            // handler dismisses only when the text is usable.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The demo code is checked on the raw text, before JoinLink.pick extracts a link
                // from it.
                if (Demo.isReviewCode(field.text?.toString())) { dialog.dismiss(); Demo.start(activity); return@setOnClickListener }
                // Both parsers read the same picked text; an invitation wins over a pairing link,
                // as in the scan callback.
                val text = JoinLink.pick(field.text?.toString())
                val join = JoinLink.parse(text)
                val pairLink = PairingLink.parse(text)
                when {
                    join != null -> { dialog.dismiss(); confirmJoin(join) }
                    pairLink != null -> { dialog.dismiss(); claim(pairLink) }
                    // Two error messages tell a link to something that is not a conclave apart
                    // from text that cannot be read at all.
                    PairingLink.notAConclave(text) -> layout.error = PairingLink.NOT_A_CONCLAVE
                    else -> layout.error = L.t(R.string.pairing_flow_lien_invitation_non_reconnu)
                }
            }
        }
        // Keyboard.show is given the dialog and the field, and it is the only call here that
        // brings the dialog up.
        Keyboard.show(dialog, field)
    }

    /**
     * The claim itself, shared by both pairing paths.
     */
    private fun claim(link: PairingLink, verifier: String? = null) {
        // Only one claim at a time: while work under CLAIM_KEY is running, a second request just
        // shows a toast.
        if (Pending.running(CLAIM_KEY)) {
            toast(L.t(R.string.pairing_flow_liaison_deja_cours))
            return
        }
        // Not cancellable, so the user cannot leave the dialog while the claim runs; it is shown
        // only if Pending accepts the work.
        val progress = AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.pair_in_progress, link.host))
            .setCancelable(false)
            .create()
        // The device name is derived from the phone model before the work starts and is reused in
        // the notice and in applyPairing.
        val deviceName = DeviceClaimClient.deviceName(Build.MODEL)
        // The application context is used so the result is still handled if the activity goes away.
        val context = activity.applicationContext
        val settings = app
        // Read before applyPairing for the same reason as in joinThroughTunnel: enrolment is
        // marked only for a first link.
        val firstLink = !settings.isConfigured
        // The pins the link carries are committed on success and dropped on failure.
        ConclavePins.fromPairing(link.host, link.pins, link.signKey, link.pqFp)
        // A pairing link may carry a setup key too; when it does, the progress text switches to
        // JOINING.
        val setupKey = link.setupKey
        if (setupKey != null) progress.setMessage(JOINING)
        // Without a setup key the work is a single claim; with one, the tunnel opens first and the
        // claim is retried while the server cannot be reached.
        val launched = Pending.send(CLAIM_KEY, work = {
            if (setupKey == null) DeviceClaimClient().claim(link, deviceName, verifier)
            else {
                // A link with a setup key first opens the tunnel; its refusal is the result.
                val refused = TunnelController.forInvitation(context, link.host, setupKey, settings)
                // A non-null value from forInvitation is the refusal text, and it becomes the
                // failure message without any claim being attempted.
                if (refused != null) DeviceClaimClient.Result.Failed(refused)
                else withRetries { DeviceClaimClient().claim(link, deviceName, verifier) }
            }
        }) { result ->
            val alive = !activity.isFinishing && !activity.isDestroyed
            // The progress dialog is dismissed only while the activity is still alive, as in
            // joinThroughTunnel.
            if (alive) progress.dismiss()
            when (result) {
                is DeviceClaimClient.Result.Paired -> {
                    ConclavePins.Store.commit(link.host)
                    // The link is stored as it is, with the token, device id and scopes the server
                    // returned.
                    settings.applyPairing(link, result.token, result.deviceId, deviceName, result.scopes)
                    link.audioKey?.let { AudioKeyVault(context).confirmBox(it) }
                    if (firstLink) EnrolStore.markPending(context)
                    AppLog.append("Appareil lié à ${link.host} (${result.scopes.size} droit(s))")
                    Notice.done(context, context.getString(R.string.pair_done, deviceName))
                    // A sync runs as soon as pairing is applied, whether or not the activity is
                    // still alive.
                    SyncSettings.actions.runNow(context)
                    if (alive) onChanged()
                }
                is DeviceClaimClient.Result.Failed -> {
                    // Failure drops the pins recorded before the claim and reports the message in
                    // a dialog or, with no live activity, as a notice.
                    ConclavePins.Store.drop(link.host)
                    if (alive) alert(result.message) else Notice.failed(context, result.message)
                }
            }
        }
        // The progress dialog appears only when Pending accepted the work.
        if (launched) progress.show()
    }

    /**
     * Joins with a typed code and the conclave's address; a full link typed in the code field works too.
     */
    fun joinWithCode() {
        // The same padding as invitation(), here applied to the column that holds both fields.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val code = TextInputEditText(activity).apply {
            setSingleLine(true)
            // Capitals and no suggestions suit a typed code shown in the placeholder as two groups
            // of four characters.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        val codeLayout = TextInputLayout(activity).apply {
            hint = "Code"
            placeholderText = "ABCD EFGH"
            addView(code)
        }
        // A linked phone prefills the address it is already on.
        val prefilled = app.deviceToken?.takeIf { it.isNotBlank() }
            ?.let { app.baseUrl?.toHttpUrlOrNull()?.host }
        // The address field is prefilled with the current host only when a non-blank device token
        // is stored.
        val host = TextInputEditText(activity).apply {
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            prefilled?.let { setText(it) }
        }
        val hostLayout = TextInputLayout(activity).apply {
            hint = L.t(R.string.hors_bureau_activity_adresse_conclave)
            placeholderText = "f8093e8f.clients.example"
            addView(host)
        }
        // The code field comes first and the address second, both in one padded vertical column.
        val fields = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 0, pad, 0)
            addView(codeLayout)
            addView(hostLayout)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(L.t(R.string.pairing_flow_saisir_code))
            .setMessage(L.t(R.string.pairing_flow_code_adresse_que_montre_invitation))
            .setView(fields)
            .setPositiveButton(L.t(R.string.join_confirm_rejoindre), null)
            .setNeutralButton(SCAN) { _, _ -> startScan() }
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The code field is read three ways in turn: the demo code, a full invitation or
                // pairing link, then a code paired with the address field.
                val typed = code.text?.toString().orEmpty()
                if (Demo.isReviewCode(typed)) { dialog.dismiss(); Demo.start(activity); return@setOnClickListener }
                // A full invitation typed into the code field skips confirmJoin and goes straight
                // to startJoin.
                val invitation = JoinLink.parse(JoinLink.pick(typed))
                if (invitation != null) { dialog.dismiss(); startJoin(invitation); return@setOnClickListener }
                // A pasted pairing link is preferred; fromCode combines the typed code with the
                // address only when that fails.
                val link = PairingLink.parse(JoinLink.pick(typed))
                    ?: PairingLink.fromCode(typed, host.text?.toString())
                // Both errors are cleared first, so only the current reason is shown, against the
                // field that caused it.
                if (link == null) {
                    codeLayout.error = null
                    hostLayout.error = null
                    when {
                        PairingLink.notAConclave(typed.trim()) -> codeLayout.error = PairingLink.NOT_A_CONCLAVE
                        // A text that is a valid code but still failed puts the blame on the
                        // address field.
                        !PairingLink.isCode(typed) -> codeLayout.error = L.t(R.string.pairing_flow_huit_lettres_ou_chiffres)
                        else -> hostLayout.error = L.t(R.string.pairing_flow_adresse_conclave_clients_conclave_system)
                    }
                    return@setOnClickListener
                }
                dialog.dismiss()
                // A pairing link from this dialog goes to claim without a confirmation, unlike
                // offer().
                claim(link)
            }
        }
        Keyboard.show(dialog, code)
    }

    /**
     * Asks for the conclave's address to be sent to a work e-mail address.
     */
    fun findBox() {
        // Padding follows the same twenty-density-pixel rule as the other dialogs.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val field = TextInputEditText(activity).apply {
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val layout = TextInputLayout(activity).apply {
            hint = L.t(R.string.pairing_flow_adresse_mail_travail)
            placeholderText = L.t(R.string.pairing_flow_prenom_nom_organisation_fr)
            setPadding(pad, 0, pad, 0)
            addView(field)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(L.t(R.string.pairing_flow_trouver_mon_conclave))
            .setMessage(L.t(R.string.pairing_flow_nous_envoyons_adresse_votre_conclave))
            .setView(layout)
            .setPositiveButton(L.t(R.string.pairing_flow_recevoir_adresse), null)
            .setNeutralButton(L.t(R.string.pairing_flow_j_ai_adresse)) { _, _ -> boxLogin() }
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A null from normalizeEmail marks an unusable address, and the dialog stays open
                // with the error.
                val email = BoxFinder.normalizeEmail(field.text?.toString().orEmpty())
                if (email == null) { layout.error = L.t(R.string.pairing_flow_adresse_mail_invalide); return@setOnClickListener }
                // An address on a shared mail domain is refused because it cannot point to one
                // organisation's conclave.
                if (BoxFinder.isSharedDomain(email)) {
                    layout.error = L.t(R.string.pairing_flow_adresse_gmail_outlook_ne_designe)
                    return@setOnClickListener
                }
                // The dialog closes before the request, so a slow lookup cannot be started twice
                // from it.
                dialog.dismiss()
                // The request runs off the main thread; the answer is shown back on it.
                activity.lifecycleScope.launch {
                    // find runs on the IO dispatcher; the result is handled back on the lifecycle
                    // scope, which stops with the activity.
                    when (val result = withContext(Dispatchers.IO) { BoxFinder().find(email) }) {
                        is BoxFinder.Result.Asked -> AlertDialog.Builder(activity)
                            .setTitle(L.t(R.string.pairing_flow_regardez_vos_mails))
                            .setMessage(L.t(R.string.pairing_flow_saisissez_ensuite_ici_adresse_conclave, result.message))
                            .setPositiveButton(L.t(R.string.pairing_flow_saisir_adresse)) { _, _ -> boxLogin() }
                            .setNegativeButton(L.t(R.string.conclave_key_approval_plus_tard), null)
                            .show()
                        is BoxFinder.Result.Failed -> alert(result.message)
                    }
                }
            }
        }
        Keyboard.show(dialog, field)
    }

    /**
     * Log in without a scanner.
     */
    fun boxLogin() {
        // A plain one-line field with no URI keyboard, unlike the other address fields.
        val field = TextInputEditText(activity).apply {
            setSingleLine(true)
        }
        val layout = TextInputLayout(activity).apply {
            hint = L.t(R.string.hors_bureau_activity_adresse_conclave)
            placeholderText = "f8093e8f.clients.example"
            // The padding is computed inside the layout block here rather than at the top of the
            // method.
            val pad = (20 * activity.resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, 0)
            addView(field)
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(L.t(R.string.devices_page_se_connecter_mon_conclave))
            .setMessage(L.t(R.string.pairing_flow_adresse_votre_conclave_sa_page))
            .setView(layout)
            .setPositiveButton(L.t(R.string.donnees_activity_continuer)) { _, _ ->
                if (!BoxLogin.start(activity, field.text?.toString().orEmpty())) {
                    // The positive button keeps AlertDialog's normal dismissal, so a refused
                    // address is reported in a new alert instead of as a field error.
                    alert(L.t(R.string.pairing_flow_adresse_refusee_saisissez_adresse_concla))
                }
            }
            .setNegativeButton(R.string.cancel, null)
        // The builder itself is handed to Keyboard.show, which builds and shows the dialog.
        Keyboard.show(builder, field)
    }

    /**
     * Lets the user type an address and a device token directly, validated in order: blank, not
     * parseable as an HTTP URL, then not direct.
     */
    fun manual() {
        val form = activity.layoutInflater.inflate(R.layout.dialog_manual_token, null)
        val baseUrlLayout = form.findViewById<TextInputLayout>(R.id.baseUrlLayout)
        val baseUrl = form.findViewById<TextInputEditText>(R.id.baseUrlInput)
        val token = form.findViewById<TextInputEditText>(R.id.deviceTokenInput)
        // The stored address is prefilled; the token field starts empty.
        baseUrl.setText(app.baseUrl)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.pref_manual_token)
            .setView(form)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val host = baseUrl.text?.toString()?.trim().orEmpty()
                val deviceToken = token.text?.toString()?.trim().orEmpty()
                // A bare host with no scheme does not parse as an HttpUrl, so this check rejects
                // it.
                val parsed = host.toHttpUrlOrNull()
                when {
                    host.isBlank() -> baseUrlLayout.error = activity.getString(R.string.settings_base_url_required)
                    parsed == null -> baseUrlLayout.error = activity.getString(R.string.settings_base_url_invalid)
                    // Only addresses accepted by DirectMode.isDirect are saved; anything else gets
                    // the same not-a-conclave error as the link parsers.
                    !DirectMode.isDirect(host) -> baseUrlLayout.error = PairingLink.NOT_A_CONCLAVE
                    else -> {
                        // An empty token field keeps the stored token.
                        app.save(host, deviceToken.ifEmpty { app.deviceToken })
                        // The notice uses the activity directly; nothing here runs after the
                        // dialog closes.
                        Notice.done(activity, activity.getString(R.string.settings_saved))
                        dialog.dismiss()
                        onChanged()
                    }
                }
            }
        }
        Keyboard.show(dialog, baseUrl)
    }

    /**
     * Unlinking always asks first; only the positive button reaches revokeAndForget.
     */
    fun confirmUnlink() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.pref_unlink)
            .setMessage(R.string.pair_unlink_body)
            .setPositiveButton(R.string.pref_unlink) { _, _ -> revokeAndForget() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Revokes the device token on the server when it can, then forgets the link on this phone.
     */
    private fun revokeAndForget() {
        val baseUrl = app.baseUrl
        val token = app.deviceToken
        // Without an address or a token there is nothing to revoke on the server: forget locally.
        if (baseUrl.isNullOrBlank() || token.isNullOrBlank()) {
            forget()
            return
        }
        val context = activity.applicationContext
        // The revocation runs under UNLINK_KEY, a key separate from CLAIM_KEY.
        val launched = Pending.send(UNLINK_KEY, work = { DeviceClaimClient().revokeSelf(baseUrl, token) }) { result ->
            val alive = !activity.isFinishing && !activity.isDestroyed
            when (result) {
                // An unknown outcome is treated like a completed revocation, and the link is
                // forgotten locally.
                DeviceClaimClient.Revoke.Done, DeviceClaimClient.Revoke.Unknown -> {
                    AppLog.append("Jeton révoqué sur le serveur")
                    forget(alive = alive)
                    Notice.done(context, context.getString(R.string.pair_revoked))
                }
                is DeviceClaimClient.Revoke.Failed -> {
                    // With no live activity there is no dialog to offer; the notice built by
                    // stillLinked carries the message.
                    if (!alive) { Notice.failed(context, PairingPending.stillLinked(result.message)); return@send }
                    // onChanged runs before the dialog so the owner refreshes its view while the
                    // phone is still linked.
                    onChanged()
                    // A failed revocation leaves the choice to forget the link on this phone anyway.
                    AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.pair_revoke_failed, result.message))
                        .setPositiveButton(R.string.pair_forget_anyway) { _, _ -> forget() }
                        .setNegativeButton(R.string.cancel, null).show()
                }
            }
        }
        // onChanged right after launch lets the owner refresh while the revocation is under way.
        if (launched) onChanged()
    }

    /**
     * Drops the push registration and the stored link on this phone.
     */
    private fun forget(alive: Boolean = true) {
        // The application context is used because forget can run from a Pending result after the
        // activity has gone.
        val context = activity.applicationContext
        // The push registration is dropped before the stored link.
        ConclavePush.forget(context)
        app.unlink()
        AppLog.append("Appareil délié sur ce téléphone")
        if (alive) onChanged()
    }

    /**
     * Picks the alert text for an unreadable string: the not-a-conclave message when notAConclave
     * accepts it, the generic invalid-QR message otherwise.
     */
    private fun invalid(raw: String): String =
        if (PairingLink.notAConclave(raw)) PairingLink.NOT_A_CONCLAVE else activity.getString(R.string.pair_invalid_qr)

    /**
     * Retries the same invitation with another set to true, which joinThroughTunnel passes on to
     * TunnelController.joinTunnel.
     */
    private fun otherConclave(message: String, link: JoinLink) =
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(L.t(R.string.main_activity_rejoindre_autre_conclave)) { _, _ -> joinThroughTunnel(link, another = true) }
            .setNegativeButton(R.string.cancel, null).show()

    /**
     * A plain message dialog with a single OK button, shared by every path that reports an error
     * to a live activity.
     */
    private fun alert(message: String) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun toast(message: String) = Notice.toast(activity, message)

    /** The clipboard's first item, when it holds an invitation or pairing link. */
    private fun copiedInvitation(): String? {
        // Each step returns null when the clipboard service, a clip or a first item is missing.
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        val clip = cm.primaryClip ?: return null
        if (clip.itemCount <= 0) return null
        // coerceToText turns a non-text item, such as a URI, into text before a link is picked
        // from it.
        val text = clip.getItemAt(0)?.coerceToText(activity)?.toString() ?: return null
        val picked = JoinLink.pick(text)
        // The picked text is returned only when one of the two parsers accepts it, so the field is
        // never prefilled with text that would fail.
        return picked.takeIf { JoinLink.parse(it) != null || PairingLink.parse(it) != null }
    }

    companion object {
        /**
         * Both claim paths share this key, which is what keeps two claims from running together.
         */
        const val CLAIM_KEY = "pairing:liaison"
        const val UNLINK_KEY = "pairing:deliaison"
        /**
         * Getters rather than constants, so each read looks the text up again through L.t.
         */
        val JOINING: String get() = L.t(R.string.pairing_flow_connexion_conclave)
        /**
         * Used by withRetries: three attempts, five seconds apart.
         */
        const val JOIN_TRIES = 3
        const val JOIN_PAUSE_MS = 5_000L

        val SCAN: String get() = L.t(R.string.pairing_flow_scanner_qr_code)
        val INVITATION_HELP: String
            get() = L.t(R.string.pairing_flow_bouton_rejoindre_mail_ouvre_linvitation)
    }
}
