/*
 * The home screen. Under a bottom tab bar it hosts the recordings list, the other tab pages, and
 * the intents the rest of the app sends here. The list is read through ListReading: the cached
 * rows first, then the server's first page, then older pages as the user scrolls to the end. It
 * is drawn a few cards per frame by FillWindowRunnable, grouped under day headers, and narrowed by
 * the search field (the server's full-text hits plus the titles on this phone). Every intent is
 * handled in onCreate and again in onNewIntent, since senders reuse the screen with
 * CLEAR_TOP|SINGLE_TOP.
 */
package systems.belvivio.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import android.view.Menu
import android.widget.PopupMenu
import com.google.gson.Gson
import java.io.File
import java.lang.ref.WeakReference
import systems.belvivio.app.sync.RecordingsPoller
import systems.belvivio.app.recordings.ListDensity
import systems.belvivio.app.ui.SwipeRow
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.KeyPass
import systems.belvivio.app.audio.ServedAgent
import systems.belvivio.app.home.AccountPage
import systems.belvivio.app.home.DevicesPage
import systems.belvivio.app.home.Permissions
import systems.belvivio.app.membres.Assistants
import systems.belvivio.app.membres.AssistantsActivity
import systems.belvivio.app.membres.ReadRequests
import systems.belvivio.app.membres.ReadRequestsSync
import systems.belvivio.app.pairing.PairingFlow
import systems.belvivio.app.recorder.CardShareFlow
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.recorder.RecorderPuller
import systems.belvivio.app.recorder.RecorderTransferWorker
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.recordings.ListReading
import systems.belvivio.app.recordings.ListTimings
import systems.belvivio.app.recordings.Pages
import systems.belvivio.app.recordings.ReadState
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.app.recordings.Search
import systems.belvivio.app.recordings.StickyDay
import systems.belvivio.app.reglages.SensitiveThemes
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.app.tunnel.Evidence
import systems.belvivio.app.tunnel.NetTrace
import systems.belvivio.app.ui.ElasticRefresh
import systems.belvivio.app.ui.KeyUploads
import systems.belvivio.app.ui.LineHatchDrawable
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.PullRefresh
import systems.belvivio.app.ui.SealMotion
import systems.belvivio.app.home.RulesPage
import systems.belvivio.app.notes.BaseActivity
import systems.belvivio.app.notes.CoffrePage
import systems.belvivio.app.ui.TagPalette
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.vault.Vault
import systems.belvivio.app.vault.VaultCurtain
import systems.belvivio.app.ask.AskActivity
import systems.belvivio.app.ask.AskSettings
import systems.belvivio.app.enrol.DeviceEnrolActivity
import systems.belvivio.app.home.FirstLaunch
import systems.belvivio.app.home.SecondFactorActivity
import systems.belvivio.app.home.lockOnOpening
import systems.belvivio.app.home.openingDuties
import systems.belvivio.app.home.paintSeal
import systems.belvivio.app.record.RecordShortcut
import kotlin.jvm.internal.Ref
import systems.belvivio.app.audio.Approvals
import systems.belvivio.app.audio.ConclaveKeyApproval
import systems.belvivio.app.audio.DeviceApprovals
import systems.belvivio.app.audio.PeerKey
import systems.belvivio.app.audio.UnlockApproval
import systems.belvivio.app.membres.AssistantWriteActivity
import systems.belvivio.app.notices.NoticeTarget
import systems.belvivio.app.recorder.AudioImports
import systems.belvivio.app.recordings.ImportQueue
import systems.belvivio.app.recordings.ImportReveal
import systems.belvivio.app.settings.AudioKeysDialog
import android.view.GestureDetector
import android.view.MotionEvent
import systems.belvivio.app.recorder.MergeRecordings
import systems.belvivio.app.recorder.ParticipantsDialog
import systems.belvivio.app.recorder.ParticipantsStore
import systems.belvivio.app.recorder.RecorderStore
import systems.belvivio.app.recorder.participantsLine
import systems.belvivio.app.recordings.Archive
import systems.belvivio.app.recordings.CardActions
import systems.belvivio.app.recordings.Entry
import systems.belvivio.app.recordings.Gestures
import systems.belvivio.app.recordings.GroupActions
import systems.belvivio.app.recordings.GroupShareSheet
import systems.belvivio.app.recordings.GroupTagSheet
import systems.belvivio.app.recordings.ListReturns
import systems.belvivio.app.recordings.ListSelection
import systems.belvivio.app.recordings.Local
import systems.belvivio.app.recordings.MergeFailure
import systems.belvivio.app.recordings.MergePlan
import systems.belvivio.app.recordings.SealedOpener
import systems.belvivio.app.recordings.ServerSessions
import systems.belvivio.app.recordings.Trash
import systems.belvivio.app.recordings.TrashActivity
import systems.belvivio.app.recordings.MergeUndo
import systems.belvivio.app.reglages.Catalogue
import systems.belvivio.app.vault.ConfidentialMark
import systems.belvivio.app.audio.KeyRequestSheet
import systems.belvivio.app.recordings.CardStatus
import java.time.Instant
import systems.belvivio.app.recorder.CardBacklog
import systems.belvivio.app.recordings.CardLine
import systems.belvivio.app.recordings.CardLineView
import systems.belvivio.app.recordings.CardTagsView
import systems.belvivio.app.recordings.CardVoicesView
import systems.belvivio.app.recordings.CardWaits
import systems.belvivio.app.recordings.DeviceChips
import systems.belvivio.app.recordings.FreshCards
import systems.belvivio.app.recordings.ListFilter
import systems.belvivio.app.recordings.Origin
import systems.belvivio.app.recordings.Place
import systems.belvivio.app.recordings.ProvisionalTitle
import systems.belvivio.app.recordings.SharedBy
import systems.belvivio.app.audio.MemberKey
import systems.belvivio.app.audio.TextKeys

class MainActivity : ThemedActivity() {

    val settings: AppSettings by lazy { AppSettings(this) }
    lateinit var ui: Ui
        private set

    private lateinit var nav: LinearLayout

    /** The tabs, from menu/bottom_nav. */
    private lateinit var tabs: Menu
    private lateinit var pages: FrameLayout
    private lateinit var dayBar: TextView
    private lateinit var refresh: ElasticRefresh
    private lateinit var scroll: NestedScrollView

    /** The list's column: the search field, then the day headers and cards. */
    lateinit var body: LinearLayout
        private set

    private lateinit var search: EditText
    private lateinit var status: TextView

    /** The cached rows and those read this visit (see ListReading). */
    private val reading = ListReading<ServerApi.Recording> { it.id }

    /** What the search field asks (its words are folded). */
    var query = Search.Query()
        private set

    /** The server's full-text hits for [query] (id to snippet), or null before they answer. */
    private var serverHits: Map<String, String>? = null

    // The list window, drawn a batch per frame by FillWindowRunnable.
    /** Bumped on each rebuild: a runnable of an older generation stops. */
    var buildGen = 0
        private set
    var filling = false

    /** The entries being drawn, in list order. */
    private var drawn: List<Entry> = emptyList()
    private var built = 0
    private var materialized = 0
    private val cards = ArrayList<Pair<Entry, LinearLayout>>()
    private val headers = ArrayList<Pair<String, TextView>>()
    private var lastDay: String? = null

    /** How many cards the window holds; scrolling to its end widens it. */
    var cardWindow = Pages.FIRST
        private set

    @Suppress("PropertyName")
    val MATERIALIZE_PER_FRAME = 12

    val buildLeft: Boolean get() = built < minOf(drawn.size, cardWindow)
    val matchLeft: Boolean get() = materialized < built
    var buildMore: (() -> Unit)? = { buildBatch() }
        private set

    /** Kept while a filter redraw runs, so the list does not jump up and down. */
    var filterMinHeight = 0
        private set

    private var loadingOlder = false

    /** Why the list could not be read, shown above it; null once a read succeeds. */
    private var listError: String? = null
    private var tab = R.id.nav_recordings
    private var account: AccountPage? = null
    private var rules: RulesPage? = null

    /** The vault tab's page; its search bar and add button show while it is the tab shown. */
    private var coffre: CoffrePage? = null
    private var fab: View? = null

    /** The pairing dialogs (scan, code, token, unlink); a change reads the list and the account again. */
    val pairing: PairingFlow = PairingFlow(this) {
        if (!isFinishing) {
            reload(null)
            if (devicesOpen) devices?.render()
            refreshAccount()
            SecondFactorActivity.offerAfterJoin(this)
        }
    }

    /** The devices page, while it is shown over the tabs ([openDevices]). */
    private var devices: DevicesPage? = null
    var devicesOpen = false
        private set

    /** The permissions of the last [askPermission]; the answer redraws the devices page. */
    private var asked: Array<String> = emptyArray()
    private val permissionAsk = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        Permissions.markAsked(this, asked)
        if (devicesOpen) devices?.render()
    }
    private var locationAnswer: ((Boolean) -> Unit)? = null
    private val locationAsk = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        locationAnswer?.also { locationAnswer = null }?.invoke(granted)
    }

    /** When the served keys were last caught up (ms); 0 before the first pass. */
    @Volatile
    var lastCatchUp = 0L

    /** The approval requests already shown on this visit, so the next one is another. */
    val approvalsShown: MutableSet<String> = mutableSetOf()

    /** Set while the key uploads are being retried. */
    var retryingKeys = false

    /** Whether a read request dialog is showing ([askRead]). */
    var readAskOpen = false
        private set

    /** The sealed titles this phone has read (hub id to what is known); null until loaded. */
    var sealedTitles: Map<String, SealedTitles.Known>? = null

    /** The assistant line above the cards ([fillAssistant]). */
    var assistantArea: LinearLayout? = null
        private set

    /** The folded search text of the transcripts kept on this phone, by id ([loadTexts]). */
    private var texts: Map<String, String> = emptyMap()

    /** The reach notice above the cards ([paintReach]), repainted whenever Reach (or the key-upload
     *  banner, KeyUploads) changes; each holds the listener only, so a screen left behind is not kept. */
    private var reachArea: LinearLayout? = null
    private val reachChanged: () -> Unit = WeakReference(this).let { screen ->
        { screen.get()?.run { runOnUiThread { if (!isFinishing) renderList() } } }
    }
    /** The transfer under way moved: its card's upload step is drawn again. */
    private val liveChanged = liveRedraw(this)
    /** A background poll saw the list change: it is read again. */
    private val polled: () -> Unit = WeakReference(this).let { screen -> { screen.get()?.run { runOnUiThread { if (!isFinishing) reload(null) } } } }
    private val place = ListPlace(this)
    /** The home's seal over the reach notice: it turns while the Conclave is reached or the card is read ([paintSeal]). */
    private val seal by lazy { SealMotion(this).apply { layoutParams = LinearLayout.LayoutParams(ui.dp(28), ui.dp(28)).apply { gravity = Gravity.CENTER_HORIZONTAL } } }
    /** A card read started, moved or ended: the seal follows. */
    private val cardRead: () -> Unit = WeakReference(this).let { screen -> { screen.get()?.run { runOnUiThread { if (!isFinishing) paintSeal(seal) } } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ui = Ui(this)
        nav = findViewById(R.id.mainNav)
        pages = findViewById(R.id.mainPages)
        refresh = findViewById(R.id.mainRefresh)
        scroll = findViewById(R.id.mainScroll)
        body = findViewById(R.id.mainList)
        SystemBars.pad(findViewById(R.id.mainRoot), true, true, false)

        search = EditText(this).apply {
            hint = getString(R.string.main_activity_search_hint)
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) = searchFor(s?.toString().orEmpty())
            })
        }
        status = TextView(this).apply {
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            setPadding(0, ui.dp(16), 0, ui.dp(16))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        assistantArea = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(::fillAssistant)
        reachArea = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        Reach.listen(reachChanged)
        KeyUploads.listen(reachChanged)
        AudioImports.onChange(reachChanged)
        RecordingsPoller.onChanged(polled)
        RecorderPuller.onLive(cardRead)
        RecorderPuller.onLive(liveChanged)
        facets = ListFilter.facets(this)
        // The vault page registers its result launchers: that may only happen while the activity is created.
        coffre = CoffrePage(this)
        PullRefresh.attach(refresh, underStatusBar = true) { done -> reload(done) }
        scroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, y, _, _ ->
            // Nearing the end widens the window, and past the rows held reads an older page.
            if (y + v.height >= body.height - ui.dp(400)) widenWindow()
            showDay()
        })
        // The day of the cards at the top, pinned over the list once the first day's header has scrolled away.
        dayBar = TextView(this).apply { setTextColor(ContextCompat.getColor(context, R.color.text_secondary)); setBackgroundColor(ContextCompat.getColor(context, R.color.app_background)); setPadding(ui.dp(16), ui.dp(6), ui.dp(16), ui.dp(6)); visibility = View.GONE }
        pages.addView(dayBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        buildTabs()

        // The cache paints at once; the network then takes over.
        reading.start(readHead(this).orEmpty(), all = false, whole = false)
        renderList()
        lifecycleScope.launch {
            reading.keptLoaded(readKeptAll())
            renderList()
            loadTextsOnCreate()
        }
        reload(null)
        handle(intent)
        RecordShortcut.publish(this)
        if (settings.isConfigured) {
            lifecycleScope.launch { refreshAskModel(applicationContext) }
            publishKeys()
        }
        val seen = getSharedPreferences(HOME_PREFS, MODE_PRIVATE)
        if (savedInstanceState == null && !settings.isConfigured && !seen.getBoolean(FIRST_LAUNCH_SEEN, false)) {
            seen.edit().putBoolean(FIRST_LAUNCH_SEEN, true).apply()
            FirstLaunch.show(this) { startActivity(DeviceEnrolActivity.intent(this)) }
        }
    }

    override fun onDestroy() {
        Reach.unlisten(reachChanged)
        KeyUploads.unlisten(reachChanged)
        AudioImports.offChange(reachChanged)
        RecordingsPoller.offChanged(polled)
        RecorderPuller.offLive(cardRead)
        RecorderPuller.offLive(liveChanged)
        super.onDestroy()
    }

    /** Back on the home: recordings restored on the trash screen meanwhile are listed again. */
    override fun onRestart() {
        super.onRestart()
        renderList() // a density chosen in the settings meanwhile
        ListReturns.drain().takeIf { it.isNotEmpty() }?.let { reading.unforget(it); reload(null) }
    }

    override fun onResume() {
        super.onResume()
        lockOnOpening()
        openingDuties()
    }

    /** Draws the home's seal, the key-upload banner (a tap retries) and the reach notice: why the Conclave is not
     *  reached, with its fix (retry, connect, or the devices page to link again). */
    private fun paintReach() {
        val area = reachArea ?: return
        area.removeAllViews()
        area.addView(seal.also { paintSeal(it) })
        KeyUploads.banner(this)?.let { keys -> area.addView(ui.card(onClick = ::retryKeys, warn = true) { addView(ui.body(KeyUploads.words(keys))) }) }
        updateBanner()?.let(area::addView)
        val cause = ReachBanner.shown(this)?.takeIf { settings.isConfigured } ?: return
        area.addView(ReachBanner.view(this, ui, cause, { reload(null) }, { showTab(R.id.nav_settings); openDevices() }))
    }

    /** The key-upload banner's tap: one more key pass off the main thread, then its verdict. */
    private fun retryKeys() {
        if (retryingKeys) return
        retryingKeys = true
        val busy = Notice.Busy(this, getString(R.string.main_activity_envoi_conclave))
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching { agentKeys(IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480"), AudioKeyVault(applicationContext)) } }
                .onFailure { AppLog.append("Clés : ${it.message}") }
            finishKeyRetry(this@MainActivity, KeyUploads.banner(this@MainActivity), busy)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    /** Acts on the extras other screens, notifications and links send here. */
    private fun handle(intent: Intent?) {
        intent ?: return
        intent.getStringExtra(EXTRA_OPEN_RECORDING)?.let { openRecording(it, intent.getStringExtra(EXTRA_OPEN_FOCUS)) }
        intent.getStringExtra(EXTRA_PAIRING_LINK)?.let { pairing.offer(it) }
        if (intent.getBooleanExtra(EXTRA_SEARCH_WORD, false)) {
            showTab(R.id.nav_recordings)
            search.requestFocus()
        }
        if (intent.getBooleanExtra(EXTRA_CHECK_UPDATE, false)) checkForUpdate(true)
        handleNotices(intent)
        // Handled once: a later onNewIntent or recreation does not replay them.
        listOf(EXTRA_OPEN_RECORDING, EXTRA_OPEN_FOCUS, EXTRA_PAIRING_LINK, EXTRA_SEARCH_WORD, EXTRA_CHECK_UPDATE).forEach(intent::removeExtra)
        NOTICE_EXTRAS.forEach(intent::removeExtra)
    }

    /** The extras of shared audio, approval, assistant and device notices. */
    private fun handleNotices(intent: Intent) {
        IntentCompat.getParcelableArrayListExtra(intent, EXTRA_IMPORT, Uri::class.java)?.let(::importShared)
        if (intent.getBooleanExtra(EXTRA_OPEN_APPROVALS, false)) openApprovals(intent.getStringExtra(EXTRA_APPROVAL_ID))
        intent.getStringExtra(EXTRA_READ_REQUEST)?.let { id -> lifecycleScope.launch { maybeAskReads(Ref.BooleanRef(), id) } }
        intent.getStringExtra(EXTRA_WRITE_REQUEST)?.let { id ->
            lifecycleScope.launch {
                val gone = Ref.BooleanRef()
                val batch = withContext(Dispatchers.IO) { findWriteBatch(id, gone) }
                if (gone.element && !isFinishing) Notice.toast(this@MainActivity, NoticeTarget.Texts.REQUEST_GONE)
                if (batch != null && !isFinishing) AssistantWriteActivity.start(this@MainActivity, batch)
            }
        }
        val page = { devices ?: DevicesPage(this).also { devices = it } }
        intent.getStringExtra(EXTRA_DEVICE_FOCUS)?.let { page().focus(it, intent.getBooleanExtra(EXTRA_DEVICE_GONE, false)); openDevices() }
        intent.getStringExtra(CardShareFlow.EXTRA_RECEIVE)?.let { openDevices(); page().receiveCard(it) }
        intent.getStringExtra(CardShareFlow.EXTRA_SHEET)?.let { openDevices(); page().cardSheet(it) }
    }

    /** Queues the shared audio [uris] for upload; each one that arrives on the Conclave is handed over to the list. */
    private fun importShared(uris: List<Uri>) = lifecycleScope.launch {
        val before = AudioImports.items(this@MainActivity).map { it.id }.toSet()
        val refused = withContext(Dispatchers.IO) { refusedImports(applicationContext, uris) }
        if (refused.isNotEmpty()) Notice.failed(this@MainActivity, refused.joinToString("\n"))
        val waiting = (AudioImports.items(this@MainActivity).map { it.id } - before).toMutableSet()
        lateinit var arrived: () -> Unit
        arrived = {
            runOnUiThread {
                val settled = AudioImports.items(this@MainActivity).filter { it.id in waiting && it.state in SETTLED_IMPORTS }
                waiting -= settled.map { it.id }.toSet()
                if (waiting.isEmpty() || isDestroyed) AudioImports.offChange(arrived)
                if (settled.isNotEmpty() && !isDestroyed) handOverArrived(this@MainActivity, settled)
            }
        }
        if (waiting.isNotEmpty()) AudioImports.onChange(arrived)
    }

    /** Shows the approval [wanted] (or the next one): an unlock, a device's key, or a member's
     *  access to the Conclave key; a request that is no longer served loses its notice. */
    private fun openApprovals(wanted: String?) = lifecycleScope.launch {
        val (me, unlock, request) = withContext(Dispatchers.IO) { approveDeviceLookup(wanted, true) } ?: Triple(null, null, null)
        when {
            me != null && unlock != null -> UnlockApproval.show(this@MainActivity, me, unlock) {}
            me != null && request != null -> approveDevice(me, request)
            else -> ConclaveKeyApproval.maybeShow(this@MainActivity, true, wanted = wanted, onNone = {
                if (wanted != null) {
                    Notice.toast(this@MainActivity, NoticeTarget.Texts.REQUEST_GONE)
                    lifecycleScope.launch(Dispatchers.IO) { dropWantedNotice(applicationContext, wanted) }
                }
            })
        }
    }

    /** The safety-number page of [request]: approving sends the certificate and the key's wrap. */
    private fun approveDevice(me: String, request: DeviceApprovals.Request) {
        val vault = AudioKeyVault(this)
        val seed = vault.signingSeed() ?: return
        val signPublic = try { Approvals.signingPublic(seed) } finally { seed.fill(0) }
        val code = PeerKey.code(me, PeerKey.rootSign(this, signPublic), request.public, request.signPublic)
        approvalsShown += request.id
        AudioKeysDialog(this) { renderList() }.approveDevice(request, code,
            onApprove = { progress -> progress.sending(); lifecycleScope.launch { approveDeviceAndReport(this@MainActivity, request, progress, vault, me) } },
            onRefuse = { lifecycleScope.launch(Dispatchers.IO) { refuseDevice(this@MainActivity, request) } })
    }

    // ---- the list -------------------------------------------------------------------------

    /** Reads the first page again; [done] hears null or the error, for the pull to end. */
    private fun reload(done: ((String?) -> Unit)?) {
        if (!settings.isConfigured) {
            listError = getString(R.string.main_activity_not_linked)
            done?.invoke(null)
            renderList()
            return
        }
        // Recordings restored on the trash screen are listed again.
        reading.unforget(ListReturns.drain())
        lifecycleScope.launch {
            val started = ListTimings.started()
            val api = ServerApi(settings.baseUrl, settings.deviceToken)
            val result = withContext(Dispatchers.IO) {
                runCatching { fetchFirstRecordings(api, Pages.FIRST) }.getOrElse { ServerApi.RecordingsResult(emptyList(), it.message ?: it.toString()) }
            }
            ListTimings.network("list.head", started)
            val page = result.page
            if (result.error == null && page != null) {
                reading.head(result.recordings, page, Pages.FIRST)
                listError = null
                place.answers.clear()
                withContext(Dispatchers.IO) {
                    writeHead(this@MainActivity, result.recordings); writeCache(reading.rows)
                    Vault.adopt(applicationContext, result.recordings.filter { it.confidential }.map { it.id }.toSet())
                    // The themes catalogue, as the themes screens read it: the cards' tags, the chips and the Tag sheet name them.
                    runCatching { TagsStore.refresh(applicationContext) }
                }
                readLocal()
            } else {
                listError = result.error ?: getString(R.string.main_activity_list_unreadable)
            }
            renderList()
            done?.invoke(result.error)
            refreshBell()
            refreshAssistantsJob(applicationContext)
        }
    }

    /** Widens the card window; once every held row is shown, reads the next older page. */
    private fun widenWindow() {
        if (filling) return
        if (shownCards() < drawn.size) {
            cardWindow += Pages.FIRST
            fillWindow()
            return
        }
        val older = reading.olderQuery ?: return
        if (loadingOlder || query.active) return
        loadingOlder = true
        lifecycleScope.launch {
            val api = ServerApi(settings.baseUrl, settings.deviceToken)
            val result = withContext(Dispatchers.IO) {
                runCatching { fetchOlderRecordings(api, older) }.getOrElse { ServerApi.RecordingsResult(emptyList(), it.message) }
            }
            loadingOlder = false
            val page = result.page ?: return@launch
            if (result.error != null) return@launch
            reading.older(result.recordings, page, older)
            withContext(Dispatchers.IO) { writeCache(reading.rows) }
            cardWindow += Pages.FIRST
            renderList()
        }
    }

    /** The search field changed: the phone's titles answer at once, the server's hits follow. */
    private fun searchFor(text: String) {
        val q = Search.Query(text.trim())
        if (q.text == query.text) return
        query = q
        serverHits = null
        renderList()
        if (q.words.isEmpty() || !settings.isConfigured) return
        lifecycleScope.launch { askRowRefresh(applicationContext, this@MainActivity) }
        lifecycleScope.launch {
            val result = place.answers.get(q.text) ?: withContext(Dispatchers.IO) { searchHits(q.text) }?.also { place.answers.set(q.text, it) }
            // An answer for an older query is dropped.
            if (q !== query || result == null) return@launch
            val raw = HashMap(result.hits.mapValues { it.value.snippet })
            serverHits = raw + withContext(Dispatchers.IO) { localResults(applicationContext, q.text, raw) }
            renderList()
        }
    }

    /** Whether [e] answers the current query: its title, its people, or a server hit. */
    private fun matches(e: Entry): Boolean {
        if (query.words.isEmpty()) return true
        val text = Search.fold(listOf(e.title, e.summary.orEmpty(), e.people.joinToString(" ")).joinToString(" "))
        val kept = texts[e.key].orEmpty()
        return query.words.all { it in text } || serverHits?.containsKey(e.key) == true ||
            (kept.isNotEmpty() && query.words.all { it in kept })
    }

    /** The filter chips over the list: origins and devices, then the themes, those past the first few behind "+n". */
    private fun filterChips(all: List<Entry>): View {
        fun chip(label: String, on: Boolean, toggle: () -> ListFilter.Facets) = ui.pill(label, if (on) Ui.Tone.OK else Ui.Tone.NEUTRAL, clickable = true, active = on).apply {
            setOnClickListener { facets = toggle(); ListFilter.choose(this@MainActivity, facets); renderList() }
        }
        val devices = DeviceChips.chips(all, facets.origins, facets.devices, CardNameRef(this)::invoke)
            .map { c -> chip(c.label, facets.hasDevice(c.id)) { facets.toggleDevice(c.id, !facets.hasDevice(c.id)) } }
        val themes = ListFilter.foldThemes(ListFilter.themeOrder(all, facets.themes, TagLabelRef(this)::invoke, ThemeHiddenRef(this)::invoke), facets.themes)
        val more = themes.folded.takeIf { it.isNotEmpty() && !themesOpen }?.let { ui.pill("+${it.size}", clickable = true).apply { setOnClickListener { themesOpen = true; renderList() } } }
        val pins = listOfNotNull(chip(getString(R.string.list_pins), facets.pinned) { facets.copy(pinned = !facets.pinned) }.takeIf { facets.pinned || all.any(::isPinned) })
        // The people of the list, frequent ones first: a chip searches for that person.
        val people = Search.peopleGroups(all, System.currentTimeMillis()).let { it.frequent + it.others }.map { p ->
            ui.pill(p, if (query.text == p) Ui.Tone.OK else Ui.Tone.NEUTRAL, clickable = true, active = query.text == p).apply { setOnClickListener { search.setText(if (query.text == p) "" else p) } }
        }
        return ui.pills(pins + devices + people + (themes.shown + themes.folded.takeIf { themesOpen }.orEmpty()).map { id ->
            chip(tagLabel(id), id in facets.themes) { facets.toggleTheme(id, id !in facets.themes) }
        } + listOfNotNull(more))
    }

    /** Draws the list again from the rows held, a batch per frame. */
    fun renderList() {
        buildGen++
        filterMinHeight = body.height
        body.minimumHeight = filterMinHeight
        val all = merged()
        val kind = when (tab) { R.id.nav_shared -> ListFilter.Kind.SHARED; R.id.nav_confidential -> ListFilter.Kind.CONFIDENTIAL; else -> ListFilter.Kind.ALL }
        drawn = ListFilter.searchable(all, kind, Vault.favorites(this), facets, Archive.keys(this)).filter(::matches)
        selection = selection.keepOnly(drawn.map { it.key })
        fresh = FreshCards.update(this, visit, all.map { FreshCards.Card(it.key, it.unread) })
        built = 0
        materialized = 0
        place.note(scroll, cards)
        cards.clear()
        headers.clear()
        lastDay = null
        // The home's header: the search field, then the bell (ThemedActivity.bell), which a reload refreshes.
        // It stays in the list through each redraw, so the field keeps its focus (and the keyboard) while a word is typed.
        if (search.parent == null) body.addView(LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; addView(search, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); addView(bell("home")) })
        body.removeViews(1, body.childCount - 1)
        body.addView(filterChips(all))
        if (selection.active) body.addView(selectionBar())
        assistantArea?.let { (it.parent as? ViewGroup)?.removeView(it); body.addView(it) }
        reachArea?.let { (it.parent as? ViewGroup)?.removeView(it); body.addView(it); paintReach() }
        if (query.active && AskSettings.enabled(this)) {
            val question = query.text
            body.addView(ui.row(getString(R.string.ask_title), question) { AskActivity.open(this, question) })
        }
        // The shared files being copied, queued or sent (hatched by their stage), or that failed, until the list holds their recording.
        val held = reading.rows.map { it.id }.toSet()
        ImportQueue.cards(AudioImports.items(this)).filterNot { ImportQueue.shown(held, it) }.forEach { item ->
            body.addView(ui.card {
                background = ImportQueue.backdrop(item)?.let { LineHatchDrawable(ui.color(R.color.divider), ui.dpf(1f), ImportQueue.drawingKey(item.recordingId ?: item.id), it) }
                addView(ui.title(item.title ?: item.name, 16f))
                addView(ui.body(ImportQueue.line(item, !NetworkWatch.isOnline(context))))
            })
        }
        body.addView(status)
        status.text = listError ?: when {
            drawn.isNotEmpty() -> ""
            ConclaveMaintenance.active() -> ConclaveMaintenance.line()
            query.active -> getString(R.string.main_activity_no_match)
            // Nothing said before the list has settled; someone with no recordings of their own is told where they come from.
            ListFilter.empty(drawn.size, reading.whole || all.isNotEmpty()) == ListFilter.Empty.WAITING -> ""
            ListFilter.newcomer(all) -> getString(R.string.main_activity_newcomer)
            else -> getString(R.string.main_activity_no_recordings)
        }
        status.visibility = if (status.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        filling = false
        fillWindow()
    }

    /** The local rows changed (edits, imports, sealed titles): the list is drawn again. */
    fun renderLocal() = renderList()

    /** Starts the per-frame fill unless one is running for this generation. */
    fun fillWindow() {
        if (filling) return
        filling = true
        body.postOnAnimation(FillWindowRunnable(buildGen, this))
    }

    /** Adds the next cards, each under its day header when the day changes. */
    private fun buildBatch() {
        val end = minOf(drawn.size, built + MATERIALIZE_PER_FRAME, cardWindow)
        while (built < end) {
            val e = drawn[built++]
            val day = dayLabel(date(e))
            if (day != lastDay) {
                lastDay = day
                val header = TextView(this).apply {
                    text = day
                    setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                    setPadding(0, ui.dp(18), 0, ui.dp(6))
                }
                headers += day to header
                body.addView(header)
            }
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, ui.dp(10), 0, ui.dp(10))
                setOnClickListener { if (selection.active) choose(e.key) else e.serverId?.let(::openRecording) }
                setOnLongClickListener { cardMenu(e.key); true }
                if (selection.contains(e.key)) setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
            }
            cards += e to card
            body.addView(swipe(card, e))
        }
    }

    /** Fills the texts of up to [n] built cards. */
    fun materialize(n: Int) {
        val end = minOf(built, materialized + n)
        val compact = ListDensity.read(this) == ListDensity.COMPACT
        while (materialized < end) {
            val (e, card) = cards[materialized++]
            val title = sealedTitles?.get(e.key)?.title?.takeIf { it.isNotBlank() } ?: e.title.ifBlank { getString(R.string.main_activity_untitled) }
            card.addView(TextView(this).apply {
                text = if (CardLine.provisional(e.transcript, e.provisionalTitle)) ProvisionalTitle.span(title, ui.color(R.color.text_secondary)) else title
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                textSize = 16f
            })
            val origin = ListFilter.origin(e)?.let { CardLineView.deviceIcon(it) to (Origin.label(e.origin, CardNameRef(this)::invoke) ?: it) }
            card.addView(CardLineView(this, ui, timeLabel(date(e)), e.durationMs?.let { durationLabel(it / 1000.0) }, origin, emptyList(),
                SharedBy.spoken(SharedBy.marker(e), e.ownerName, e.sharedWith, e.sharedConclave).takeIf { e.mine }, unread = e.key in fresh))
            reviewPill(e)?.let(card::addView)
            if (!e.mine) card.addView(secondary(if (e.canEdit) SharedBy.byLine(e.ownerName, ui.color(R.color.brand_primary)) else SharedBy.viewOnly(e.ownerName)))
            listOfNotNull(serverHits?.get(e.key), kept(e)?.let(::participantsLine)?.takeIf { it.isNotEmpty() && !compact }).takeIf { it.isNotEmpty() }
                ?.let { card.addView(secondary(it.joinToString(" · "))) }
            e.projects.filterNot(ThemeHiddenRef(this)::invoke).takeIf { it.isNotEmpty() && !compact }
                ?.let { ids -> card.addView(CardTagsView(this, ui, ids.map { CardLineView.chip(this, ui, tagLabel(it), TagSlotRef(this).invoke(it)) })) }
            e.speakers?.takeIf { !compact }?.let { card.addView(CardVoicesView(this, ui, it)) }
            // What the Conclave is doing with it; one waiting for its key opens its key requests, the list is read again once they are answered.
            CardStatus.of(e)?.let { s ->
                card.addView(secondary(CardStatus.label(s, e.queuePlace?.priority == true)).apply {
                    if (s.step == CardStatus.Step.WAITING_KEY) setOnClickListener { KeyRequestSheet.forRecording(this@MainActivity, e.key) { reload(null) } }
                })
            }
            // A recording still on this phone or on the card: what it waits for.
            val after = { CardWaits.busyOther(e.sessionId, RecorderPuller.current()?.sessionId) { timeLabel(Instant.ofEpochSecond(it).toString()).orEmpty() } }
            val upload = uploadStep(e)
            (upload?.second ?: when (e.place) {
                Place.PHONE -> if (waitsForConnection(e)) CardWaits.connectionLine() else CardWaits.onPhone(after())
                Place.RECORDER -> CardWaits.onCard(after())
                else -> null
            })?.let { card.addView(secondary(it)) }
            backdrop(card, e, upload?.first)
        }
    }

    fun shownCards(): Int = materialized

    /** A card's line in the secondary colour. */
    private fun secondary(text: CharSequence) = TextView(this).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
    }

    /** When [e] started, as the day and time labels read it. */
    private fun date(e: Entry): String = e.startedAt?.let { Instant.ofEpochMilli(it).toString() }.orEmpty()

    /** The window is drawn: the list may shrink again, and a search says how many it found. */
    fun applyFilter(animate: Boolean) {
        filterMinHeight = 0
        body.minimumHeight = 0
        if (query.words.isNotEmpty() && drawn.isNotEmpty()) {
            status.text = resources.getQuantityString(R.plurals.main_activity_found, drawn.size, drawn.size)
            status.visibility = View.VISIBLE
        }
        place.keep(scroll, cards)
        // The newest import that arrived is scrolled into view once its card is drawn.
        val shown = ImportReveal.pick(cards.filter { it.first.serverId in revealing }.map { it.first.key to (it.first.startedAt ?: 0L) }) ?: return
        revealing = emptySet()
        val v = cards.first { it.first.key == shown }.second
        scroll.post { ImportReveal.scrollTarget(yInList(v), v.height, scroll.scrollY, scroll.height, ui.dp(StickyDay.CLEAR_DP))?.let { scroll.smoothScrollTo(0, it) } }
    }

    /** Recordings another screen handed over, until one of their cards is brought into view. */
    private var revealing: Set<String> = emptySet()

    /** The content Y of the first day header, or null before one is drawn. */
    fun firstDayY(): Int? = headers.firstOrNull()?.second?.takeIf { it.isLaidOut }?.top

    /** How many day headers are drawn. */
    fun headerShown(): Int = headers.size

    /** The day pinned at the top of the list for the current scroll. */
    fun pinnedDay(): String? = StickyDay.label(headers.map { StickyDay.Header(it.second.top, it.first) }, scroll.scrollY, ui.dp(StickyDay.CLEAR_DP))

    /** Shows the sticky day ([pinnedDay]) on the list's tabs, once the first day's header is above the top. */
    private fun showDay() {
        val day = pinnedDay().takeIf { refresh.visibility == View.VISIBLE && headerShown() > 0 && scroll.scrollY > (firstDayY() ?: Int.MAX_VALUE) }
        dayBar.text = day
        dayBar.visibility = if (day == null) View.GONE else View.VISIBLE
    }

    /** The list's full height if all rows were drawn, estimated from the cards drawn. */
    fun estimatedListHeight(): Int? {
        val shown = shownCards().takeIf { it > 0 } ?: return null
        return body.height * drawn.size / shown
    }

    /** [view]'s top within the list column. */
    fun yInList(view: View): Int {
        var y = 0
        var v: View? = view
        while (v != null && v !== body) {
            y += v.top
            v = v.parent as? View
        }
        return y
    }

    /** Recordings another screen handed over (imports that arrived): read the list again. */
    fun handedOver(ids: List<String>) {
        if (ids.isEmpty()) return
        revealing = revealing + ids
        reload(null)
        // Their queue place and progress, until the list's rows give their own.
        lifecycleScope.launch {
            val api = ServerApi(settings.baseUrl, settings.deviceToken)
            importPlaces = importPlaces + withContext(Dispatchers.IO) { runCatching { importPlacesGot(ids.toSet(), api) }.getOrDefault(emptyMap()) }
            renderList()
        }
    }

    /** Every row the list cache holds. */
    fun readCache(): List<ServerApi.Recording> = cachedRecordings(this)

    private fun writeCache(rows: List<ServerApi.Recording>) = write(File(noBackupFilesDir, CACHE_FILE), rows)

    // ---- tabs -----------------------------------------------------------------------------

    /** One tab per visible menu item, under the item's id, icon and title. */
    private fun buildTabs() {
        tabs = PopupMenu(this, nav).menu.also { menuInflater.inflate(R.menu.bottom_nav, it) }
        for (i in 0 until tabs.size()) {
            val item = tabs.getItem(i).takeIf { it.isVisible } ?: continue
            nav.addView(TextView(this).apply {
                id = item.itemId
                text = item.title
                textSize = 11f
                gravity = Gravity.CENTER
                setPadding(0, ui.dp(8), 0, ui.dp(8))
                setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null)
                // The confidential list opens through the vault's curtain.
                setOnClickListener { if (item.itemId == R.id.nav_confidential) VaultCurtain.open(this@MainActivity, lifecycleScope) { showTab(item.itemId) } else showTab(item.itemId) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        paintTabs()
    }

    /** The tab shown is drawn in the accent colour, the others muted. */
    private fun paintTabs() {
        for (i in 0 until nav.childCount) {
            val t = nav.getChildAt(i) as TextView
            val color = ContextCompat.getColor(this, if (t.id == tab) R.color.brand_primary else R.color.text_secondary)
            t.setTextColor(color)
            t.compoundDrawables[1]?.mutate()?.setTint(color)
        }
    }

    /** Shows the page of tab [id]: the list (all, shared or confidential), or the page that tab
     *  hosts. */
    private fun showTab(id: Int) {
        val listTab = id in LIST_TABS
        val relist = listTab && id != tab
        tab = id
        paintTabs()
        refresh.visibility = if (listTab) View.VISIBLE else View.GONE
        devicesOpen = false
        if (id != R.id.nav_vault) coffre?.hidden()
        showDay()
        for (i in pages.childCount - 1 downTo 0) pages.getChildAt(i).takeIf { it !== refresh && it !== dayBar }?.let(pages::removeView)
        val page: View? = when {
            listTab -> null
            id == R.id.nav_settings -> (account ?: AccountPage(this).also { account = it }).also { it.render() }.view
            id == R.id.nav_notes -> BaseActivity.page(this)
            id == R.id.nav_rules -> ScrollingPage((rules ?: RulesPage(this).also { rules = it }).also { it.content.removeAllViews(); it.build() }.content)
            id == R.id.nav_vault -> (coffre ?: CoffrePage(this).also { coffre = it }).also { it.render() }.view
            else -> ScrollingPage(tabHeader(currentTabTitle()))
        }
        (page?.parent as? ViewGroup)?.removeView(page)
        page?.let { pages.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        updateFab()
        if (relist) renderList()
    }

    /** The vault page's search bar, above its content while that tab is shown and it offers one. */
    fun refreshSearch() {
        val slot = coffre?.takeIf { tab == R.id.nav_vault }?.searchSlot()
        val bar = slot?.view ?: return
        val column = (coffre?.view?.getChildAt(0) as? LinearLayout) ?: return
        if (bar.parent === column) return
        (bar.parent as? ViewGroup)?.removeView(bar)
        column.addView(bar, 1.coerceAtMost(column.childCount))
    }

    /** The add button of the vault tab: shown while that page can add, it adds there. */
    fun updateFab() {
        val page = coffre?.takeIf { tab == R.id.nav_vault && it.canAdd() }
        if (page == null) { fab?.visibility = View.GONE; return }
        val button = fab ?: ui.primary(getString(R.string.coffre_page_ajouter_coffre_fort_avance)) { coffre?.add() }.also { fab = it }
        if (button.parent == null) pages.addView(button, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, ui.dp(16), ui.dp(16)) })
        button.visibility = View.VISIBLE
        (page.view as? NestedScrollView)?.let { keepFabClear(it, button) }
    }

    /** A tab page's scrolling column, for pages that are only their header. */
    @Suppress("FunctionName")
    private fun ScrollingPage(content: View): View = NestedScrollView(this).apply {
        (content.parent as? ViewGroup)?.removeView(content)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), 0, ui.dp(16), 0)
            addView(content)
        })
    }

    /** The title of the tab shown, for back rows of pages opened from it. */
    fun currentTabTitle(): String = tabs.findItem(tab)?.title?.toString().orEmpty()

    /** The header a tab page opens with: its title. */
    fun tabHeader(key: String): View = TextView(this).apply {
        text = when (key) {
            "coffre" -> getString(R.string.main_tab_vault)
            "regles" -> getString(R.string.main_tab_rules)
            else -> key
        }
        textSize = 26f
        setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        setPadding(0, ui.dp(24), 0, ui.dp(12))
    }

    /** A sheet of choices, each with its icon, title and detail; a tap runs its action. */
    fun choiceSheet(title: String, choices: List<Choice>) {
        var dialog: AlertDialog? = null
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8))
            for (c in choices) addView(TextView(context).apply {
                text = "${c.title}\n${c.detail}"
                setCompoundDrawablesRelativeWithIntrinsicBounds(c.icon, 0, 0, 0)
                compoundDrawablePadding = ui.dp(12)
                setPadding(0, ui.dp(12), 0, ui.dp(12))
                setOnClickListener { dialog?.dismiss(); c.action() }
            })
        }
        dialog = AlertDialog.Builder(this).setTitle(title).setView(list).show()
    }

    // ---- actions ----------------------------------------------------------------------------

    /** Opens the recording [id] (the transcript screen). */
    fun openRecording(id: String, focus: String? = null) {
        ReadState.markRead(this, id)
        val r = reading.rows.firstOrNull { it.id == id }
        val title = sealedTitles?.get(id)?.title?.takeIf { it.isNotBlank() } ?: r?.let { it.displayTitle ?: it.title }
        val modes = r?.versions.orEmpty().filter { it.status == "done" }.map { it.mode }
        startActivity(TranscriptActivity.intent(this, id, title, r?.let(::localFile), modes, Vault.isConfidential(this, id))
            .putExtra(TranscriptActivity.EXTRA_FOCUS, focus))
    }

    /** Checks the server's version; [manual] says so even when nothing is new. */
    fun checkForUpdate(manual: Boolean) {
        lifecycleScope.launch { checkForUpdateRun(manual, this@MainActivity) }
    }

    fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** A failure with a retry. */
    fun failed(text: String, retry: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(R.string.main_activity_retry) { _, _ -> retry() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---- card actions, selection, the phone's recordings, sealed titles ------------------------

    /** The cards chosen by a long press; while any is chosen, a tap chooses instead of opening. */
    private var selection = ListSelection()

    /** The recordings this phone holds (its store and the card's listing) and the store's rows. */
    private var locals: List<Local> = emptyList()
    private var summaries: List<RecorderStore.Summary> = emptyList()

    /** What the Conclave said of the phone's sessions, at the last reading of them. */
    private var sessions = ServerSessions.State()

    /** The queue place and progress of recordings imports just handed over (importPlacesGot). */
    private var importPlaces: Map<String, Pair<ServerApi.QueuePlace?, ServerApi.Progress?>?> = emptyMap()

    /** The chosen filter chips (ListFilter.facets), whether the folded themes are shown, the cards new on this visit. */
    private var facets = ListFilter.Facets()
    private var themesOpen = false
    private var fresh: Set<String> = emptySet()
    private val visit = System.currentTimeMillis()

    /** The recorder card's backlog ("n to retrieve"), for the devices page's card row; null without a card. */
    var cardBacklog: String? = null
        private set

    /** Opens the titles sealed to this phone, a few at a time; each one lands in [sealedLanded]. */
    private val opener by lazy {
        fun api() = ServerApi(settings.baseUrl, settings.deviceToken)
        fun <T> keyed(none: T, go: (ByteArray) -> T): T {
            val key = AudioKeyVault(applicationContext).privateKey() ?: return none
            return try { go(key) } finally { key.fill(0) }
        }
        SealedOpener(
            title = { id, signature, _ ->
                keyed(SealedTitles.Attempt(null, SealedTitles.NO_KEY)) { key ->
                    SealedTitles.attempt(signature, key, sealedTitles?.get(id)) { api().fetchTranscriptRaw(id, it) }
                }
            },
            speakers = { id, signature, known ->
                keyed(known) { key -> SealedTitles.speakers(signature, key, known) { api().fetchTranscriptRaw(id, it).body } ?: known }
            },
            listener = SealedOpenerListener(this),
        )
    }

    /** Reads the phone's recordings and their participants, opens the sealed titles of the rows
     *  held, then runs the sealed steps behind them. */
    private fun readLocal() {
        val rows = reading.rows
        lifecycleScope.launch {
            val listing = withContext(Dispatchers.IO) {
                syncParticipants(applicationContext)
                val store = RecorderPuller(applicationContext).store
                val (listing, held) = loadLocalRecordings()
                locals = held
                summaries = runCatching { store.manifests().map(store::summary) }.getOrDefault(emptyList())
                verifySessionsDone(applicationContext, locals.map(Local::sessionId))?.let { sessions = it }
                listing
            }
            onStoreSerial(applicationContext) { _, serial ->
                val now = System.currentTimeMillis()
                cardBacklog = CardBacklog.line(CardBacklog.record(applicationContext, serial, listing?.at ?: now, CardBacklog.items(merged())), now)
            }
            renderLocal()
            opener.offer(SealedTitles.pending(rows.sortedWith(SealedTitlesDateComparator()), sealedTitles.orEmpty()))
            withContext(Dispatchers.IO) { sealedTitlesRun(applicationContext, rows) }
        }
    }

    /** The phone's store row of [e]: by its upload, else by its card session. */
    private fun kept(e: Entry): RecorderStore.Summary? =
        summaries.firstOrNull { it.uploadId == e.serverId } ?: e.sessionId?.let { sid -> summaries.firstOrNull { it.sessionId == sid } }

    /** The audio file of [r] on this phone, or null. */
    private fun localFile(r: ServerApi.Recording): String? =
        (locals.firstOrNull { it.uploadId == r.id } ?: r.sessionId?.let { sid -> locals.firstOrNull { it.sessionId == sid } })?.file

    /** The rows held as the list and the actions see them: the phone's recordings merged in, confidential ones locked. */
    private fun merged(): List<Entry> {
        val themes = TagsStore.cached(this) ?: Catalogue(emptyList(), emptyMap(), false, false, emptySet(), emptyList())
        val (list, confidential) = mergeLocal(this, reading.rows, locals, { getString(R.string.main_activity_untitled) },
            sessions, emptySet(), emptySet(), false, emptyMap(), true, themes)
        return markedEntries(list, confidential).map { e ->
            importPlaces[e.key]?.let { (place, progress) -> e.copy(queuePlace = e.queuePlace ?: place, progress = e.progress ?: progress) } ?: e
        }
    }

    /** [merged], once the Conclave has said again what it holds of the phone's sessions. */
    private suspend fun entries(): List<Entry> {
        withContext(Dispatchers.IO) { verifySessionsDone(applicationContext, locals.map(Local::sessionId)) }?.let { sessions = it }
        return merged()
    }

    /** A long press: the card's actions (choose it, its confidential mark, participants, trash). */
    private fun cardMenu(id: String) = lifecycleScope.launch {
        val e = entries().firstOrNull { it.key == id } ?: return@launch
        val kept = kept(e)
        val serial = kept?.serial
        val sid = kept?.sessionId
        choiceSheet(e.title, listOfNotNull(
            Choice(0, getString(R.string.main_activity_choisir), getString(R.string.main_activity_choisir_plusieurs)) { choose(id) },
            if (e.locked) Choice(0, ConfidentialMark.UNMARK_TITLE, ConfidentialMark.UNMARK_LEAD) { mark(id, false) }
            else Choice(0, getString(R.string.main_activity_marquer_comme_confidentiel), ConfidentialMark.MARK_LEAD) { mark(id, true) },
            if (serial == null || sid == null) null else Choice(0, getString(R.string.recorder_participants_action), participantsLine(kept)) {
                ParticipantsDialog.show(this@MainActivity, this@MainActivity, kept.participants) { names ->
                    lifecycleScope.launch { participantsUpload(ParticipantsStore(applicationContext), serial, sid, names); readLocal() }
                }
            },
            if (serial == null || sid == null || (e.place != Place.PHONE && e.place != Place.CANCELLED)) null else (e.place == Place.CANCELLED).let { off ->
                Choice(0, getString(if (off) R.string.card_send_again else R.string.card_dont_send), getString(if (off) R.string.card_send_again_detail else R.string.card_dont_send_detail)) {
                    lifecycleScope.launch { withContext(Dispatchers.IO) { RecorderPuller(applicationContext).store.markCancelled(serial, sid, !off) }; readLocal() }
                }
            },
            Choice(0, getString(if (isPinned(e)) R.string.card_unpin else R.string.card_pin), getString(R.string.card_pin_detail)) { pin(e, !isPinned(e), ::renderList) { reload(null) } },
            Choice(0, getString(R.string.main_activity_supprimer), Trash.ENTRY) { trash(listOf(e)) },
            Choice(0, Trash.NAME, Trash.INTRO) { startActivity(Intent(this@MainActivity, TrashActivity::class.java)) },
        ))
    }

    /** Marks or unmarks [id] confidential; the notice offers to undo it. */
    private fun mark(id: String, next: Boolean) =
        ConfidentialMark.toggle(this, ui, ConfidentialMark.key(id), id, next, shown = { renderList() }) {}

    private fun choose(id: String) {
        selection = selection.toggle(id)
        renderList()
    }

    private fun endSelection() {
        selection = selection.clear()
        renderList()
    }

    /** The bar over the chosen cards: how many, and what can be done to them together. */
    private fun selectionBar(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(ui.title(ListSelection.label(selection.count), 16f))
        addView(ui.buttons(
            ui.primary(getString(R.string.main_activity_partager)) { group(GroupActions.Kind.SHARE) },
            ui.primary(getString(R.string.main_activity_etiqueter)) { group(GroupActions.Kind.TAG) },
            ui.primary(getString(R.string.main_activity_fusionner)) { merge() },
            ui.primary(getString(R.string.main_activity_supprimer)) { group(GroupActions.Kind.DELETE) },
            ui.primary(getString(R.string.main_activity_annuler)) { endSelection() },
        ))
    }

    /** Shares, tags or trashes the chosen cards; those the action cannot take are reported. */
    private fun group(kind: GroupActions.Kind) = lifecycleScope.launch {
        val split = GroupActions.split(kind, entries().filter { selection.contains(it.key) })
        val done = { endSelection(); reload(null) }
        when (kind) {
            GroupActions.Kind.SHARE -> GroupShareSheet(this@MainActivity, split.ok, split.skipped, done).show()
            GroupActions.Kind.TAG -> GroupTagSheet(this@MainActivity, split.ok, split.skipped, done).show()
            GroupActions.Kind.DELETE -> trash(split.ok, split.skipped)
        }
    }

    /** The deletes on their way ([CardActions.deleteKey]). */
    private val deleting = HashSet<String>()

    /** Moves [chosen] to the Conclave's trash; the notice offers to bring them back. */
    private fun trash(asked: List<Entry>, skipped: List<GroupActions.Failure> = emptyList()) = lifecycleScope.launch {
        // A second tap while a delete is on its way sends nothing again.
        val chosen = asked.filter { e -> e.serverId.let { it == null || deleting.add(CardActions.deleteKey(it)) } }
        if (chosen.isEmpty() && asked.isNotEmpty()) return@launch
        selection = selection.clear()
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        val failures = ArrayList(skipped)
        val gone = ArrayList<String>()
        for (e in chosen) {
            val id = e.serverId ?: continue
            val raw = try { withContext(Dispatchers.IO) { runCatching { api.deleteRecording(id) }.getOrElse { ServerApi.Raw(null, it.toString()) } } } finally { deleting -= CardActions.deleteKey(id) }
            // Undo is offered only for what the server put in its trash, not for what it erased (or had already).
            val after = CardActions.afterDelete(raw.error?.takeUnless { CardActions.alreadyGone(raw.code, it) }, Trash.moved(raw.body).trashed, undone = false)
            if (after == CardActions.AfterDelete.FAILED) {
                failures += GroupActions.Failure(e.title, CardActions.deleteFailed(raw.error!!))
                continue
            }
            if (after == CardActions.AfterDelete.NOTHING) gone += id
            reading.forget(id)
            deleteOneRun(applicationContext, id)
        }
        renderList()
        val text = GroupActions.Report(chosen.size + skipped.size, failures).message(Trash.MOVED)
        Notice.show(this@MainActivity, text, Notice.UNDO_LABEL.takeIf { gone.isNotEmpty() }, {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { gone.forEach { runCatching { api.restoreRecording(it) } } }
                reading.unforget(gone)
                Notice.done(this@MainActivity, getString(R.string.main_activity_restaure_dans_liste))
                reload(null)
            }
        }, if (failures.isEmpty()) Notice.Kind.DONE else Notice.Kind.ERROR)
    }

    /** Merges the chosen recordings on the Conclave; the notice offers to undo it. */
    private fun merge() = lifecycleScope.launch {
        val plan = MergePlan.check(entries().filter { selection.contains(it.key) })
        if (plan !is MergePlan.Verdict.Ok) return@launch Notice.failed(this@MainActivity, (plan as MergePlan.Verdict.Blocked).reason)
        endSelection()
        val merging = MergeRecordings(applicationContext)
        when (val out = withContext(Dispatchers.IO) { merging.run(plan) }) {
            is MergeRecordings.Result.Uploaded -> {
                (out.trashed ?: plan.ordered.mapNotNull { it.serverId }).forEach(reading::forget)
                reload(null)
                Notice.show(this@MainActivity, getString(R.string.main_activity_fusionne_enregistrements, plan.ordered.size), MergeUndo.ACTION, {
                    lifecycleScope.launch {
                        val error = withContext(Dispatchers.IO) { merging.undo(out.recordingId) }
                        if (error != null) return@launch Notice.failed(this@MainActivity, MergeUndo.FAILED + " : " + error)
                        reading.forget(out.recordingId)
                        reading.unforget(ListReturns.drain())
                        Notice.done(this@MainActivity, MergeUndo.DONE)
                        reload(null)
                    }
                })
            }
            is MergeRecordings.Result.Failed -> Notice.failed(this@MainActivity, MergeFailure.explain(out.failure).lead)
            else -> Notice.toast(this@MainActivity, getString(R.string.main_activity_en_cours))
        }
    }

    /** A card's swipe actions, each direction as [Gestures] maps it. */
    private fun swipe(card: View, shown: Entry): View {
        val archived = Archive.isArchived(this, shown.key)
        fun spec(side: Gestures.Action) = Gestures.effective(side, shown, archived).takeIf { it != Gestures.Action.NONE }?.let {
            SwipeRow.Spec(it.label, ui.color(if (it == Gestures.Action.DELETE) R.color.delete else if (it == Gestures.Action.ARCHIVE) R.color.status_warn else R.color.shared),
                it == Gestures.Action.DELETE || it == Gestures.Action.ARCHIVE)
        }
        val id = shown.key
        return SwipeRow(this, card, spec(Gestures.right(this)), spec(Gestures.left(this))) { toRight, _ ->
                card.cancelLongPress()
                lifecycleScope.launch {
                    val e = entries().firstOrNull { it.key == id } ?: return@launch
                    val side = if (toRight) Gestures.right(this@MainActivity) else Gestures.left(this@MainActivity)
                    when (Gestures.effective(side, e, Archive.isArchived(this@MainActivity, e.key))) {
                        Gestures.Action.SHARE -> GroupActions.split(GroupActions.Kind.SHARE, listOf(e))
                            .let { GroupShareSheet(this@MainActivity, it.ok, it.skipped) { reload(null) }.show() }
                        Gestures.Action.DELETE -> trash(listOf(e))
                        Gestures.Action.ARCHIVE -> { Archive.archive(this@MainActivity, e); reading.forget(e.key); renderList() }
                        Gestures.Action.NONE -> Unit
                    }
                }
        }.apply { allowed = { !selection.active } }
    }

    // ---- devices, permissions, transfers ------------------------------------------------------

    /** Shows the devices page over the tabs; the back row closes it ([closeDevices]). */
    fun openDevices() {
        val page = devices ?: DevicesPage(this).also { devices = it }
        (page.view.parent as? ViewGroup)?.removeView(page.view)
        pages.addView(page.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        devicesOpen = true
        page.render()
    }

    /** Back to the tab the devices page was opened from. */
    fun closeDevices() {
        devices?.view?.let(pages::removeView)
        devicesOpen = false
    }

    /** Asks Android for [kind]; once it no longer asks, opens the app's settings page instead. */
    fun askPermission(kind: Permissions.Kind) {
        val perms = Permissions.permissions(kind)
        if (perms.isEmpty() || Permissions.state(this, kind) == Permissions.State.BLOCKED) {
            startActivity(Permissions.settingsIntent(this, kind))
            return
        }
        asked = perms
        permissionAsk.launch(perms)
    }

    /** Asks for the approximate location (or [perm]); [answer] hears whether it is granted. */
    fun askLocation(perm: String = Manifest.permission.ACCESS_COARSE_LOCATION, answer: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) return answer(true)
        locationAnswer = answer
        locationAsk.launch(perm)
    }

    /** Queues a recorder card transfer: [action] as RecorderTransferWorker names it, for [sessionId] or all. */
    fun transfer(action: String, sessionId: Long?) = RecorderTransferWorker.enqueue(this, action, sessionId)

    /** Stops the running transfer and takes it up again over the card's Wi-Fi. */
    fun forceWifi() {
        RecorderPuller.requestStop(getString(R.string.recorder_transfer_worker_travail_annule))
        RecorderTransferWorker.enqueue(this, RecorderTransferWorker.ACTION_ALL, transport = RecorderPuller.Transport.WIFI, after = true)
    }

    /** Reads the account and the tag catalogue again, then redraws the devices page. */
    fun refreshAccount() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching { systems.belvivio.app.refreshAccount(applicationContext) } }
                .onFailure { AppLog.append("Compte : ${it.message}") }
            if (!isFinishing && devicesOpen) devices?.render()
        }
    }

    // ---- keys, approvals, read requests -------------------------------------------------------

    /** One pass over the served keys (KeyPass): the agents served, and the member of this phone. */
    fun agentKeys(uploader: IntranetUploader, vault: AudioKeyVault): Pair<List<ServedAgent>, String?> =
        KeyPass(applicationContext).run(uploader, vault).let { it.agents to it.member }

    /** Makes sure the Conclave holds this phone's member key (TextKeys), then [afterPublishKeys] on the main thread. */
    private fun publishKeys() {
        if (!AudioKeyVault(this).hasKey) return
        val before = MemberKey.state
        lifecycleScope.launch {
            val held = withContext(Dispatchers.IO) { runCatching { TextKeys(applicationContext).publishIfNeeded() }.getOrNull() }
            afterPublishKeys(held == MemberKey.OnConclave.Held, before)
        }
    }

    /** Asks whether [request] may be read, as [prompt] words it; the answer goes out with [pending]'s keys. */
    fun askRead(pending: ReadRequestsSync.Pending, request: ReadRequests.Request, prompt: ReadRequests.Prompt) {
        ReadRequests.Shown.add(request.id)
        readAskOpen = true
        val boxes = ReadAskBoxes(ui)
        fun answer(decision: ReadRequests.Decision) {
            lifecycleScope.launch {
                val out = withContext(Dispatchers.IO) { answerReadRequest(applicationContext, pending, request, decision) }
                if (!out.ok) Notice.failed(this@MainActivity, ReadRequests.kept(out.error.orEmpty())) else boxes.answered(request, decision)
                refreshBell()
            }
        }
        ui.dialog(prompt.title, prompt.detail, if (prompt.items.isEmpty()) emptyList() else listOf(null to prompt.items), note = ReadRequests.Texts.LEAD, extra = boxes.view)
            .setPositiveButton(ReadRequests.Texts.ALLOW) { _, _ -> answer(boxes.decision()) }
            .setNeutralButton(ReadRequests.Texts.ALWAYS) { _, _ -> answer(ReadRequests.Decision.ALWAYS) }
            .setNegativeButton(ReadRequests.Texts.DENY) { _, _ -> answer(ReadRequests.Decision.DENY) }
            .setOnDismissListener { readAskOpen = false }
            .show()
    }

    // ---- names, sealed titles, texts ------------------------------------------------------------

    /** A recorder card's shown name, by its serial. */
    fun cardName(serial: String): String = CardShareFlow.label(this, serial)

    /** A theme's shown name: the catalogue's, never a sealed theme's opaque id. */
    fun tagLabel(id: String): String = SensitiveThemes.shown(id, TagsStore.cached(this))

    /** A theme's colour slot on this phone. */
    fun tagSlot(id: String): Int = TagPalette.slot(this, id)

    /** Whether a theme is hidden here: this phone's catalogue does not know it. */
    fun themeHidden(id: String): Boolean = !SensitiveThemes.known(id, TagsStore.cached(this))

    /** A sealed recording's title or speakers were read (any thread): kept, and the card shows them. */
    fun sealedLanded(id: String, signature: String, attempt: SealedTitles.Attempt?, known: SealedTitles.Known?) {
        attempt?.error?.let { AppLog.append("Titre scellé $id ($signature) : $it") }
        val got = known ?: attempt?.known ?: return
        runOnUiThread {
            sealedTitles = (sealedTitles ?: emptyMap()) + (id to got)
            renderLocal()
        }
    }

    /** The sealed opener has nothing left to read: what it found is stored. */
    fun sealedIdle() {
        val found = sealedTitles ?: return
        lifecycleScope.launch(Dispatchers.IO) { storeSealedTitles(applicationContext, Ref.ObjectRef<Map<String, SealedTitles.Known>>().apply { element = found }) }
    }

    /** Reads the search text of the transcripts kept on this phone, for the rows held. */
    suspend fun loadTexts() {
        val ids = reading.rows.map { it.id }
        texts = withContext(Dispatchers.IO) { foldTexts(readTexts(ids, applicationContext)) }
        if (query.active) renderList()
    }

    /** Draws the assistant line into [area]: the main assistant and its latest activity. */
    fun fillAssistant(area: LinearLayout) {
        area.removeAllViews()
        val line = Assistants.homeLine(AssistantsActivity.cachedScreen(this), Long.MAX_VALUE) as? Assistants.HomeLine.Main ?: return
        area.addView(ui.row(Assistants.Texts.TITLE, Assistants.homeText(line)) {
            startActivity(Intent(this, AssistantsActivity::class.java))
        })
    }

    private fun dayLabel(date: String): String {
        val day = localDate(date) ?: return getString(R.string.main_activity_undated)
        val today = LocalDate.now()
        return when (day) {
            today -> getString(R.string.main_activity_today)
            today.minusDays(1) -> getString(R.string.main_activity_yesterday)
            else -> day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(resources.configuration.locales[0]))
        }
    }

    private fun timeLabel(date: String): String? = runCatching {
        OffsetDateTime.parse(date).atZoneSameInstant(ZoneId.systemDefault()).toLocalTime()
            .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
    }.getOrNull()

    private fun durationLabel(seconds: Double): String {
        val s = seconds.toLong()
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * A choice of [choiceSheet].
     */
    class Choice(@DrawableRes val icon: Int, val title: String, val detail: String, val action: () -> Unit)

    companion object {
        private const val EXTRA_OPEN_RECORDING = "systems.belvivio.app.extra.OPEN_RECORDING"
        private const val EXTRA_OPEN_FOCUS = "systems.belvivio.app.extra.OPEN_FOCUS"
        private const val EXTRA_PAIRING_LINK = "systems.belvivio.app.extra.PAIRING_LINK"
        private const val EXTRA_SEARCH_WORD = "systems.belvivio.app.extra.SEARCH_WORD"
        private const val EXTRA_CHECK_UPDATE = "systems.belvivio.app.extra.CHECK_UPDATE"
        private const val EXTRA_IMPORT = "systems.belvivio.app.extra.IMPORT"
        private const val EXTRA_OPEN_APPROVALS = "systems.belvivio.app.extra.OPEN_APPROVALS"
        private const val EXTRA_APPROVAL_ID = "systems.belvivio.app.extra.APPROVAL_ID"
        private const val EXTRA_READ_REQUEST = "systems.belvivio.app.extra.READ_REQUEST"
        private const val EXTRA_WRITE_REQUEST = "systems.belvivio.app.extra.WRITE_REQUEST"
        private const val EXTRA_DEVICE_FOCUS = "systems.belvivio.app.extra.DEVICE_FOCUS"
        private const val EXTRA_DEVICE_GONE = "systems.belvivio.app.extra.DEVICE_GONE"
        private val SETTLED_IMPORTS = setOf(ImportQueue.State.SENT, ImportQueue.State.FAILED)
        private val NOTICE_EXTRAS = listOf(EXTRA_IMPORT, EXTRA_OPEN_APPROVALS, EXTRA_APPROVAL_ID, EXTRA_READ_REQUEST, EXTRA_WRITE_REQUEST,
            EXTRA_DEVICE_FOCUS, EXTRA_DEVICE_GONE, CardShareFlow.EXTRA_RECEIVE, CardShareFlow.EXTRA_SHEET)

        /** Whether the first-launch reveal ([FirstLaunch]) was shown on this phone. */
        private const val HOME_PREFS = "home"
        private const val FIRST_LAUNCH_SEEN = "first_launch_seen"

        /** The tabs that show the recordings list, each narrowed its own way. */
        private val LIST_TABS = setOf(R.id.nav_recordings, R.id.nav_shared, R.id.nav_confidential)

        private const val HEAD_FILE = "recordings_head.json"
        private const val CACHE_FILE = "recordings_all.json"
        private val gson = Gson()

        /** The text a card shows while the puller waits for the recording to stop before Wi-Fi. */
        val WIFI_AFTER_STOP: String get() = L.t(R.string.main_activity_wifi_after_stop)

        /** Every recording the list last held, or nothing. */
        fun cachedRecordings(ctx: Context): List<ServerApi.Recording> =
            read(File(ctx.noBackupFilesDir, CACHE_FILE), CachedRecordingsReadType()).orEmpty()

        /** Forgets the list caches (unlinking). */
        fun forgetCachedRecordings(ctx: Context) {
            File(ctx.noBackupFilesDir, CACHE_FILE).delete()
            File(ctx.noBackupFilesDir, HEAD_FILE).delete()
        }

        /** The first page the list last read, or null when none is kept. */
        fun readHead(ctx: Context): List<ServerApi.Recording>? =
            read(File(ctx.noBackupFilesDir, HEAD_FILE), ReadHeadRecordingsType())

        fun writeHead(ctx: Context, rows: List<ServerApi.Recording>) = write(File(ctx.noBackupFilesDir, HEAD_FILE), rows)

        private fun read(file: File, type: com.google.gson.reflect.TypeToken<List<ServerApi.Recording>>): List<ServerApi.Recording>? =
            runCatching { file.takeIf(File::exists)?.reader()?.use { gson.fromJson(it, type) } }.getOrNull()

        private fun write(file: File, rows: List<ServerApi.Recording>) {
            runCatching {
                val tmp = File(file.path + ".tmp")
                tmp.writeText(gson.toJson(rows))
                tmp.renameTo(file)
            }
        }

        /**
         * Paints the evidence into [box]: the groups [ev] builds from the TLS [trace], the kept
         * pin [history] and the server's [report], each fact with its checks under it; then
         * [error] when there is one, or a waiting line while [loading].
         */
        fun evidenceBoxPaint(
            box: LinearLayout,
            activity: MainActivity,
            ev: Evidence,
            trace: NetTrace?,
            history: List<ConclavePins.Seen>,
            date: (Long) -> String,
            moment: (Long) -> String,
            day: (String) -> String,
            at: (String) -> String,
            report: Evidence.Report?,
            error: String?,
            loading: Boolean,
        ) {
            val ui = activity.ui
            box.removeAllViews()
            for (group in ev.groups(trace, history, report, date, moment, day, at)) {
                box.addView(ui.heading(group.title))
                for (fact in group.facts) {
                    box.addView(ui.row(fact.label, fact.value, clickable = false))
                    for (c in fact.checks) box.addView(ui.body(listOfNotNull(c.title, c.detail, c.tech).joinToString("\n"), size = 13f, top = 2))
                }
            }
            when {
                error != null -> box.addView(ui.body(error, dim = false, top = 8))
                loading -> box.addView(ui.body(activity.getString(R.string.main_activity_en_cours), top = 8))
            }
        }

        private fun localDate(date: String): LocalDate? =
            runCatching { OffsetDateTime.parse(date).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
                ?: runCatching { LocalDate.parse(date.take(10)) }.getOrNull()
    }
}
