/*
 * Builds the settings screens from one preference XML, showing either a top screen or a single
 * section picked by the ARG_SECTION argument. onCreatePreferences inflates the tree, lets sections
 * hide categories or add rows that open them, and wires the click and change listeners. Each
 * onResume runs refresh, which rebuilds every summary from current state, so changes made
 * elsewhere (system permission pages, background work, other screens) show up on return.
 * Permission switches stay off until the ActivityResult callbacks store the answer and re-render.
 * Slow reads run on Dispatchers.IO in the view lifecycle scope and check isAdded before touching
 * rows, and reports are handed to the system share sheet as plain text.
 */
package systems.belvivio.app.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.AppUpdates
import systems.belvivio.app.CrashLog
import systems.belvivio.app.L
import systems.belvivio.app.Lang
import systems.belvivio.app.R
import systems.belvivio.app.SettingsActivity
import systems.belvivio.app.UpdatePrompt
import systems.belvivio.app.agenda.CalendarHint
import systems.belvivio.app.ask.AskAvailability
import systems.belvivio.app.ask.AskIndexer
import systems.belvivio.app.ask.AskModel
import systems.belvivio.app.ask.AskSettings
import systems.belvivio.app.ask.AskStore
import systems.belvivio.app.ask.AskUnavailable
import systems.belvivio.app.audio.AudioKeyText
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.NanoBench
import systems.belvivio.app.compte.Help
import systems.belvivio.app.compte.HelpActivity
import systems.belvivio.app.compte.WhatsNew
import systems.belvivio.app.compte.WhatsNewActivity
import systems.belvivio.app.compte.WhatsNewStore
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.home.Permissions
import systems.belvivio.app.interactive.InteractiveSettings
import systems.belvivio.app.record.PhoneRecorderImport
import systems.belvivio.app.record.PhoneRecorderText
import systems.belvivio.app.recorder.WifiJournal
import systems.belvivio.app.recordings.Gestures
import systems.belvivio.app.recordings.OfflineStore
import systems.belvivio.app.ui.Appearance
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The settings tree, as sections.
 *
 * The top screen shows the inline sections and a row opening each of the others
 * in its own screen.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Assigned in onCreatePreferences just after sections(), so code reached from sections may
     * only read it inside deferred lambdas, as helpRows does; an earlier read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: AppSettings

    /**
     * Full date and time for the last sync and the diagnostic header; the locale is fixed when the
     * fragment is built. Both formats are used only on the main thread, which matters because
     * SimpleDateFormat keeps internal state.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", L.locale())
    /**
     * Shorter form without the year, used for the next sync window and for the labels of older
     * recorder files.
     */
    private val timeFormat = SimpleDateFormat("dd/MM HH:mm", L.locale())

    /**
     * Registered as a field initializer because the launcher must exist before the fragment is
     * created. It answers the prompt opened by the calendar_hint change listener, and it does
     * nothing if the fragment has been detached.
     */
    private val calendarPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val context = context ?: return@registerForActivityResult
            SyncSettings.setCalendarHint(context, granted)
            // The change listener returned false, so the switch is still off; it is set here to
            // the granted result and the stored flag matches it.
            findPreference<SwitchPreferenceCompat>("calendar_hint")?.isChecked = granted
            if (!granted) {
                Notice.failed(requireContext(), getString(R.string.pref_calendar_hint_denied))
            }
        }

    /**
     * Answers the prompt launched from the ASK branch of setUpPhoneRecorder, whose listener
     * returned false.
     */
    private val recorderAccess =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val context = context ?: return@registerForActivityResult
            // The answer goes to PhoneRecorderImport first, so that renderPhoneRecorder then reads
            // the updated watching state and summary.
            PhoneRecorderImport.answered(context, granted)
            renderPhoneRecorder()
        }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before inflation so that the persisted values of switches and lists go to the
        // "sync_settings" file and not to the default preferences.
        preferenceManager.sharedPreferencesName = "sync_settings"
        setPreferencesFromResource(R.xml.settings, rootKey)
        // Runs before any listener is wired, so the "open_" rows and the version and contact rows
        // already exist. On a section screen the other categories are only hidden, which is why
        // findPreference below still finds their keys.
        sections(arguments?.getString(ARG_SECTION))
        app = AppSettings(requireContext())
        SyncSettings.ensureChannels(requireContext())

        // onClick goes through pref(), which throws when a key is absent, so each key wired here
        // must exist in R.xml.settings.
        onClick("sync_now") {
            SyncSettings.actions.runNow(requireContext())
            Notice.done(requireContext(), getString(R.string.main_sync_started))
        }
        onClick("whats_new") { WhatsNewActivity.open(requireContext()) }
        onClick("licenses") { LicensesActivity.open(requireContext()) }
        onClick("audio_keys") {
            AudioKeysDialog(requireContext()) { refresh() }.show()
        }
        onClick("share_diagnostic") { shareDiagnostic() }
        onClick("crash_log") { showCrashLog() }
        onClick("background_battery") {
            // runCatching swallows the failure of startActivity, for example when no activity can
            // handle the exemption intent, so the tap then does nothing.
            runCatching { startActivity(BackgroundWork.exemptionIntent(requireContext())) }
        }
        onClick("offline_cache_clear") { confirmClearCache() }

        // The fast mode is disabled where the phone cannot run it.
        if (!NanoBench.supported) {
            findPreference<SwitchPreferenceCompat>("plaud_fast_nano")?.apply {
                isEnabled = false
                summary = getString(R.string.pref_recorder_fast_nano_unsupported)
            }
        }

        // The switch opens the system prompt; it stays off until the answer.
        findPreference<SwitchPreferenceCompat>("calendar_hint")
            ?.setOnPreferenceChangeListener { _, newValue ->
                if (newValue as Boolean && !CalendarHint.granted(requireContext())) {
                    calendarPermission.launch(Manifest.permission.READ_CALENDAR)
                    false
                } else {
                    true
                }
            }

        setUpPhoneRecorder()
        setUpAsk()

        // On first run no value is stored, so the list is seeded from SyncSettings and shows a
        // selected entry; setting value also persists it.
        findPreference<ListPreference>("upload_mode")?.let { mode ->
            if (mode.value == null) mode.value = SyncSettings.uploadMode(requireContext()).value
        }

        findPreference<ListPreference>("language")?.apply {
            // The shown value comes from Lang on every creation and not from the stored
            // preference. Returning true lets the list keep the new choice.
            value = Lang.choice(requireContext())
            setOnPreferenceChangeListener { _, newValue ->
                Lang.choose(requireContext(), newValue as String)
                true
            }
        }

        // The theme is applied at once; returning true stores the choice, which
        // sectionSummaryChoice then reads for the section summary.
        findPreference<PreferenceCategory>("section_appearance")?.addPreference(DensityPreference(requireContext()))
        findPreference<ListPreference>("appearance")?.setOnPreferenceChangeListener { _, value ->
            Appearance.apply(requireContext(), value as String)
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // Catches changes made while away, such as a permission granted in the system settings or
        // a battery exemption.
        refresh()
    }

    private fun refresh() {
        // Also called from dialog callbacks and showCrashLog, so it quits quietly once the
        // fragment has lost its context.
        val context = context ?: return
        for (i in 0 until preferenceScreen.preferenceCount) {
            val section = preferenceScreen.getPreference(i) as? PreferenceCategory ?: continue
            // Only the top screen has "open_" rows; on a section screen the lookup returns null
            // and nothing is written.
            findPreference<Preference>("open_${section.key}")?.summary = sectionSummary(section)
        }
        renderSync(context)
        renderBackground(context)
        renderAbout(context)
        PhoneRecorderImport.onOpen(context)
        renderPhoneRecorder()
        renderAsk()

        // The crash log row can only be opened when there is a log to show.
        val crash = CrashLog.read(context)
        // A blank log makes the row unselectable, so tapping it does nothing; showCrashLog still
        // checks again in case the log was cleared meanwhile.
        findPreference<Preference>("crash_log")?.apply {
            summary = ErrorReport.row(crash)
            isSelectable = crash.isNotBlank()
        }
    }

    // --- Background work --------------------------------------------

    private fun renderBackground(context: Context) {
        // The _off text is shown when the app is exempt from battery optimisation, the _on text
        // otherwise.
        pref("background_battery").summary = getString(
            if (BackgroundWork.batteryExempt(context)) R.string.pref_background_battery_off
            else R.string.pref_background_battery_on
        )

        // The size is read once and drives both the label and the clear button: at 0 bytes
        // sizeLabel gets the "empty" text and the button is disabled.
        val size = OfflineStore.size(context)
        pref("offline_cache_size").summary = getString(
            R.string.pref_offline_cache_detail,
            BackgroundWork.sizeLabel(size, getString(R.string.pref_offline_cache_empty), L.locale()),
        )
        pref("offline_cache_clear").isEnabled = size > 0L
    }

    /** Asks for confirmation before the offline copies are cleared. */
    private fun confirmClearCache() {
        // The dialog clears with the application context, then re-renders so the size row shows
        // the new size and the clear row turns disabled.
        val context = requireContext()
        Ui(context).dialog(
            getString(R.string.pref_offline_cache_clear_title),
            getString(R.string.pref_offline_cache_clear_lead),
        )
            .setPositiveButton(getString(R.string.pref_offline_cache_clear)) { _, _ ->
                OfflineStore.clearCopies(context.applicationContext)
                renderBackground(context)
                Notice.done(context, getString(R.string.pref_offline_cache_cleared))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // --- Sync and phone recorder import -----------------------------

    private fun renderSync(context: Context) {
        // A calendar access removed from the system settings brings the switch down too.
        if (SyncSettings.calendarHint(context) && !CalendarHint.granted(context)) {
            // Access revoked from the system settings is noticed on every refresh: the stored flag
            // and the switch both go off, so the two never disagree.
            SyncSettings.setCalendarHint(context, false)
            findPreference<SwitchPreferenceCompat>("calendar_hint")?.isChecked = false
        }
        // Two lines, recorder first and then server. shareDiagnostic copies this summary text, so
        // the diagnostic shows what the last refresh rendered.
        pref("sync_status").summary = listOf(
            statusLine(R.string.recorder_title, SyncSettings.status(context, "plaud")),
            statusLine(R.string.pref_server, SyncSettings.status(context, "server")),
        ).joinToString("\n")
    }

    /**
     * Wires the phone recorder import switch.
     *
     * Turning it on depends on the permission state: already granted, to be asked,
     * or blocked and only changeable from the system settings.
     */
    private fun setUpPhoneRecorder() {
        val toggle = findPreference<SwitchPreferenceCompat>("phone_recorder_import") ?: return
        toggle.setOnPreferenceChangeListener { _, newValue ->
            val context = requireActivity()
            if (newValue != true) {
                PhoneRecorderImport.setEnabled(context, false)
                // Posting defers the render until after the listener returns and the switch takes
                // its new value; done inline, the switch would overwrite the rendered state
                // afterwards.
                view?.post { renderPhoneRecorder() }
                return@setOnPreferenceChangeListener true
            }
            when (PhoneRecorderImport.state(context)) {
                // Already allowed: turning on is enough.
                Permissions.State.GRANTED -> {
                    PhoneRecorderImport.setEnabled(context, true)
                    view?.post { renderPhoneRecorder() }
                    true
                }
                Permissions.State.ASK -> {
                    // Returns false so the switch stays off; the recorderAccess callback decides
                    // the final state.
                    PhoneRecorderImport.asking(context)
                    recorderAccess.launch(PhoneRecorderImport.permission)
                    false
                }
                // The prompt can no longer open: send to the system settings.
                Permissions.State.BLOCKED -> {
                    // The import is marked enabled before leaving for the system settings; the
                    // switch stays off here and follows watching() at the next refresh, once the
                    // user is back.
                    PhoneRecorderImport.setEnabled(context, true)
                    runCatching { startActivity(PhoneRecorderImport.settingsIntent(context)) }
                    false
                }
            }
        }

        onClick("phone_recorder_older") { pickOlder() }
        renderPhoneRecorder()
    }

    private fun renderPhoneRecorder() {
        // Uses activity, not requireActivity, because it also runs from posted callbacks and
        // permission results after the fragment may have been detached.
        val context = activity ?: return
        val toggle = findPreference<SwitchPreferenceCompat>("phone_recorder_import") ?: return
        val older = findPreference<Preference>("phone_recorder_older")
        // Without support both rows are disabled with the same text and no state is read.
        if (!PhoneRecorderImport.supported) {
            toggle.isEnabled = false
            toggle.summary = PhoneRecorderText.UNAVAILABLE.summary
            older?.isEnabled = false
            older?.summary = PhoneRecorderText.UNAVAILABLE.summary
            return
        }
        val watching = PhoneRecorderImport.watching(context)
        // Written only when it differs from watching, so a render never changes a switch that is
        // already right.
        if (toggle.isChecked != watching) toggle.isChecked = watching
        toggle.summary = if (watching) PhoneRecorderText.ON else PhoneRecorderText.off(PhoneRecorderImport.state(context))
        // Picking older files needs the permission itself, whatever the switch shows.
        older?.isEnabled = PhoneRecorderImport.granted(context)
    }

    /** Lists the older recorder files, one checkbox each, and imports the checked ones. */
    private fun pickOlder() {
        val context = requireContext()
        // The file listing runs on IO in the view lifecycle scope; isAdded is checked afterwards
        // because the fragment may have left during the read.
        viewLifecycleOwner.lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) { PhoneRecorderImport.older(context) }
            if (!isAdded) return@launch
            if (list.isEmpty()) {
                toast(PhoneRecorderText.OLDER_NONE)
                return@launch
            }
            val ui = Ui(context)
            val boxes = list.map { entry ->
                val time = timeFormat.format(Date(entry.addedS * 1000))
                val label = entry.name?.let { "$it · $time" } ?: time
                // Each entry stays paired with its checkbox, so filtering the checked boxes gives
                // the chosen entries in listing order.
                entry to ui.skipBox(label)
            }
            val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            for ((_, box) in boxes) {
                layout.addView(box)
            }
            ui.dialog(PhoneRecorderText.OLDER, PhoneRecorderText.OLDER_LEAD, view = layout)
                .setPositiveButton(PhoneRecorderText.OLDER_IMPORT) { _, _ ->
                    val chosen = boxes.filter { it.second.isChecked }.map { it.first }
                    // Confirming with nothing checked closes the dialog and imports nothing.
                    if (chosen.isEmpty()) return@setPositiveButton
                    // The import gets the application context, so the IO work holds no reference
                    // to the fragment's context.
                    val appContext = context.applicationContext
                    viewLifecycleOwner.lifecycleScope.launch { PickOlderAction(this@SettingsFragment, ui, appContext, chosen).run() }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /** A line for the summary: label plus its state. */
    private fun statusLine(label: Int, status: SyncSettings.DeviceStatus): String {
        // Parts are optional: lastSyncAt of 0 gives the "never" text, nextWindowAt of 0 or less is
        // left out, and a blank message is left out. With a last sync and no next window, the line
        // is label, colon, then just the last-sync part.
        val parts = buildList {
            add(getString(R.string.pref_sync_last, formatDate(status.lastSyncAt)))
            if (status.nextWindowAt > 0) add(getString(R.string.pref_sync_next, timeFormat.format(Date(status.nextWindowAt))))
            if (status.message.isNotBlank()) add(status.message)
        }
        return L.colon(getString(label), parts.joinToString(", "))
    }

    private fun formatDate(millis: Long): String =
        if (millis <= 0) getString(R.string.pref_never) else dateFormat.format(Date(millis))

    private fun alert(message: String) {
        AlertDialog.Builder(requireContext()).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    private fun toast(message: String) = Notice.toast(requireContext(), message)

    /** Fills the about rows: version, token storage, audio keys and local audio size. */
    private fun renderAbout(context: Context) {
        // The update flag is true when the stored available code is greater than 481, the code
        // written in the diagnostic header.
        pref("whats_new").summary =
            WhatsNew.entrySummary("0.1.480", WhatsNewStore.hasUnread(context), app.updateAvailableCode > 481)
        // Three cases: a blank token shows "none"; otherwise the encrypted or the private storage
        // text, as tokenEncrypted says.
        pref("token_storage").summary = getString(
            if (app.deviceToken.isBlank()) R.string.pref_token_none
            else if (app.tokenEncrypted) R.string.pref_token_encrypted else R.string.pref_token_private,
        )

        pref("audio_keys").summary = AudioKeyText.summary(AudioKeyVault(context).state())

        // Sums every file below filesDir/plaud, including subfolders; a missing folder counts as 0
        // and shows the "none" text. For example, 3 145 728 bytes is shown as "3.0 Mo".
        val audioBytes = File(context.filesDir, "plaud").takeIf { it.exists() }
            ?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
        pref("local_audio").summary =
            if (audioBytes == 0L) getString(R.string.pref_local_audio_none)
            else getString(R.string.pref_local_audio_size, "%.1f Mo".format(L.locale(), audioBytes / 1024.0 / 1024.0))
    }

    /**
     * Builds the diagnostic text (device, settings, crash log, Wi-Fi journal and session log),
     * removes the device token from it and opens the share sheet.
     */
    private fun shareDiagnostic() {
        val context = requireContext()
        val pairing = app.pairing
        // The whole text is built first and redact is run on it once, so the device token is
        // removed from every part, including the logs.
        val summary = buildString {
            appendLine("Conclave 0.1.480 (481) systems.belvivio.app release")
            append("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine()
            appendLine(L.t(R.string.settings_fragment_genere, dateFormat.format(Date())))
            appendLine()
            appendLine(L.t(R.string.settings_fragment_serveur, app.baseUrl.toHttpUrlOrNull()?.host ?: app.baseUrl))
            appendLine(L.t(R.string.settings_fragment_jeton, if (app.deviceToken.isBlank()) "absent" else L.t(if (app.tokenEncrypted) R.string.settings_fragment_present_chiffre else R.string.settings_fragment_present_stockage_prive)))
            appendLine(L.t(R.string.settings_fragment_liaison_qr, pairing?.let { "${it.deviceName} · ${it.host} · ${it.scopes.joinToString(",")}" } ?: "aucune"))
            appendLine(L.t(R.string.settings_fragment_notifications_android, L.t(if (NotificationManagerCompat.from(context).areNotificationsEnabled()) R.string.settings_fragment_autorisees else R.string.settings_fragment_bloquees)))
            appendLine()
            // Reads the row's current summary text instead of recomputing the status.
            appendLine(pref("sync_status").summary)
            appendLine(L.t(R.string.settings_fragment_carte_gros_fichiers_charge_wi, SyncSettings.recorderEnabled(context), SyncSettings.recorderLargeOnChargeWifi(context)))
            appendLine(L.t(R.string.settings_fragment_agenda_joint_acces, SyncSettings.calendarHint(context), CalendarHint.granted(context)))
            appendLine(L.t(R.string.settings_fragment_releve_toutes_min_envoi_charge, SyncSettings.pollEnabled(context), SyncSettings.pollMinutes(context), SyncSettings.uploadMode(context).value, SyncSettings.chargingOnly(context)))

            // The local crash, if there is one.
            appendLine()
            appendLine(ErrorReport.TITLE + " :")
            // The crash log is cut to its first 12000 characters; a blank log prints "aucun".
            appendLine((CrashLog.read(context).ifBlank { "aucun" }).take(12000))

            // Journal of the last Wi-Fi passages.
            appendLine()
            appendLine(L.t(R.string.settings_fragment_wi_fi_carte_derniers_passages))
            val journal = WifiJournal.read(context).ifEmpty { listOf("aucun") }
            journal.forEach { appendLine(it) }
            appendLine()
            appendLine("Journal (session en cours) :")
            // Only the last 300 lines of the in-memory session log are included.
            AppLog.snapshot().takeLast(300).forEach { appendLine(it) }
        }.let { Diagnostics.redact(it, listOf(app.deviceToken)) }

        // The chooser lets the user pick the app that receives the text; the subject carries the
        // version name.
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_share_diagnostic_subject, "0.1.480"))
                    .putExtra(Intent.EXTRA_TEXT, summary),
                getString(R.string.pref_share_diagnostic),
            ),
        )
    }

    /** Shows a summary of the crash log, with send and details actions. */
    private fun showCrashLog() {
        val context = requireContext()
        val log = CrashLog.read(context)
        // A blank log opens nothing and only refreshes the rows, which makes the crash row
        // unselectable.
        if (log.isBlank()) return refresh()

        Ui(context).dialog(
            ErrorReport.TITLE,
            ErrorReport.LEAD,
            listOf(
                ErrorReport.ON_PHONE to ErrorReport.facts(ErrorReport.summarize(log)),
                ErrorReport.CONTAINS to ErrorReport.CONTENTS,
            ),
            note = ErrorReport.NOTE,
        )
            .setPositiveButton(ErrorReport.SEND) { _, _ -> sendCrashReport(log) }
            .setNeutralButton(ErrorReport.DETAILS) { _, _ -> showCrashDetails(log) }
            .setNegativeButton(ErrorReport.CLOSE, null)
            .show()
    }

    /** The trace itself, for whoever wants to see exactly what is sent. */
    private fun showCrashDetails(log: String) {
        val context = requireContext()
        // 16 dp converted to pixels: at density 2.0 the padding is 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val text = TextView(context).apply {
            text = log
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            setPadding(padding, padding, padding, padding)
        }

        AlertDialog.Builder(context)
            .setTitle(ErrorReport.DETAILS)
            .setView(ScrollView(context).apply { addView(text) })
            .setPositiveButton(ErrorReport.SEND) { _, _ -> sendCrashReport(log) }
            .setNeutralButton(ErrorReport.CLEAR) { _, _ ->
                CrashLog.clear(context)
                // After clearing, refresh blanks the crash row and disables it.
                refresh()
            }
            .setNegativeButton(ErrorReport.CLOSE, null)
            .show()
    }

    /** Opens the share sheet, with the crash report inside. */
    private fun sendCrashReport(log: String) {
        // The report is built from the raw log, the version name and code, and the Android release
        // and API level.
        val report = ErrorReport.report(
            log,
            "0.1.480",
            481,
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
        )

        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "${ErrorReport.TITLE} Conclave 0.1.480")
                    .putExtra(Intent.EXTRA_TEXT, report),
                ErrorReport.SEND,
            ),
        )
    }

    private fun checkVersion(row: VersionPreference) {
        // Checking is shown before the coroutine starts, so the row reacts at once to the tap.
        row.state = VersionCheck.State.Checking
        viewLifecycleOwner.lifecycleScope.launch {
            // Any failure of the lookup becomes null, so errors never escape the coroutine.
            val found = runCatching { AppUpdates.latest(app) }.getOrNull()
            if (found != null) {
                // Only a successful lookup updates the check time and the remembered release.
                app.updateCheckedAt = System.currentTimeMillis()
                AppUpdates.remember(app, found)
            }
            // outcome receives the found release or null, the code 481 and a failure text, and its
            // result becomes the row's final state.
            row.state = VersionCheck.outcome(
                found,
                481,
                ErrorText.failed(
                    L.t(R.string.settings_fragment_chercher_mise_jour),
                    L.t(R.string.update_prompt_telephone),
                ),
            )
        }
    }

    // --- Ask ---------------------------------------------------------

    private fun setUpAsk() {
        val toggle = findPreference<SwitchPreferenceCompat>("ask_enabled") ?: return
        // Without support every Ask row is disabled with the same unavailable text and no listener
        // is wired.
        if (!AskStore.supported) {
            toggle.isEnabled = false
            val unavailable = AskUnavailable.index()
            toggle.summary = unavailable.summary
            findPreference<Preference>("ask_clear")?.isEnabled = false
            findPreference<Preference>("ask_questions")?.apply {
                isEnabled = false
                summary = unavailable.summary
            }
            return
        }
        // The switch is seeded from AskSettings and not from the stored preference.
        toggle.isChecked = AskSettings.enabled(requireContext())
        toggle.setOnPreferenceChangeListener { _, newValue ->
            val enabled = newValue == true
            val appContext = requireContext().applicationContext
            // The choice is saved at once; AskSettingSaver then schedules the indexer, or cancels it
            // and forgets the index, on IO, and renders the rows again.
            AskSettings.choose(appContext, enabled)
            viewLifecycleOwner.lifecycleScope.launch { AskSettingSaver(this@SettingsFragment, appContext, enabled).save() }
            true
        }
        // Hands-free mode and its loudspeaker, kept by InteractiveSettings; renderAsk says why it cannot listen.
        findPreference<SwitchPreferenceCompat>("interactive_mode")?.apply {
            title = InteractiveSettings.TITLE
            isChecked = InteractiveSettings.enabled(requireContext())
            setOnPreferenceChangeListener { _, on -> InteractiveSettings.setEnabled(requireContext(), on == true); true }
        }
        findPreference<SwitchPreferenceCompat>("interactive_loudspeaker")?.apply {
            title = InteractiveSettings.LOUD_TITLE
            summary = InteractiveSettings.LOUD_DETAIL
            isChecked = InteractiveSettings.loud(requireContext())
            setOnPreferenceChangeListener { _, on -> InteractiveSettings.setLoud(requireContext(), on == true); true }
        }
        onClick("ask_clear") {
            Ui(requireContext()).dialog(
                getString(R.string.ask_clear_title),
                getString(R.string.ask_clear_message),
            )
                .setPositiveButton(getString(R.string.ask_clear_confirm)) { _, _ ->
                    val appContext = requireContext().applicationContext
                    // Clearing runs on IO with the application context, then the size and index
                    // rows are re-rendered.
                    viewLifecycleOwner.lifecycleScope.launch { AskHistoryClearer(this@SettingsFragment, appContext).clear() }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /** Model state, questions row and index size, read off the main thread. */
    fun renderAsk() {
        val context = context ?: return
        // Rows were already set as unavailable in setUpAsk, so nothing more is rendered here.
        if (!AskStore.supported) return
        val toggle = findPreference<SwitchPreferenceCompat>("ask_enabled") ?: return
        val appContext = context.applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // Model state and store size are both read on IO; their results are applied only while
            // the fragment is still added.
            val (state, bytes) = withContext(Dispatchers.IO) {
                AskModel.status(appContext) to AskStore.size(appContext)
            }
            if (!isAdded) return@launch
            // A null reason means the model is usable.
            val why = AskAvailability.of(state)
            toggle.summary = getString(
                if (why == null) R.string.pref_ask_enabled_summary else R.string.pref_ask_enabled_no_nano
            )
            findPreference<Preference>("ask_questions")?.let { row ->
                if (why == null) {
                    // When ready, the questions row is shown enabled but not clickable, and any
                    // earlier click listener is removed.
                    row.isEnabled = true
                    row.isSelectable = false
                    row.summary = getString(R.string.pref_ask_questions_ready)
                    row.onPreferenceClickListener = null
                } else {
                    // The reason gives a summary and maybe a fix whose action can be
                    // downloadAskModel; the row is clickable only when such an action exists.
                    val unavailable = AskUnavailable.of(requireContext(), why) { downloadAskModel() }
                    row.summary = unavailable.summary
                    val action = unavailable.fix?.action
                    row.isEnabled = action != null
                    row.isSelectable = action != null
                    row.setOnPreferenceClickListener {
                        action?.invoke()
                        true
                    }
                }
            }
            val progress = AskIndexer.Progress.read(appContext)
            // Bytes to megabytes with one decimal: 5 242 880 bytes gives "5.0".
            val size = getString(R.string.ask_size, "%.1f".format(L.locale(), bytes / 1024.0 / 1024.0))
            // A running build wins over the counts; a total of 0 shows the empty text, otherwise
            // the indexed and total counts are shown.
            val index = when {
                progress.running -> getString(R.string.ask_index_building)
                progress.total == 0 -> getString(R.string.ask_index_empty)
                else -> getString(R.string.ask_index_state, progress.indexed, progress.total)
            }
            // The size and index line shows only while the switch is on; null removes the summary.
            findPreference<Preference>("ask_clear")?.summary =
                if (toggle.isChecked) "$size · $index" else null
            // Why hands-free mode cannot listen, if it cannot.
            findPreference<Preference>("interactive_mode")?.summary =
                InteractiveSettings.unavailable(appContext)?.summary ?: InteractiveSettings.DETAIL
        }
    }

    private fun downloadAskModel() {
        requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // Failure is recorded either by a DownloadFailed status in the flow or by an exception
            // thrown while collecting it.
            var failed = false
            runCatching {
                AskModel.download().collect { status ->
                    if (status is DownloadStatus.DownloadFailed) failed = true
                }
            }.onFailure {
                if (it is CancellationException) throw it
                failed = true
            }
            if (!isAdded) return@launch
            if (failed) {
                Notice.failed(requireContext(), getString(R.string.ask_download_failed))
            }
            // Rendered again after the flow ends, so the row shows the model's final state.
            renderAsk()
        }
        // Also rendered at once, while the download is still running.
        renderAsk()
    }

    // --- Sections ----------------------------------------------------

    private fun sections(section: String?) {
        // Every category shows all of its children.
        val categories = List(preferenceScreen.preferenceCount) {
            // Only direct children of the screen that are categories count; other top-level rows
            // are skipped.
            preferenceScreen.getPreference(it) as? PreferenceCategory
        }.filterNotNull()
        // Int.MAX_VALUE turns off the collapsed "more" row, so every child stays visible.
        categories.forEach { it.initialExpandedChildrenCount = Int.MAX_VALUE }

        if (section != null) {
            // A single section: only that category is shown.
            categories.forEach { it.isVisible = it.key == section }
            // The about section gets extra rows; first throws if no category has the HELP key, so
            // the XML must contain one.
            if (section == HELP) helpRows(categories.first { it.key == HELP })
            return
        }

        // Top screen: every category but the inline ones is hidden and gets a row opening it.
        categories.forEach { category ->
            if (category.key in INLINE) return@forEach
            // Hidden categories stay in the tree, so their keys remain reachable through
            // findPreference and pref().
            category.isVisible = false
            // TOP_LEVEL sections get no opening row here; the about section is opened through
            // openHelp.
            if (category.key in TOP_LEVEL) return@forEach // Top-level sections get no row here.
            Preference(requireContext()).apply {
                // The "open_" prefix is what refresh looks up to update this row's summary.
                key = "open_${category.key}"
                title = category.title
                summary = sectionSummary(category)
                isIconSpaceReserved = false
                setOnPreferenceClickListener {
                    // The section key and title travel as extras to a new SettingsActivity, which
                    // shows that section alone.
                    startActivity(
                        Intent(requireContext(), SettingsActivity::class.java)
                            .putExtra("systems.belvivio.app.extra.SECTION", category.key)
                            .putExtra("systems.belvivio.app.extra.SECTION_TITLE", category.title?.toString()),
                    )
                    true
                }
            }.also { preferenceScreen.addPreference(it) }
        }
    }

    /**
     * Adds the version row to the about section and, for a configured non-admin account,
     * the row opening the contact help.
     */
    private fun helpRows(help: PreferenceCategory) {
        val context = requireContext()
        // Version row: checks on demand, installs through the update prompt.
        VersionPreference(context).also {
            // The negative orders -3, -2 and -1 place the version, contact and diagnostic rows, in
            // that order, ahead of the rows from the XML.
            it.key = "version_row"
            it.order = -3
            it.onCheck = { checkVersion(it) }
            // The install runs only when the host is an AppCompatActivity; otherwise the tap does
            // nothing.
            it.onInstall = { offered ->
                (activity as? AppCompatActivity)?.let { host ->
                    UpdatePrompt.downloadAndInstall(host, app, offered.release)
                }
            }
        }.also { help.addPreference(it) }

        findPreference<Preference>("share_diagnostic")?.order = -1

        // The contact row is only for a configured app whose cached account is not an admin.
        val admin = AccountStore.cached(requireContext()).account?.admin == true
        // A missing cached account counts as not admin, so a configured app with no cached account
        // still gets the contact row.
        val configured = AppSettings(requireContext()).isConfigured
        if (configured && !admin) Preference(requireContext()).apply {
            key = "contact_admin"
            order = -2
            title = Help.CONTACT
            summary = Help.ENTRY
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                startActivity(Intent(requireContext(), HelpActivity::class.java))
                true
            }
        }.also { help.addPreference(it) }
    }

    private fun sectionSummary(c: PreferenceCategory): String {
        val context = requireContext()
        // Known section keys get a fixed or computed text. The appearance section shows the
        // selected entry, or the phone-default text when none is selected.
        return when (c.key) {
            "section_appearance" -> sectionSummaryChoice("appearance")
                ?: L.t(R.string.settings_fragment_comme_telephone)
            "section_ask" -> L.t(R.string.ask_section_summary)
            "section_card" -> L.t(if (SyncSettings.recorderEnabled(context)) R.string.settings_fragment_recuperation_automatique else R.string.settings_fragment_recuperation_main)
            "section_sync" -> L.t(R.string.settings_fragment_envoi_releve_transcriptions)
            "section_recording" -> L.t(R.string.settings_fragment_agenda_correction)
            "section_gestures" -> L.t(R.string.settings_fragment_droite_gauche, Gestures.right(context).label, Gestures.left(context).label.lowercase(Locale.ROOT))
            "section_background" -> L.t(R.string.settings_fragment_batterie_cache)
            // Otherwise: the first three titles of the section.
            else -> (0 until c.preferenceCount)
                .mapNotNull { c.getPreference(it).title?.toString() }
                .take(3)
                .mapIndexed { i, label ->
                    if (i == 0) label else label.replaceFirstChar { it.lowercase(Locale.ROOT) }
                }
                .joinToString(", ")
        }
    }

    private fun sectionSummaryChoice(key: String): String? =
        findPreference<ListPreference>(key)?.entry?.toString()

    /** `pref(...)` returns a non-null Preference (the `!!` are deliberate). */
    private fun pref(key: String): Preference = findPreference(key)!!
    private fun onClick(key: String, action: () -> Unit) {
        // The click listener always returns true, marking the click as handled.
        pref(key).setOnPreferenceClickListener { action(); true }
    }

    companion object {
        /** Section to show alone; without it the top screen is shown. */
        const val ARG_SECTION = "section"

        const val NOTIFICATIONS = "section_notifications"
        const val HELP = "section_about"
        /**
         * TOP_LEVEL sections are hidden on the top screen with no opening row; INLINE sections
         * stay visible there.
         */
        private val TOP_LEVEL = setOf(NOTIFICATIONS, HELP)
        private val INLINE = setOf("section_appearance")

        /** Opens the about section in its own screen. */
        fun openHelp(context: Context) {
            // Uses the same two extras as the section rows, with the title taken from the
            // pref_about string.
            context.startActivity(
                Intent(context, SettingsActivity::class.java)
                    .putExtra("systems.belvivio.app.extra.SECTION", HELP)
                    .putExtra("systems.belvivio.app.extra.SECTION_TITLE", context.getString(R.string.pref_about)),
            )
        }
    }
}
