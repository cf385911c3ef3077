/*
 * The recording screen: a recording's transcript in each version the server offers (fast, deep,
 * corrected ...), its voices and timing, search in the text, playback of a line, and the edits,
 * corrections, tags, comments, redactions and documents the helpers of this package carry out.
 * Opened by TranscriptActivity.intent from the list, Ask, and notifications.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.IdentityHashMap
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.audio.AudioFailure
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.document.RecapDocument
import systems.belvivio.app.document.RecapList
import systems.belvivio.app.document.TemplateSheet
import systems.belvivio.app.notes.NotesApi
import systems.belvivio.app.notices.FicheFocus
import systems.belvivio.app.notices.NoticeTarget
import systems.belvivio.app.partage.LinkSheet
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.reglages.ThemeMarks
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.TagPalette
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.vault.ConfidentialMark
import systems.belvivio.app.vault.ShareConfirm
import systems.belvivio.app.voix.InvitesActivity

/** L'écran d'un enregistrement : sa transcription, ses voix, et ce que l'on y fait. */
class TranscriptActivity : ThemedActivity() {

    companion object {
        const val EXTRA_ID = "systems.belvivio.app.extra.RECORDING_ID"
        const val EXTRA_TITLE = "systems.belvivio.app.extra.RECORDING_TITLE"
        const val EXTRA_AUDIO = "systems.belvivio.app.extra.RECORDING_AUDIO"
        const val EXTRA_MODES = "systems.belvivio.app.extra.RECORDING_MODES"
        const val EXTRA_CONFIDENTIAL = "systems.belvivio.app.extra.RECORDING_CONFIDENTIAL"
        const val EXTRA_FOCUS = "systems.belvivio.app.extra.RECORDING_FOCUS"
        const val EXTRA_NOTICE = "systems.belvivio.app.extra.RECORDING_NOTICE"
        const val EXTRA_FROM_NOTICE = "systems.belvivio.app.extra.RECORDING_FROM_NOTICE"
        const val EXTRA_BACK = "systems.belvivio.app.extra.RECORDING_BACK"

        /** L'écran de l'enregistrement [id] : [audioPath] est une copie locale lisible ou la date
         *  montrée sous le titre ; [segments] les versions déjà connues. */
        fun intent(
            ctx: Context, id: String, title: String?, audioPath: String?,
            segments: List<String>, confidential: Boolean = false,
        ): Intent = Intent(ctx, TranscriptActivity::class.java)
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_AUDIO, audioPath)
            .putStringArrayListExtra(EXTRA_MODES, ArrayList(segments))
            .putExtra(EXTRA_CONFIDENTIAL, confidential)

        /** Met à jour la case « remplacer aussi ailleurs » d'après la saisie. */
        fun updateAlsoReplace(
            before: String, input: EditText, elsewhere: List<String>,
            span: Ref.ObjectRef<ReplaceOffer.Span>, box: MaterialCheckBox,
        ) {
            val offer = ReplaceOffer.alsoOffer(before, input.text?.toString().orEmpty(), elsewhere)
            box.visibility = if (offer == null) View.GONE else View.VISIBLE
            if (offer != null) {
                span.element = offer.first
                box.text = ReplaceOffer.also(offer.first, offer.second)
            } else box.isChecked = false
        }

        /** Toucher d'une puce d'étiquette : un appui bref agit, un appui tenu fait l'autre action. */
        fun onTagChipTouch(
            timeRef: Ref.LongRef, xRef: Ref.FloatRef, yRef: Ref.FloatRef, firstFlagRef: Ref.BooleanRef,
            runnable: Runnable, value: Int, firstAction: kotlin.jvm.functions.Function0<*>, secondFlagRef: Ref.BooleanRef,
            textView: TextView, drawable: GradientDrawable, secondAction: kotlin.jvm.functions.Function0<*>, view: View?, event: MotionEvent?,
        ): Boolean {
            event ?: return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    timeRef.element = SystemClock.uptimeMillis(); xRef.element = event.x; yRef.element = event.y
                    firstFlagRef.element = false; secondFlagRef.element = false
                    drawable.alpha = 160
                    textView.postDelayed(runnable, value.toLong())
                }
                MotionEvent.ACTION_MOVE -> if (Math.abs(event.x - xRef.element) > 24 || Math.abs(event.y - yRef.element) > 24) {
                    secondFlagRef.element = true; textView.removeCallbacks(runnable); drawable.alpha = 255
                }
                MotionEvent.ACTION_UP -> {
                    textView.removeCallbacks(runnable); drawable.alpha = 255
                    if (!secondFlagRef.element && !firstFlagRef.element) {
                        if (SystemClock.uptimeMillis() - timeRef.element < value) firstAction.invoke() else secondAction.invoke()
                    }
                }
                MotionEvent.ACTION_CANCEL -> { textView.removeCallbacks(runnable); drawable.alpha = 255 }
            }
            return true
        }

        /** Vérifie la consigne de correction et règle le bouton et le compteur. */
        fun correctSheetCheck(
            instruction: TextInputEditText, counter: TextView, activity: TranscriptActivity,
            go: com.google.android.material.button.MaterialButton, relisten: MaterialCheckBox,
        ) {
            val text = instruction.text?.toString().orEmpty()
            val problem = Correct.check(text, relisten.isChecked)
            counter.text = problem ?: "${Correct.clean(text).length}"
            go.isEnabled = problem == null
        }
    }

    /** Un terme corrigé à la main, en attente d'entrer dans le journal des corrections. */
    data class StagedTerm(val term: String, val fixed: String)

    lateinit var id: String
    lateinit var settings: AppSettings
    lateinit var ui: Ui
    lateinit var persisted: PersistedChanges<ServerApi.Transcript, LocalChanges.Change>
    lateinit var audio: SegmentPlayer

    /** Le titre montré en tête ; un appui le renomme. */
    @get:JvmName("titleView")
    lateinit var title: TextView

    var transcript: ServerApi.Transcript? = null
    var body: String? = null
    var currentMode: String = "fast"
    var modes: List<String> = emptyList()
    var versions: Map<String, String> = emptyMap()
    var sensitive: SensitivePassages.View? = null
    val sensitiveHidden: MutableSet<String> = mutableSetOf()
    var follows: FollowPrompt.State? = null
    var summaryStale = false
    var sealed = false
    var readOnly = false
    var confidential = false
    /** Répliques en cours de masquage, par début de segment : vrai pour masquer, faux pour rétablir. */
    val pendingRedactions: MutableMap<Double, Boolean> = mutableMapOf()
    var tagLibrary: SegmentTags.Library? = null
    var annotations: List<SegmentTags.Annotation> = emptyList()
    var comments: List<SegmentComments.Comment> = emptyList()
    var recaps: List<ServerApi.Recap> = emptyList()
    internal val documents = DocumentsState()
    var correctedReady: String? = null
    var correctedRows: List<CorrectionDiff.Row>? = null
    var correctedUnread = false
    var hideFillers = true
    var query = ""
    var findIndex = 0
    private var focus: FicheFocus? = null
    /** La fiche a répondu 404 : le Conclave n'a plus cet enregistrement. */
    private var recordingGone = false
    private var loadJob: Job? = null
    private var findJob: Job? = null
    private var lockWatch: Job? = null

    private lateinit var sub: TextView
    private lateinit var modeRow: ChipGroup
    private lateinit var search: EditText
    private lateinit var found: TextView
    internal lateinit var status: TextView
    private lateinit var lines: LinearLayout
    private lateinit var docsBox: LinearLayout
    internal lateinit var summaryBox: LinearLayout
    private lateinit var filesRow: TextView
    private lateinit var wearersBox: LinearLayout
    private val wearers by lazy { TrackWearersSection(this, id) }
    /** Le fichier choisi sur le téléphone est joint à l'enregistrement. */
    internal val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { addFile(it, filesRow) } }
    /** The file to save as a copy, and the document the user picks for it. */
    internal var fileToCopy: systems.belvivio.app.fichiers.Fichiers.Fichier? = null
    internal val saveCopy = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri -> uri?.let { copyFileTo(it) } }
    private lateinit var scroll: ScrollView
    private lateinit var playButton: Button
    /** La ligne d'état du lecteur, près du bouton de lecture, et sa barre. */
    internal lateinit var playerLine: TextView
    internal lateinit var playerBar: ProgressBar
    /** The player's last phase and failure, as its status line shows them: whether a tap may fetch again. */
    internal var playerPhase: Pair<PlayerStatus.Phase, AudioFailure?> = PlayerStatus.Phase.TO_FETCH to null
    private val lineViews = mutableListOf<Pair<ServerApi.Segment, TextView>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getStringExtra(EXTRA_ID) ?: run { finish(); return }
        settings = AppSettings(this)
        ui = Ui(this)
        confidential = intent.getBooleanExtra(EXTRA_CONFIDENTIAL, false)
        modes = intent.getStringArrayListExtra(EXTRA_MODES).orEmpty().filter { it in ReadyModes.KNOWN }
        focus = FicheFocus.decode(intent.getStringExtra(EXTRA_FOCUS))
        persisted = LocalChangesStore.of(this, id)
        val local = intent.getStringExtra(EXTRA_AUDIO)?.let(::File)?.takeIf { it.isFile }
        audio = SegmentPlayer(this, id) { local }
        audio.onChange = { playButton.text = L.t(if (audio.playing) R.string.transcript_activity_pause else R.string.transcript_activity_ecouter) }
        setContentView(layout(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_AUDIO)?.takeIf { local == null }))
        watchStatus()
        currentMode = (focus as? FicheFocus.Version)?.mode ?: modes.firstOrNull() ?: "fast"
        load(currentMode, false)
        discoverModes()
        systems.belvivio.app.voix.OwnVoiceSheet.refreshName(this, settings)
    }

    override fun onDestroy() {
        if (::audio.isInitialized) audio.release()
        if (::status.isInitialized) unwatchStatus()
        super.onDestroy()
    }

    private fun layout(titleText: String?, subText: String?): View {
        val pad = ui.dp(16)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        intent.getStringExtra(EXTRA_BACK)?.let { back ->
            root.addView(TextView(this).apply { text = "‹ $back"; setOnClickListener { finish() } })
        }
        title = TextView(this).apply {
            text = titleText ?: L.t(R.string.transcript_activity_enregistrement)
            textSize = 22f; setTypeface(typeface, Typeface.BOLD)
            setOnClickListener { if (!readOnly) askRename() }
        }
        root.addView(title)
        sub = TextView(this).apply { text = subText.orEmpty(); visibility = if (subText.isNullOrBlank()) View.GONE else View.VISIBLE }
        root.addView(sub)
        modeRow = ChipGroup(this).apply { isSingleSelection = true }
        root.addView(HorizontalScrollView(this).apply { addView(modeRow) })
        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        playButton = Button(this).apply { text = L.t(R.string.transcript_activity_ecouter); setOnClickListener { togglePlay() } }
        bar.addView(playButton)
        bar.addView(Button(this).apply {
            text = L.t(R.string.transcript_activity_actions)
            setOnClickListener { actions() }
        })
        bar.addView(accessButton())
        playerLine = TextView(this).apply { visibility = View.GONE; setPadding(ui.dp(8), 0, 0, 0) }
        bar.addView(playerLine)
        root.addView(bar)
        playerBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; visibility = View.GONE }
        root.addView(playerBar)
        root.addView(playerControls())
        search = EditText(this).apply {
            hint = L.t(R.string.transcript_activity_chercher_dans_texte)
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine()
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    query = s?.toString().orEmpty(); findIndex = 0
                    findJob?.cancel()
                    findJob = lifecycleScope.launch { scheduleFind(250, this@TranscriptActivity, true) }
                }
            })
            setOnEditorActionListener { _, _, _ -> findIndex++; runFind(true); true }
        }
        root.addView(search)
        found = TextView(this).apply { visibility = View.GONE }
        root.addView(found)
        status = TextView(this)
        root.addView(status)
        summaryBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(summaryBox)
        docsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(docsBox)
        filesRow = TextView(this).apply { visibility = View.GONE; setPadding(0, ui.dp(4), 0, ui.dp(4)) }
        root.addView(filesRow)
        wearersBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(wearersBox)
        lines = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(lines)
        scroll = ScrollView(this).apply { addView(root) }
        return scroll
    }

    // ── Chargement ───────────────────────────────────────────────────────────

    /** Charge la version [mode] : la copie gardée d'abord (sauf [force]), puis le serveur. */
    fun load(mode: String, force: Boolean = false) {
        currentMode = mode
        if (gated()) return
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            if (!force && transcript?.mode != mode) {
                loadSavedTranscript(applicationContext, id, mode)?.let { (_, t, _) -> show(t, null) }
            }
            if (transcript == null) postStatus("load", L.t(R.string.transcript_activity_chargement))
            val got = withContext(Dispatchers.IO) {
                runCatching { fetchRecordedTranscript(mode, AudioKeyVault(applicationContext)) }
                    .getOrElse { ServerApi.TranscriptResult(null, it.message) }
            }
            val t = got.transcript
            if (t == null) {
                if ((transcript == null || transcript?.mode != mode) && !outOfReach(mode)) postStatus("load", if (recordingGone) NoticeTarget.Texts.RECORDING_GONE else got.error ?: L.t(R.string.direct_mode_conclave_injoignable))
                return@launch
            }
            sealed = got.sealed
            got.body?.let { b -> withContext(Dispatchers.IO) { runCatching { storeTranscript(mode, b) } } }
            persisted.reconcile(t, System.currentTimeMillis())
            show(t, got.body)
            wearersBox.removeAllViews()
            wearers.view(got.body)?.let(wearersBox::addView)
            loaded()
            loadLayers()
            showFocus()
            if (!force) resendUnsent()
            if (!force) sealedCatchUp(mode)
        }
    }

    private fun show(t: ServerApi.Transcript, raw: String?) {
        transcript = t
        body = raw ?: body
        val shownTitle = LocalChanges.view(persisted.entries(System.currentTimeMillis()).map { it.change }).title ?: t.title
        if (!shownTitle.isNullOrBlank()) title.text = shownTitle
        redraw()
        drawSummary(t)
        (focus as? FicheFocus.At)?.let { f -> focus = null; lineViews.firstOrNull { it.first.start >= f.seconds }?.let { systems.belvivio.app.ui.Focus.flash(it.second, scroll, ui) } }
    }

    /** Le repère d'un avis, une fois les couches lues : la ligne d'un commentaire s'éclaire, un document s'ouvre, une correction montre son état. */
    private fun showFocus() {
        when (val f = focus) {
            is FicheFocus.Comment -> comments.firstOrNull { it.id == f.id }.let { c -> if (c == null) Notice.toast(this, NoticeTarget.Texts.COMMENT_GONE) else lineViews.firstOrNull { carries(it.first, c) }?.let { systems.belvivio.app.ui.Focus.flash(it.second, scroll, ui) } }
            is FicheFocus.Document -> recaps.firstOrNull { it.id == f.id && it.readable }?.let(::openDocument)
                ?: if (f.id != null && recaps.none { it.id == f.id }) Notice.toast(this, NoticeTarget.Texts.DOCUMENT_GONE) else systems.belvivio.app.ui.Focus.flash(docsBox, scroll, ui)
            FicheFocus.Correction -> lifecycleScope.launch { showProposal(null) }
            else -> return
        }
        focus = null
    }

    /** Les couches posées sur le texte : étiquettes, commentaires, passages sensibles, suivi, documents. */
    private suspend fun loadLayers() {
        loadLayerViews()
        refreshFollows()
        loadRecaps()
        countFiles(filesRow)
        redraw()
    }

    /** Les versions que le serveur offre pour cet enregistrement, d'après sa fiche. */
    fun discoverModes() {
        lifecycleScope.launch {
            val got = withContext(Dispatchers.IO) { runCatching { recordingRaw() }.getOrNull() }
            if (got?.code == 404) { recordingGone = true; if (transcript == null) postStatus("load", NoticeTarget.Texts.RECORDING_GONE) }
            val raw = got?.body ?: return@launch
            applyStates(raw)
            val offered = versions.filterValues { it == "done" }.keys.toList()
            modes = (offered + keptModes()).distinct().ifEmpty { listOf("fast") }
            if (currentMode !in modes && transcript == null) load(ReadyModes.best(versions), false)
            drawModes()
            if (FastLock.locked(versions)) watchFastLock()
        }
    }

    /** Tant que seule la version rapide est prête, relit la fiche ; la levée du verrou relit les versions. */
    private fun watchFastLock() {
        if (lockWatch?.isActive == true) return
        lockWatch = lifecycleScope.launch {
            while (FastLock.locked(versions)) {
                delay(FastLock.POLL_MS)
                val before = versions
                val raw = withContext(Dispatchers.IO) { runCatching { watchFastLockBody() }.getOrNull() } ?: continue
                applyStates(raw)
                if (FastLock.unlocks(before, versions)) discoverModes()
            }
        }
    }

    /** Corrections et documents attendent la version approfondie. */
    private fun refuseFast() = Notice.failed(this, FastLock.REFUSAL)

    /** Relit l'état des versions et du suivi depuis la fiche brute du serveur. */
    fun applyStates(body: String) {
        val wasCorrected = Correct.state(versions) == "done"
        versions = ReadyModes.of(body)
        if (!wasCorrected && Correct.state(versions) == "done" && currentMode != Correct.MODE) {
            correctedReady = Correct.MODE
            if (CorrectedArrival.announce(!isFinishing, confidential, systems.belvivio.app.vault.Vault.isUnlocked())) lifecycleScope.launch { offerCorrected(transcript, Correct.MODE) }
            status.setOnClickListener { if (correctedReady != null) { correctedReady = null; load(Correct.MODE) } }
        }
        follows = FollowPrompt.state(body) ?: follows
        statesRead(body)
        readOnly = runCatching {
            val o = JsonParser.parseString(body).asJsonObject.let { it.getAsJsonObject("recording") ?: it }
            o.get("read_only")?.asBoolean == true
        }.getOrDefault(readOnly)
        summaryStale = RecordingLayout.summaryStale(body) || summaryStale
        showFollowStates()
    }

    private fun drawModes() {
        drawSteps(modeRow, ::askCorrection)
    }

    private fun modeLabel(mode: String): String = when (mode) {
        "fast" -> L.t(R.string.transcript_activity_mode_rapide)
        "deep" -> L.t(R.string.transcript_activity_mode_approfondie)
        "retouched" -> L.t(R.string.transcript_activity_mode_retouchee)
        "context" -> L.t(R.string.transcript_activity_mode_contexte)
        "corrected" -> L.t(R.string.transcript_activity_mode_corrigee)
        "imported" -> L.t(R.string.transcript_activity_mode_importee)
        else -> mode
    }

    // ── Dessin ───────────────────────────────────────────────────────────────

    private fun view(): LocalChanges.View = LocalChanges.view(persisted.entries(System.currentTimeMillis()).map { it.change })

    /** Redessine les répliques d'après la transcription, les changements locaux et la recherche. */
    fun redraw() {
        val t = transcript ?: return
        drawModes()
        lines.removeAllViews()
        lineViews.clear()
        val v = view().let { it.copy(edits = Voices.withSplits(it.edits, it.splits, t.segments)) }
        val segs = t.segments.map { s -> v.edits[s.index]?.let { e -> s.copy(text = e.text, speakerId = e.speaker ?: s.speakerId) } ?: s }
        val hints = SpeakerHints.open(t, v.speakers, v.merges, v.dismissed, t.speakerGuesses.keys)
        val guesses = drawVoices(lines, t, v)
        for ((key, group) in Voices.groups(segs, v.edits, v.merges)) {
            val name = key?.let { Voices.name(it, segs, v.speakers, v.merges, t.language) } ?: L.t(R.string.analysis_voix_2)
            val guess = key?.let { guesses[it] }
            lines.addView(TextView(this).apply {
                text = buildString {
                    append(SpeakerHints.label(name, key?.let(hints::get))); append("  ·  "); append(time(group.first().start))
                    key?.let { append(voiceNotes(it, name, guess)) }
                }
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, ui.dp(12), 0, ui.dp(2))
                if (key != null) setOnClickListener { speakerMenu(key, name, guess?.guess, hints[key]) }
            })
            val paragraphs = Voices.paragraphStarts(group)
            for (seg in group) {
                val shown = if (hideFillers) Fillers.hidden(seg.text, seg.fillers) else seg.text
                val line = TextView(this).apply {
                    text = if (seg.redacted) Redactions.QUOTE else shown
                    alpha = if (seg.redacted || pendingRedactions.containsKey(seg.start)) 0.5f else 1f
                    setPadding(0, ui.dp(if (seg.index in paragraphs) 10 else 2), 0, ui.dp(2))
                    setOnClickListener { playFrom(seg) }
                    setOnLongClickListener { lineMenu(seg); true }
                }
                lines.addView(line)
                swipeLine(line, seg)
                lineViews += seg to line
                val tags = SegmentTags.of(seg.start, seg.end, annotations)
                markLine(line, tags, sensitive?.passages.orEmpty().any { !it.struck && !it.dismissed && it.id !in sensitiveHidden && SensitivePassages.covers(it, seg.start, seg.end ?: seg.start) })
                val pills = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                RenderTagsAction(emptyMap<Any, Any>(), IdentityHashMap<Any, Any>(), seg, emptyMap<Any, Any>(), this, t, shown, emptyList<Any>(), emptyMap<Any, Any>(), pills, seg.index, emptyList<Any>()).invoke()
                lines.addView(pills)
                val said = comments.filter { carries(seg, it) }
                if (said.isNotEmpty()) lines.addView(TextView(this).apply {
                    text = said.map(::shownComment).joinToString("  ")
                    textSize = 12f
                    setOnClickListener { askDeleteComments(said) }
                })
            }
        }
        drawConversation(lines)
        if (query.isNotBlank()) runFind(false)
    }

    /** Whether the line [seg] carries the comment [c] (shown under it). */
    private fun carries(seg: ServerApi.Segment, c: SegmentComments.Comment) =
        Redactions.hits(seg.start, seg.end ?: seg.start + 0.5, listOf(Redactions.Range(null, c.start, c.end)))

    private fun time(s: Double): String {
        val t = s.toLong()
        return if (t >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", t / 3600, t / 60 % 60, t % 60)
        else String.format(Locale.ROOT, "%d:%02d", t / 60, t % 60)
    }

    /** A tag's pill in its palette colour: a tap explains a theme's mark (else plays the line), a hold takes the tag off [seg]. */
    internal fun tagPill(tag: String, seg: ServerApi.Segment): TextView = TextView(this).apply {
        text = SegmentTags.shown(tag); textSize = 12f; setPadding(ui.dp(8), ui.dp(2), ui.dp(8), ui.dp(2))
        setTextColor(TagPalette.text(context, LineMarks.slot(tag)))
        val pill = GradientDrawable().apply { cornerRadius = ui.dp(10).toFloat(); setColor(TagPalette.tint(context, LineMarks.slot(tag))) }
        background = pill
        val info = TagsStore.cached(context)?.tag(tag)
        info?.let { accessibilityDelegate = TagAccessibilityDelegate(this, this@TranscriptActivity, it) }
        setOnTouchListener(TagChipTouchListener(Ref.LongRef(), Ref.FloatRef(), Ref.FloatRef(), Ref.BooleanRef(), Runnable { pill.alpha = 96 },
            ViewConfiguration.getLongPressTimeout(), object : kotlin.jvm.functions.Function0<Any?> { override fun invoke(): Any? = info?.let { ThemeMarks.explain(this@apply, ui, it) } ?: playFrom(seg) },
            Ref.BooleanRef(), this, pill,
            object : kotlin.jvm.functions.Function0<Any?> { override fun invoke(): Any? = if (readOnly) null else tagRange(SegmentTagsFlow(this@TranscriptActivity), rangeOf(seg), tag, false) }))
    }

    private fun scrollTo(v: View) { scroll.post { scroll.smoothScrollTo(0, v.top + lines.top) } }

    // ── Recherche ────────────────────────────────────────────────────────────

    /** Surligne les occurrences de la recherche ; [follow] amène la courante à l'écran. */
    fun runFind(follow: Boolean) {
        var total = 0
        val hits = mutableListOf<TextView>()
        for ((_, tv) in lineViews) {
            val text = tv.text.toString()
            val ranges = if (query.isBlank()) emptyList() else FindInText.matches(text, query)
            val span = SpannableString(text)
            ranges.forEach {
                span.setSpan(BackgroundColorSpan(Color.YELLOW), it.first, it.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                hits += tv
            }
            total += ranges.size
            tv.text = span
        }
        if (total > 0) findIndex = Math.floorMod(findIndex, total)
        found.visibility = if (query.isBlank()) View.GONE else View.VISIBLE
        found.text = FindInText.count(findIndex, total, query)
        if (follow && hits.isNotEmpty()) scrollTo(hits[findIndex])
    }

    // ── Lecture ──────────────────────────────────────────────────────────────

    private fun playFrom(seg: ServerApi.Segment) {
        lifecycleScope.launch {
            if (!audio.ready && !mayFetch()) return@launch
            if (!audio.ready) showPlayer(PlayerStatus.Phase.CHECKING)
            val failure = withContext(Dispatchers.IO) { audio.load(this@TranscriptActivity::fetchAudio) }
            showPlayer(if (failure == null) PlayerStatus.Phase.READY else PlayerStatus.Phase.FAILED, failure = failure)
            if (failure != null) { Notice.failed(this@TranscriptActivity, failure.line); return@launch }
            audio.play(PlayerMath.segmentMs(seg.start, audio.durationMs), seg.end?.let { PlayerMath.segmentMs(it, audio.durationMs) })
            playButton.text = L.t(R.string.transcript_activity_pause)
        }
    }

    private fun togglePlay() {
        if (audio.ready) { audio.toggle(); return }
        transcript?.segments?.firstOrNull()?.let(::playFrom)
    }

    // ── Voix ─────────────────────────────────────────────────────────────────

    private fun speakerMenu(key: String, name: String, guess: ServerApi.SpeakerGuess?, hint: String?) {
        if (readOnly) return
        val items = mutableListOf(L.t(R.string.transcript_activity_renommer_voix) to { askSpeakerName(key, name) },
            L.t(R.string.transcript_activity_fusionner_voix) to { askMerge(key) })
        if (guess != null) {
            items += L.t(R.string.transcript_activity_oui_cest, guess.name) to { renameSpeaker(key, guess.name, true) }
            items += L.t(R.string.transcript_activity_non_pas, guess.name) to { dismissGuess(key, guess.name) }
        }
        if (hint != null) items += L.t(R.string.transcript_activity_ecarter_lindice) to { dismissHint(key, hint) }
        items += itsMeItems(key, name)
        voiceInvite(key, name)?.let { items += it to { startActivity(InvitesActivity.forVoice(this, id, key, name)) } }
        AlertDialog.Builder(this).setTitle(name)
            .setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }.show()
    }

    /** Demande un texte dans une fenêtre ; [done] le reçoit, rogné, s'il n'est pas vide. */
    internal fun askText(title: String, initial: String = "", message: String? = null, ok: String? = null, done: (String) -> Unit) {
        val field = EditText(this).apply { setText(initial) }
        val dialog = AlertDialog.Builder(this).setTitle(title).setMessage(message).setView(field)
        if (ok == null) dialog.setPositiveButton(android.R.string.ok) { _, _ -> field.text.toString().trim().takeIf { it.isNotEmpty() }?.let(done) }
        else dialog.setPositiveButton(ok) { _, _ -> field.text.toString().trim().takeIf { it.isNotEmpty() }?.let(done) }
        dialog.setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun askSpeakerName(key: String, current: String) =
        askText(L.t(R.string.transcript_activity_renommer_voix), current) { if (it != current) nameVoice(key, it, true, current) }

    /** Nomme la voix [key] partout dans l'enregistrement. */
    fun renameSpeaker(key: String, name: String, fromGuess: Boolean) {
        val now = System.currentTimeMillis()
        persisted.add("speaker:$key", LocalChanges.Change.Speaker(key, name), now, false)
        redraw()
        lifecycleScope.launch {
            val (err, _) = withContext(Dispatchers.IO) {
                ServerApi(settings.baseUrl, settings.deviceToken).renameSpeakersWithStates(id, mapOf(key to name), fromGuess)
            }
            settle("speaker:$key", now, err)
        }
    }

    private fun dismissGuess(key: String, name: String) {
        val now = System.currentTimeMillis()
        persisted.add("dismiss:$key", LocalChanges.Change.Dismiss(key, name), now, false)
        redraw()
        lifecycleScope.launch {
            val err = withContext(Dispatchers.IO) { ServerApi(settings.baseUrl, settings.deviceToken).dismissSpeakerGuess(id, key, name) }
            settle("dismiss:$key", now, err)
        }
    }

    private fun dismissHint(key: String, hint: String) {
        val now = System.currentTimeMillis()
        val change = LocalChanges.Change.Dismiss(SpeakerHints.dismissKey(key), hint)
        persisted.add(change.key, change, now, false)
        redraw()
        lifecycleScope.launch {
            val err = withContext(Dispatchers.IO) { dismissHintError(ServerApi(settings.baseUrl, settings.deviceToken), id, key) }
            settle(change.key, now, err)
        }
    }

    private fun askMerge(from: String) {
        val t = transcript ?: return
        val v = view()
        val targets = Voices.mergeTargets(from, t.segments, v.speakers, v.merges)
        if (targets.isEmpty()) return
        AlertDialog.Builder(this).setTitle(L.t(R.string.transcript_activity_fusionner_voix))
            .setItems(targets.map { it.name }.toTypedArray()) { _, i -> confirmMerge(from, targets[i].key) }.show()
    }

    /** Fond la voix [from] dans [into]. */
    fun merge(from: String, into: String) {
        val now = System.currentTimeMillis()
        persisted.add("merge:$from", LocalChanges.Change.Merge(from, into), now, false)
        redraw()
        lifecycleScope.launch {
            val err = withContext(Dispatchers.IO) { ServerApi(settings.baseUrl, settings.deviceToken).mergeSpeakers(id, from, into) }
            settle("merge:$from", now, err)
        }
    }

    /** Donne la ligne [seg] (et la suite de la réplique) à une nouvelle voix [into]. */
    fun split(seg: ServerApi.Segment, into: String) {
        val from = Voices.key(seg) ?: return
        lifecycleScope.launch {
            val (err, _) = withContext(Dispatchers.IO) { ServerApi(settings.baseUrl, settings.deviceToken).splitSpeaker(id, seg.index, from, into) }
            if (err != null) Notice.failed(this@TranscriptActivity, TranscriptActions.saveFailed(err)) else load(currentMode, true)
        }
    }

    /** Après l'envoi d'un changement local : marqué envoyé et relu, ou retiré s'il est refusé. */
    internal suspend fun settle(key: String, at: Long, err: String?) {
        if (err == null) {
            persisted.markSent(key, at)
            load(currentMode, true)
        } else {
            if (SealedEdits.isRefusal(err) || !err.contains(L.t(R.string.direct_mode_conclave_injoignable))) persisted.refused(key)
            redraw()
            Notice.failed(this, TranscriptActions.saveFailed(err))
        }
    }

    // ── Lignes ───────────────────────────────────────────────────────────────

    internal fun lineMenu(seg: ServerApi.Segment) {
        val items = mutableListOf<Pair<String, () -> Unit>>(
            L.t(R.string.transcript_activity_ecouter) to { playFrom(seg) },
        )
        if (!readOnly) {
            items.add(0, L.t(R.string.transcript_activity_modifier_ligne) to { askEdit(seg) })
            items += L.t(R.string.transcript_activity_autre_voix) to { askSplit(seg) }
        }
        items += layerLineItems(seg)
        items += keepItems(seg)
        AlertDialog.Builder(this).setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }.show()
    }

    private fun askEdit(seg: ServerApi.Segment) = editLineSheet(seg)

    /** Remplace le texte de la ligne [seg]. */
    fun editLine(seg: ServerApi.Segment, text: String) {
        val edit = Voices.edit(seg, text, null) ?: return
        val now = System.currentTimeMillis()
        val change = LocalChanges.Change.Edit(edit)
        persisted.add(change.key, change, now, false)
        redraw()
        learnCorrections(CorrectionLog.lineEntries(seg.text, text, id, seg.index, "line", java.time.Instant.now().toString()))
        lifecycleScope.launch {
            val err = withContext(Dispatchers.IO) {
                ServerApi(settings.baseUrl, settings.deviceToken).proposeAndAccept(id, settings.pairing?.deviceName ?: "android", listOf(edit), null)
            }
            settle(change.key, now, err)
        }
    }

    private fun askSplit(seg: ServerApi.Segment) = askText(L.t(R.string.transcript_activity_autre_voix)) { planSplit(seg, it) }

    // ── Suivi (mise à jour après correction) ─────────────────────────────────

    /** Relit l'état du suivi depuis la fiche du serveur. */
    fun refreshFollows() {
        lifecycleScope.launch {
            val raw = withContext(Dispatchers.IO) { runCatching { recordingBody() }.getOrNull() } ?: return@launch
            if (isFinishing || isDestroyed) return@launch
            follows = FollowPrompt.state(raw)
            showFollowStates()
            val s = follows ?: return@launch
            val wait = FollowPrompt.waitMs(s, System.currentTimeMillis())
            if (s.updating || wait != null) FollowWatchLoop(s, wait, this@TranscriptActivity, id).execute(this)
        }
    }

    /** Montre l'état du suivi (mise à jour en cours, proposition à confirmer). */
    fun showFollowStates() {
        val s = follows
        val shown = FollowPrompt.shown(s, null)
        val line = when {
            shown.updating -> L.t(R.string.transcript_activity_mise_jour_en_cours)
            shown.proposal != null -> L.t(R.string.transcript_activity_proposition_attente)
            else -> null
        }
        if (::status.isInitialized) postStatus("follow", line)
    }

    // ── Correction par l'assistant ───────────────────────────────────────────

    /** Le corps de la correction en cours (GET /correct). */
    fun correctionBody(): String =
        ServerApi(settings.baseUrl, settings.deviceToken).call("GET", Correct.path(id)).body.orEmpty()

    private fun askCorrection() = correctSheet()

    internal suspend fun showProposal(given: String?) {
        val body = given ?: withContext(Dispatchers.IO) { runCatching { fetchCorrectionBody(this@TranscriptActivity) }.getOrNull() }
        val p = followCorrection(Correct.proposal(body))
        if (p?.failed == true) return
        if (p == null && given == null) { Notice.toast(this, NoticeTarget.Texts.CORRECTION_GONE); return }
        if (p == null || p.items.isEmpty()) { Notice.toast(this, L.t(R.string.correct_aucun_changement_texte)); return }
        val labels = p.items.map { "${it.heading()}: ${listOfNotNull(it.beforeShown(), it.afterShown()).joinToString(" → ")}" }
        AlertDialog.Builder(this).setTitle(Correct.PROPOSED).setItems(labels.toTypedArray(), null)
            .setPositiveButton(L.t(R.string.transcript_activity_appliquer)) { _, _ -> decideCorrection(true, p.items.indices.toList()) }
            .setNegativeButton(L.t(R.string.transcript_activity_refuser)) { _, _ -> decideCorrection(false, emptyList()) }.show()
    }

    private fun decideCorrection(apply: Boolean, accept: List<Int>) {
        lifecycleScope.launch {
            val api = ServerApi(settings.baseUrl, settings.deviceToken)
            val raw = withContext(Dispatchers.IO) {
                if (apply) api.call("POST", Correct.applyPath(id), Correct.applyBody(accept)) else api.call("POST", Correct.dismissPath(id), "{}")
            }
            if (raw.error != null) Notice.failed(this@TranscriptActivity, raw.error)
            else if (apply) { summaryStale = true; discoverModes(); load(Correct.MODE, true) }
        }
    }

    /** L'historique des corrections de cet enregistrement, ou null. */
    fun correctedHistoryEntries(ctx: Context): List<Correct.Entry>? = CorrectedHistoryLoader(this).load()

    /** Une ligne de l'historique dans [list] ; un appui sur une version passée ([entry]) l'ouvre et propose de la rétablir. */
    fun correctedHistoryRow(list: LinearLayout, activity: TranscriptActivity, who: String, text: String, entry: String? = null) {
        list.addView(TextView(activity).apply {
            this.text = "$who\n$text"; setPadding(0, ui.dp(6), 0, ui.dp(6))
            if (entry != null) setOnClickListener { openPastVersion(entry, this.text) }
        })
    }

    private fun history() {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16)) }
        list.addView(TextView(this).apply { text = Correct.HISTORY; textSize = 18f })
        val sheet = BottomSheetDialog(this)
        sheet.setContentView(ScrollView(this).apply { addView(list) })
        sheet.show()
        lifecycleScope.launch { loadCorrectedHistory(sheet, list) }
    }

    /** Revient à la version [entry] de l'historique. */
    fun restore(entry: String) {
        lifecycleScope.launch {
            val raw = withContext(Dispatchers.IO) {
                ServerApi(settings.baseUrl, settings.deviceToken).call("POST", Correct.restorePath(id), Correct.restoreBody(entry))
            }
            if (raw.error != null) Notice.failed(this@TranscriptActivity, raw.error) else load(currentMode, true)
        }
    }

    /** La correction corrigée [correctedReady] est arrivée : on le signale. */
    fun drawCorrectedReady() {
        val rows = correctedRows
        if (correctedReady != null) postStatus(Correct.MODE, when {
            rows != null -> CorrectionDiff.changes(rows).let { L.plural(R.plurals.transcript_activity_corrigee_changements, it, it) }
            else -> L.t(R.string.transcript_activity_version_corrigee_prete)
        })
    }

    // ── Renommer ─────────────────────────────────────────────────────────────

    private fun askRename() {
        val old = title.text.toString()
        askText(L.t(R.string.transcript_activity_renommer_lenregistrement), old) { new ->
            if (new == old) return@askText
            title.text = new
            val offer = ReplaceOffer.offer(old, new, transcript?.segments?.map { it.text }.orEmpty())
            lifecycleScope.launch {
                applyTitleRename(this@TranscriptActivity, id, new, old, offer, ServerApi(settings.baseUrl, settings.deviceToken), applicationContext)
                if (sealed) systems.belvivio.app.recordings.SealedTitles.retitle(applicationContext, id, new)
            }
        }
    }

    private fun askReplace() = replaceSheet()

    /** Remplace [from] par [to] dans tout l'enregistrement (texte, titre, résumé). */
    fun replaceEverywhere(from: String, to: String) {
        val now = System.currentTimeMillis()
        val change = LocalChanges.Change.Rename(from, to)
        persisted.add(change.key, change, now, false)
        lifecycleScope.launch {
            val raw = withContext(Dispatchers.IO) {
                ServerApi(settings.baseUrl, settings.deviceToken).call("POST", RenameEverywhere.path(id), RenameEverywhere.body(from, to, false))
            }
            val answer = raw.body?.let { RenameEverywhere.answer(it) }
            if (raw.error != null || answer == null) { persisted.refused(change.key); Notice.failed(this@TranscriptActivity, TranscriptActions.saveFailed(raw.error ?: "")) }
            else { persisted.markSent(change.key, now); Notice.done(this@TranscriptActivity, ReplaceOffer.question(ReplaceOffer.Span(from, to), answer.counts)); load(currentMode, true) }
        }
    }

    // ── Documents ────────────────────────────────────────────────────────────

    internal suspend fun loadRecaps() {
        val got = withContext(Dispatchers.IO) {
            runCatching { ServerApi(settings.baseUrl, settings.deviceToken).fetchRecaps(id) }.getOrNull()
        } ?: return
        recaps = withAsked(RecapList.of(got.recaps, got.recap))
        drawDocs()
        val docs = recaps
        lifecycleScope.launch(Dispatchers.IO) { warmDocs(docs, applicationContext, id) }
    }

    private fun drawDocs() = drawDocuments(docsBox)

    /** Demande un document (compte rendu, synthèse ...) au serveur. */
    fun request(request: ServerApi.RecapRequest) {
        lifecycleScope.launch {
            val asked = documentAsked(request).also { drawDocs() }
            val got = askDocument(request)
            documentAnswered(asked, got)
            drawDocs()
            if (got.error != null) return@launch
            if (request.keepAsTemplate) request.consigne?.let { requestSentNotice(this@TranscriptActivity, ServerApi(settings.baseUrl, settings.deviceToken), it) }
        }
    }

    private fun askRecap() {
        val formats = RecapList.offered(readOnly, sealed)
        val labels = formats.map { it.label } + listOfNotNull(L.t(R.string.template_sheet_depuis_modele).takeIf { !readOnly })
        AlertDialog.Builder(this).setTitle(L.t(R.string.transcript_activity_document))
            .setItems(labels.toTypedArray()) { _, i ->
                when {
                    i == formats.size -> TemplateSheet(this, ui, NotesApi(ServerApi(settings.baseUrl, settings.deviceToken)), RecapRequestForwarder(this)).show()
                    formats[i] == RecapDocument.Format.LIBRE -> askConsigne()
                    else -> RecapRequestForwarder(this)(ServerApi.RecapRequest(formats[i].id, null))
                }
            }.show()
    }

    /** Un document libre : sa consigne, gardée comme modèle si on le coche. */
    private fun askConsigne() {
        val field = EditText(this)
        val keep = MaterialCheckBox(this).apply { text = L.t(R.string.coffre_files_section_enregistrer_comme_modele) }
        AlertDialog.Builder(this).setTitle(RecapDocument.Format.LIBRE.label)
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(field); addView(keep) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                request(ServerApi.RecapRequest(RecapDocument.Format.LIBRE.id, field.text.toString(), keepAsTemplate = keep.isChecked))
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Ouvre le PDF du document [d] (gardé en cache) et montre ses pages. */
    fun openDocument(d: ServerApi.Recap) {
        lifecycleScope.launch {
            val file = documentFile(d) ?: return@launch
            val width = resources.displayMetrics.widthPixels.coerceAtLeast(320)
            val pages = withContext(Dispatchers.IO) { runCatching { RecapDocument.render(file, width, 0 until 20) }.getOrDefault(emptyList()) }
            val box = LinearLayout(this@TranscriptActivity).apply { orientation = LinearLayout.VERTICAL }
            pages.forEach { b -> box.addView(android.widget.ImageView(this@TranscriptActivity).apply { setImageBitmap(b); adjustViewBounds = true }) }
            AlertDialog.Builder(this@TranscriptActivity).setTitle(d.title ?: RecapDocument.Format.of(d.format).label)
                .setView(ScrollView(this@TranscriptActivity).apply { addView(box) })
                .setPositiveButton(L.t(R.string.document_activity_partager_compte_rendu)) { _, _ -> shareDocument(namedCopy(file, d)) }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
    }

    private fun shareDocument(file: File) {
        val uri = androidx.core.content.FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
    }

    /** Hauteur d'une page de document à l'écran, d'après la largeur (format A4). */
    fun estimatedPageHeight(): Int = (resources.displayMetrics.widthPixels * 297f / 210f).toInt()

    // ── Texte scellé ─────────────────────────────────────────────────────────

    /** Le texte scellé vient d'être ouvert avec consentement : on le relit, puis la version corrigée arrivée sous le verrou est offerte. */
    fun reveal() {
        load(currentMode, true)
        correctedReady?.let { mode -> lifecycleScope.launch { loadJob?.join(); offerCorrected(transcript, mode) } }
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    private fun actions() {
        val items = mutableListOf<Pair<String, () -> Unit>>()
        // Versions not read yet lock nothing.
        val locked = versions.isNotEmpty() && FastLock.locked(versions)
        if (!readOnly) {
            items += Correct.ACTION to if (locked) ::refuseFast else ::askCorrection
            items += Correct.HISTORY to ::history
            items += Correct.REPLACE to ::askReplace
            items += ShareConfirm.Action.ExternalLink.title to { LinkSheet.open(this, id) }
        }
        items += layerActions()
        items += L.t(R.string.transcript_activity_document) to if (locked) ::refuseFast else ::askRecap
        items += L.t(R.string.transcript_verify_encryption) to {
            val pending = AlertDialog.Builder(this).setTitle(L.t(R.string.transcript_verify_encryption))
                .setMessage(L.t(R.string.transcript_activity_chargement)).setPositiveButton(android.R.string.ok, null).show()
            lifecycleScope.launch { verifyEncryption(pending) }
        }
        items += L.t(R.string.group_sheets_partager_avec) to { shareSheet() }
        items += L.t(R.string.main_activity_copier) to { askCopy() }
        items += L.t(R.string.transcript_provenance) to { showProvenance() }
        items += L.t(if (hideFillers) R.string.transcript_activity_montrer_hesitations else R.string.transcript_activity_masquer_hesitations) to {
            hideFillers = !hideFillers; redraw()
        }
        items += L.t(R.string.transcript_activity_details) to {
            startActivity(Intent(this, RecordingDetailActivity::class.java).putExtra(RecordingDetailActivity.EXTRA_ID, id))
        }
        AlertDialog.Builder(this).setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }.show()
    }
}
