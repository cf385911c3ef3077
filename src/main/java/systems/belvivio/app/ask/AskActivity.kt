/*
 * Runs a question screen over the recordings. It checks the on-device model, the search index and
 * the microphone, then lets the user speak or type a question and streams back an answer with
 * numbered sources. Everything on screen comes from render(), which stops any running listener and
 * rebuilds the page from the current fields, so each change sets fields first and then calls
 * render(). The fields status, typing, typingWhy, pending and listener carry state between
 * redraws. Background work runs in lifecycleScope coroutines and a main-thread Handler poll, and
 * each checks that the activity is still alive before it touches views.
 */
package systems.belvivio.app.ask

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.mlkit.genai.common.DownloadStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L.locale
import systems.belvivio.app.L.t
import systems.belvivio.app.MainActivity
import systems.belvivio.app.NetworkWatch
import systems.belvivio.app.R
import systems.belvivio.app.home.Permissions
import systems.belvivio.app.interactive.InteractiveGate
import systems.belvivio.app.notices.FicheFocus
import systems.belvivio.app.record.LiveLanguage
import systems.belvivio.app.record.LiveSettings
import systems.belvivio.app.recorder.TranscriptActivity
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.StatusShimmer
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.Unavailable

/**
 * Answers questions about the recordings, asked by voice or typed.
 */
class AskActivity : ReglagesScreen() {
    /**
     * Stays null until the first check() returns, and render() shows only a waiting view while it
     * is null; it is also set directly to DOWNLOADING by download().
     */
    var status: AskModelState? = null
    /**
     * Copied from question()'s argument on each redraw, and read later by ask() to choose between
     * writing an answer and listing sources only.
     */
    private var answers = true
    /**
     * The container that ask() clears and fills; ask() does nothing while it is null, which is why
     * question() creates it before using pending.
     */
    private var answerBox: LinearLayout? = null
    private var input: TextInputEditText? = null
    /**
     * The running retrieval and answer coroutine; a new question cancels it first so two answers
     * never stream into the same box.
     */
    private var job: Job? = null
    /**
     * Written by watchIndex() with whether the index existed when polling was set up.
     */
    private var indexSeen: Boolean? = null
    /**
     * Bound to the main looper so the polling runnable can call render() directly; onDestroy()
     * clears it.
     */
    private val indexWatch = Handler(Looper.getMainLooper())
    /**
     * A question waiting to be asked once the field exists: from the launching intent, or the
     * final text of a spoken question.
     */
    private var pending: String? = null
    /**
     * The one active listener, or null; every path that redraws or leaves the screen stops it
     * first.
     */
    private var listener: AskListener? = null

    /** True while the listening view is on screen. */
    private var listenShown = false

    /** True when the typed field is shown instead of the listener. */
    private var typing = false

    /** Why typing was forced, shown as a reason line above the field. */
    private var typingWhy: AskEntry.Typing? = null

    /** Set when the question field should take focus on the next render. */
    private var focusField = false

    /** True while the microphone permission request is open. */
    private var micAsking = false
    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * starts. On a grant, the typing flags are cleared so the next render() chooses listening; on
     * a refusal, render() asks entry() again, which gives the reason for typing.
     */
    private val micRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        micAsking = false
        if (granted) {
            typing = false
            typingWhy = null
        }
        render()
    }

    /**
     * render() runs once before the model status is known and draws only the waiting view. check()
     * then fills status and draws again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank or whitespace-only extra becomes null, so no empty question is asked.
        pending = intent.getStringExtra(EXTRA_QUESTION)?.trim()?.takeIf(String::isNotEmpty)
        render()
        check()
    }

    override fun onResume() {
        super.onResume()
        // The branches are tried in order and at most one runs, so a model that is not ready takes
        // priority over the microphone and listener cases.
        when {
            // The model may have changed state while the screen was away.
            status != null && status != AskModelState.READY -> check()

            // The microphone may have been allowed from the system settings.
            (typingWhy == AskEntry.Typing.MIC_REFUSED ||
             typingWhy == AskEntry.Typing.MIC_BLOCKED) && entry() == AskEntry.Start.Listen -> {
                typing = false
                typingWhy = null
                render()
            }

            // The listener was stopped on pause; draw it again.
            listenShown && listener == null && status == AskModelState.READY -> render()
        }
    }

    /**
     * The microphone is released whenever the screen leaves the foreground. listenShown stays
     * true, so onResume() can draw the listener again.
     */
    override fun onPause() {
        super.onPause()
        listener?.stop()
        listener = null
    }

    /**
     * Queries the model state in a lifecycle coroutine. It uses the application context for the
     * query and skips the update if the activity is finishing or destroyed by the time the answer
     * comes back.
     */
    private fun check() {
        val app = applicationContext
        lifecycleScope.launch {
            val state = AskModel.status(app)
            // An unchanged state leaves the page, and the question already asked on it, as it is.
            if (!isFinishing && !isDestroyed && state != status) {
                status = state
                render()
            }
        }
    }

    /**
     * The screen passes a chain of gates in order: status unknown, index store unsupported,
     * feature turned off, index building or waiting, model unavailable, and finally how to take
     * the question. Each gate draws its message plus a way out and returns. Stopping the listener
     * first keeps at most one microphone session alive across redraws.
     */
    fun render() {
        listener?.stop()
        listener = null
        listenShown = false
        header(t(R.string.nav_recordings), "", t(R.string.ask_title))

        val state = status ?: run {
            content.addView(waiting(t(R.string.ask_title)))
            return
        }
        intro(t(R.string.ask_subtitle))

        // Draws nothing when indexLine() returns null, that is when the store is unsupported or
        // the feature is off.
        indexLine()?.let { content.addView(it) }

        if (!AskStore.supported) {
            unavailable(AskUnavailable.index())
            searchWord()
            return
        }
        if (!AskSettings.enabled(this)) {
            explain(t(R.string.ask_unavailable_off))
            content.addView(ui.buttons(ui.primary(t(R.string.ask_turn_on)) { turnOn() }))
            searchWord()
            return
        }

        // Each full redraw past the setting gate queues index work and restarts the index poll, so
        // both follow the current settings.
        AskIndexWorker.enqueue(this)
        watchIndex()
        val building = AskIndexer.Progress.read(this)
        when (InteractiveGate.block(
            true,
            AskStore.exists(this),
            building.running,
        )) {
            InteractiveGate.Block.INDEX_BUILDING -> {
                // The percentage comes from the indexed and total counts in the stored progress.
                val shown = InteractiveGate.percent(building.indexed, building.total)
                content.addView(StatusShimmer(
                            this,
                            t(R.string.interactive_index_building, shown),
                        )
                    .also { it.setPadding(0, ui.dp(16), 0, 0) }
                )
                searchWord()
                return
            }
            InteractiveGate.Block.INDEX_WAITING -> {
                content.addView(ui.body(
                        t(if (NetworkWatch.isOnline(this)) R.string.voice_ask_empty
                          else R.string.interactive_index_waiting), size = 13f,
                    )
                    .also { it.setPadding(0, ui.dp(16), 0, 0) }
                )
                content.addView(ui.buttons(
                        ui.primary(t(R.string.interactive_index_now)) {
                            // The true argument is passed only from this button; render() then
                            // draws the screen again with the updated progress.
                            AskIndexWorker.enqueue(this, true)
                            render()
                        },
                        searchWordButton(),
                    )
                )
                return
            }
            else -> Unit
        }

        // A non-null reason means the model cannot answer. The field is still shown with
        // question(false), so a question only lists matching sources.
        val absent = AskAvailability.of(state)
        if (absent != null) {
            unavailable(AskUnavailable.of(this, absent) { download() })
            question(false)
            searchWord()
            return
        }

        // Listening is chosen only when no question is waiting and the user has not switched to
        // typing. A pending question always goes to the field so it can be asked at once.
        if (pending == null && !typing) {
            when (val start = entry()) {
                AskEntry.Start.Listen -> {
                    listen()
                    return
                }

                AskEntry.Start.AskMic -> {
                    // render() can run again while the system dialog is open; micAsking stops a
                    // second request from launching on top of it.
                    if (!micAsking) {
                        micAsking = true
                        Permissions.markAsked(
                            this, Permissions.permissions(Permissions.Kind.MICROPHONE)
                        )
                        micRequest.launch(Manifest.permission.RECORD_AUDIO)
                    }
                    // Nothing below the intro is drawn while the dialog is up; the micRequest
                    // callback draws the screen again with the result.
                    return
                }

                is AskEntry.Start.Type -> {
                    // Both flags are saved so later redraws keep the field and its reason without
                    // asking entry() again.
                    typing = true
                    typingWhy = start.why
                }
            }
        }

        typingWhy?.let { reasonLine(it) }

        question(true)

        // The button back to the microphone is offered only when entry() would start listening
        // right now.
        val micButton = if (entry() == AskEntry.Start.Listen) {
            ui.text(t(R.string.ask_mic_start)) {
                typing = false
                typingWhy = null
                render()
            }
        } else null
        val buttons = listOfNotNull(micButton, searchWordButton())
        content.addView(ui.buttons(*buttons.toTypedArray()))
    }

    /**
     * Polls until the index exists or starts building, then draws the
     * screen again.
     */
    private fun watchIndex() {
        // Clears any earlier poll first, so repeated render() calls leave a single pending
        // runnable.
        indexWatch.removeCallbacksAndMessages(null)
        indexSeen = AskStore.exists(this)
        if (indexSeen == true) return
        // Checks every 2,000 ms. It stops and redraws as soon as the index exists or a build is
        // running; otherwise it schedules itself again. A redraw then calls watchIndex() again and
        // starts fresh.
        indexWatch.postDelayed(object : Runnable {
            override fun run() {
                if (isFinishing || isDestroyed) return
                if (AskStore.exists(this@AskActivity)) render()
                else if (AskIndexer.Progress.read(this@AskActivity).running) render()
                else indexWatch.postDelayed(this, 2_000)
            }
        }, 2_000)
    }

    /**
     * Chooses how to take the question from four inputs: the platform SDK level, the on-device
     * live setting, the current microphone permission state, and whether the permission was asked
     * for before.
     */
    private fun entry(): AskEntry.Start = AskEntry.start(
        Build.VERSION.SDK_INT,
        LiveSettings.onDevice(this),
        Permissions.state(this, Permissions.Kind.MICROPHONE),
        Permissions.askedBefore(this, Manifest.permission.RECORD_AUDIO),
    )

    /**
     * Draws the reason for typing and, when AskEntry.fix gives a remedy, a button for it. Both
     * remedies go through fixMic(), which acts on the permission state at the moment of the tap.
     */
    private fun reasonLine(why: AskEntry.Typing) {
        content.addView(ui.body(AskEntry.reason(why), size = 13f)
            .also { it.setPadding(0, ui.dp(12), 0, 0) })

        val button = when (AskEntry.fix(why)) {
            AskEntry.Fix.NONE -> null
            AskEntry.Fix.ASK_MIC -> ui.text(t(R.string.ask_fix_mic)) { fixMic() }
            AskEntry.Fix.OPEN_SETTINGS -> ui.text(t(R.string.ask_fix_settings)) { fixMic() }
        } ?: return
        content.addView(ui.buttons(button, top = 4))
    }

    /** Acts on the microphone permission's current state. */
    private fun fixMic() {
        // The state is read at the moment of the tap, so a permission granted in the system
        // settings since the last redraw goes straight back to listening.
        val granted = Permissions.state(this, Permissions.Kind.MICROPHONE)
        when (granted) {
            Permissions.State.GRANTED -> {
                typing = false
                typingWhy = null
                render()
            }

            Permissions.State.ASK -> {
                // Set here as in render(), so a redraw while the dialog is open does not launch a
                // second request.
                micAsking = true
                Permissions.markAsked(
                    this, Permissions.permissions(Permissions.Kind.MICROPHONE)
                )
                micRequest.launch(Manifest.permission.RECORD_AUDIO)
            }

            Permissions.State.BLOCKED -> {
                // Wrapped in runCatching so a settings intent that cannot be opened is ignored
                // instead of crashing the screen.
                runCatching {
                    startActivity(Permissions.settingsIntent(this, Permissions.Kind.MICROPHONE))
                }
            }
        }
    }

    /**
     * The choice is saved at once on the main thread. The follow-up change runs on the IO
     * dispatcher, and only after it finishes does the screen redraw, so the next render() sees the
     * feature as on.
     */
    private fun turnOn() {
        val app = applicationContext
        AskSettings.choose(app, true)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { AskSettings.changed(app, true) }
            if (!isFinishing && !isDestroyed) render()
        }
    }

    private fun searchWordButton() = ui.text(t(R.string.ask_search_word)) { openSearch() }

    private fun searchWord() {
        content.addView(ui.buttons(searchWordButton()))
    }

    private fun openSearch() {
        listener?.stop()
        listener = null
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and clears what
        // is stacked above it, instead of opening a second copy; finish() then closes this screen.
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("systems.belvivio.app.extra.SEARCH_WORD", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    /** The listening language; `AUTO` resolves to the starting language. */
    private fun language(): String {
        // For example, with AUTO chosen and a starting language set, the tag of the starting
        // language is returned.
        val chosen = LiveSettings.language(this)
        val resolved = if (chosen == LiveLanguage.AUTO) LiveSettings.start(this) else chosen
        return resolved.tag
    }

    /**
     * Shows the listening view and starts the listener. Tapping the mic or
     * the state line toggles listening.
     */
    private fun listen() {
        // Set before any view is built so onResume() can tell that listening was on screen when
        // the listener was stopped in onPause().
        listenShown = true
        val catchSize = ui.dp(64)
        val ringSize = ui.dp(96)

        // Aura behind the mic, scaled with the voice level.
        val aura = View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Keeps the RGB of the action color and replaces its alpha byte with 0x24, about
                // 14% opacity, so the aura is a faint tint of the mic color.
                setColor(ui.color(R.color.action) and 0x00ffffff or 0x24000000)
            }
            // 0.72 is the resting scale: the 96 dp aura then spans about 69 dp, just beyond the 64
            // dp mic button.
            scaleX = 0.72f
            scaleY = 0.72f
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val micView = ImageView(this).apply {
            setImageResource(R.drawable.ic_meta_mic)
            imageTintList = ColorStateList.valueOf(ui.color(R.color.on_action))
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Pads the 64 dp button so its icon is drawn 32 dp wide: (64 - 32) / 2 = 16 dp on each
            // side.
            val pad = (catchSize - ui.dp(32)) / 2
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ui.color(R.color.action))
            }
            contentDescription = t(R.string.ask_mic_stop)
        }
        val ring = FrameLayout(this).apply {
            addView(aura, FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER))
            addView(micView, FrameLayout.LayoutParams(catchSize, catchSize, Gravity.CENTER))
        }

        val state = ui.body(t(R.string.ask_listening), size = 14f).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val hint = ui.body(t(R.string.ask_listening_hint), true, 20f).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, ui.dp(16), 0, 0)
        }

        val stage = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, ui.dp(32), 0, 0)
            addView(ring, LinearLayout.LayoutParams(ringSize, ringSize))
            addView(state, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(12) })
            addView(hint, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
            // Leaves listening for the field, and focusField makes question() raise the keyboard
            // on the next draw.
            addView(ui.text(t(R.string.ask_write_instead)) {
                typing = true
                typingWhy = null
                focusField = true
                render()
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(20) })
            addView(
                searchWordButton(),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        content.addView(stage, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))

        val animates = Ui.animates(this)

        // Returns the view to a resting state showing the given line: the mic is described as
        // "start" again and the aura goes back to its resting scale.
        fun idle(line: String) {
            state.text = line
            micView.contentDescription = t(R.string.ask_mic_start)
            aura.animate().cancel()
            aura.scaleX = 0.72f
            aura.scaleY = 0.72f
        }

        // Creates a new listener on each start, with four callbacks: voice level, partial text,
        // final text and failure. The listener is stored only after start() returns.
        fun begin() {
            state.text = t(R.string.ask_listening)
            micView.contentDescription = t(R.string.ask_mic_stop)
            val started = AskListener(
                this,
                language(),
                { level ->
                    val to = 0.72f + level * 0.28f
                    // Without animations, the scale is set directly, so the aura still follows the
                    // voice.
                    if (animates) aura.animate().scaleX(to).scaleY(to).setDuration(LEVEL_MS).start()
                    else { aura.scaleX = to; aura.scaleY = to }
                },
                { text ->
                    hint.text = text
                    hint.setTextColor(ui.color(R.color.text_primary))
                },
                { said ->
                    listener = null
                    // A blank result stays on the listening view. Anything said becomes the
                    // pending question and switches to the field, where question() asks it at
                    // once.
                    if (said.isBlank()) idle(t(R.string.ask_nothing_heard))
                    else {
                        pending = said
                        typing = true
                        typingWhy = null
                        render()
                    }
                },
                { fail ->
                    listener = null
                    // AskEntry.afterError sorts a failure into silence, which stays on the
                    // listening view, or a reason to fall back to typing, which redraws with the
                    // field.
                    when (val next = AskEntry.afterError(fail)) {
                        AskEntry.AfterError.Silence -> idle(t(R.string.ask_nothing_heard))
                        is AskEntry.AfterError.Type -> {
                            typing = true
                            typingWhy = next.why
                            render()
                        }
                    }
                },
            )
            started.start()
            listener = started
        }

        // Three cases: listening with speech heard ends the session and delivers the text;
        // listening with nothing heard stops and shows "nothing heard"; not listening starts a new
        // session.
        fun toggle() {
            val running = listener
            when {
                // Stopping before anything was heard returns to idle.
                running?.listening == true && running.heard -> running.finish()
                running?.listening == true -> {
                    running.stop()
                    listener = null
                    idle(t(R.string.ask_nothing_heard))
                }
                else -> begin()
            }
        }
        // The ring and the state line share one action, so tapping either one toggles.
        val press: () -> Unit = { toggle() }
        ui.tappable(ring, press)
        ui.tappable(state, press)

        // Listening starts as soon as the view is drawn, with no tap needed.
        begin()
    }

    private fun unavailable(state: Unavailable) {
        content.addView(
            systems.belvivio.app.ui.unavailable(ui, t(R.string.ask_title), state,
                R.drawable.ic_sparkle),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = ui.dp(12) },
        )
    }

    /** How much of the collection has been indexed. */
    private fun indexLine(): View? {
        // Hidden under the same conditions that make render() stop before the index gate.
        if (!AskStore.supported || !AskSettings.enabled(this)) return null
        val progress = AskIndexer.Progress.read(this)
        val text = when {
            progress.running -> {
                StatusShimmer(this, t(R.string.ask_index_building)).apply {
                    textSize = 13f
                }
            }

            // A finished run with a total of 0 reports an empty collection rather than "0 of 0".
            progress.total == 0 -> ui.body(t(R.string.ask_index_empty), size = 13f)
            else -> ui.body(t(R.string.ask_index_state,
                progress.indexed, progress.total), size = 13f)
        }
        return text.also { it.setPadding(0, ui.dp(8), 0, 0) }
    }

    /**
     * Adds the question field and its button. With `answers` false the
     * question only lists the matching sources.
     */
    private fun question(answers: Boolean) {
        // Saved in the field because ask() runs later, from the button or the pending question,
        // and must know which mode was drawn.
        this.answers = answers
        val field = TextInputEditText(this)
        Ui.growing(field, 1, 4)
        pending?.let {
            field.setText(it)
            field.setSelection(it.length)
        }
        TextInputLayout(this, null,
                com.google.android.material.R.attr.textInputOutlinedStyle)
            .also { it.addView(field) }
            .also { Ui.placeholder(field, t(R.string.ask_question_hint)) }
            .let {
                content.addView(it, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = ui.dp(16) })
            }
        input = field

        // Consumed once, so later redraws do not raise the keyboard again. The keyboard request is
        // posted so it runs after the field is attached and focused.
        if (focusField) {
            focusField = false
            field.requestFocus()
            field.post {
                val keyboard = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                keyboard?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        val primary = ui.primary(
            t(if (answers) R.string.ask_send else R.string.ask_search_only),
        ) {
            // An empty or whitespace-only field does nothing when the button is tapped.
            field.text?.toString()?.trim()?.takeIf(String::isNotEmpty)?.let(::ask)
        }
        content.addView(ui.buttons(primary))

        answerBox = LinearLayout(this).also { box ->
            box.orientation = LinearLayout.VERTICAL
            content.addView(box, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }

        // Asked last, after answerBox exists, because ask() returns early without a box; pending
        // is cleared first so a redraw does not ask it twice.
        pending?.let {
            pending = null
            ask(it)
        }
    }

    /**
     * Retrieval runs on the Default dispatcher and any failure there becomes null. The answer is
     * then collected as a stream on the main thread, and the sources are appended below it in
     * every case that reaches the answer step.
     */
    private fun ask(question: String) {
        val box = answerBox ?: return
        val app = applicationContext
        job?.cancel()
        box.removeAllViews()
        // Hide the keyboard once the question is sent.
        input?.let { field ->
            field.clearFocus()
            val keyboard = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            keyboard?.hideSoftInputFromWindow(field.windowToken, 0)
        }
        val shimmer = StatusShimmer(this, t(R.string.ask_retrieving)).apply { setPadding(0, ui.dp(16), 0, 0) }
        box.addView(shimmer)

        job = lifecycleScope.launch {
            val retrieved = withContext(Dispatchers.Default) {
                runCatching {
                    val index = AskStore.loaded(app)
                    // The search goes on without a vector if encoding fails.
                    val vector = runCatching { AskEncoder.query(app, question) }.getOrNull()
                    val hits = AskSearch.rank(index, question, vector)
                    index to AskSearch.excerpts(index, hits)
                }.getOrNull()
            }
            // A failed retrieval becomes a null index with no excerpts, which leads to
            // noResult(null).
            val (index, excerpts) = retrieved ?: (null to emptyList())
            if (isFinishing || isDestroyed) return@launch
            if (index == null || excerpts.isEmpty()) {
                shimmer.still(noResult(index))
                return@launch
            }
            if (!answers) {
                box.removeView(shimmer)
                sources(box, index, excerpts)
                return@launch
            }
            // Retrieval is done; the answer is being written.
            shimmer.words(t(R.string.ask_writing))

            val out = ui.body("", false, 16f).apply {
                setTextIsSelectable(true)
                setPadding(0, ui.dp(16), 0, 0)
            }
            var shown = false
            var failed = false
            val text = StringBuilder()
            try {
                AskModel.answer(Ask.prompt(question, excerpts, locale())).collect { piece ->
                    if (!shown) {
                        shown = true
                        // The answer replaces the status line on its first piece.
                        box.removeView(shimmer)
                        box.addView(out, 0)
                    }
                    text.append(piece)
                    out.text = text
                }
            } catch (c: CancellationException) {
                // Rethrown so cancelling the job, by a new question or by onDestroy(), ends the
                // coroutine instead of being reported as a failed answer.
                throw c
            } catch (e: Exception) {
                // Keep what arrived; otherwise say that the answer failed.
                failed = true
                if (text.isEmpty()) shimmer.still(t(R.string.ask_answer_failed))
                else Notice.failed(this@AskActivity, t(R.string.ask_answer_failed))
            }
            if (text.isEmpty() && !failed) {
                shimmer.still(t(R.string.ask_answer_empty))
                // The shimmer is removed when the first piece arrives, so if every piece was empty
                // it has to be added back to show the empty message.
                if (shimmer.parent == null) box.addView(shimmer)
            }
            sources(box, index, excerpts)
        }
    }

    /**
     * For example, with a stored total of 40 and 25 recordings in the loaded index, it reports 25
     * of 40; with no index loaded, the count is taken as 0.
     */
    private fun noResult(index: AskStore.Loaded?): String {
        // Says so when only part of the recordings has been indexed.
        val running = AskIndexer.Progress.read(this)
        val indexed = index?.indexed ?: 0
        return if (running.total > 0 && indexed < running.total) {
            t(R.string.ask_no_result_partial, indexed, running.total)
        } else {
            t(R.string.ask_no_result)
        }
    }

    private fun sources(box: LinearLayout, index: AskStore.Loaded, excerpts: List<Ask.Excerpt>) {
        box.addView(ui.heading(t(R.string.ask_sources)))
        // Dates are formatted in the app's locale, and a date and a start time are joined by a
        // middle dot on the row's second line.
        val day = SimpleDateFormat("d MMM yyyy", locale())
        excerpts.forEachIndexed { i, excerpt ->
            val where = listOfNotNull(
                excerpt.date?.let { day.format(Date(it)) },
                excerpt.start?.let { t(R.string.ask_at, clock(it)) },
            ).joinToString(" \u00b7 ")
            // Date and time may both be missing; then the row has no second line.
            box.addView(ui.row(
                    title = "[${i + 1}] ${excerpt.title.ifBlank { t(R.string.ask_title) }}",
                    meta = where.ifEmpty { null },
                    chevron = true,
                    onClick = { open(index, excerpt) },
                )
            )
        }
    }

    private fun open(index: AskStore.Loaded, excerpt: Ask.Excerpt) {
        // An excerpt whose recording is absent from the loaded index does nothing when tapped.
        val record = index.records[excerpt.fiche] ?: return
        startActivity(TranscriptActivity.intent(this, excerpt.fiche,
            excerpt.title.takeIf(String::isNotBlank), null,
            listOf(record.mode))
            .putExtra("systems.belvivio.app.extra.RECORDING_FOCUS",
                FicheFocus.At(excerpt.start ?: 0.0, excerpt.turn).encode())
            .putExtra("systems.belvivio.app.extra.RECORDING_BACK", t(R.string.ask_title)))
    }

    /**
     * Shows the downloading state at once, then follows the download stream. Whatever the outcome,
     * the real model status is queried again before the final redraw.
     */
    private fun download() {
        val app = applicationContext
        status = AskModelState.DOWNLOADING
        render()

        lifecycleScope.launch {
            // A failed download is reported as a status, not only thrown.
            var rejected = false
            try {
                // A failure can arrive as a DownloadFailed status in the stream or as an
                // exception; both set the same flag.
                AskModel.download().collect { if (it is DownloadStatus.DownloadFailed) rejected = true }
            } catch (e: Throwable) {
                rejected = true
            }
            if (isFinishing || isDestroyed) return@launch
            if (rejected) Notice.failed(this@AskActivity, t(R.string.ask_download_failed))
            status = AskModel.status(app)
            render()
        }
    }

    /** Formats seconds as m:ss, or h:mm:ss from an hour on. */
    private fun clock(seconds: Double): String {
        // Fractions of a second are dropped. For example, 125.9 seconds gives 2:05 and 3725
        // seconds gives 1:02:05.
        val whole = seconds.toLong()
        return if (whole >= 3600) {
            "%d:%02d:%02d".format(whole / 3600, whole % 3600 / 60, whole % 60)
        } else {
            "%d:%02d".format(whole / 60, whole % 60)
        }
    }

    override fun onDestroy() {
        // Stops the index poll, the microphone and any streaming answer before the activity goes
        // away.
        indexWatch.removeCallbacksAndMessages(null)
        listener?.stop()
        listener = null
        job?.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_QUESTION = "systems.belvivio.app.extra.ASK_QUESTION"

        /** Duration of one level animation step, in milliseconds. */
        private const val LEVEL_MS = 100L

        /** Opens the screen, optionally with a question to ask at once. */
        fun open(context: Context, question: String? = null) {
            // A null question leaves the extra unset in effect, since onCreate() then reads null
            // and pending stays empty.
            context.startActivity(
                Intent(context, AskActivity::class.java)
                    .putExtra(EXTRA_QUESTION, question)
            )
        }
    }
}
