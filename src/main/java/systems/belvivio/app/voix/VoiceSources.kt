/*
 * The voice picker of the profile and invitation sheets: fetches VoixApi.picker, opens the sealed
 * recordings this device can read (SealedPicker), turns them into conversations (VoicePicker) and
 * shows one box per voice. The caller presets a voice, prefers a name (those voices come first),
 * reads the ticked voices with chosen() and, at the tap, which sealed recordings were opened here
 * with sealed. A search field narrows the list by title or by the projects in [people].
 */
package systems.belvivio.app.voix

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.Search
import systems.belvivio.app.ui.Ui

class VoiceSources(
    private val context: Context,
    private val ui: Ui,
    private val scope: CoroutineScope,
    private val mode: VoicePicker.Mode,
    private val people: Map<String, List<String>>,
    private val onPick: () -> Unit = {},
) {
    private var conversations: List<VoicePicker.Conversation> = emptyList()
    private val picked = linkedSetOf<Pair<String, String>>()
    private var wanted: Pair<String, String>? = null
    private var preferred: String? = null
    private var first: String? = null
    private var query = ""
    private var error: String? = null
    private var loaded = false
    private var job: Job? = null
    private val list = ui.column()

    /** The sealed recordings whose voices were opened on this device. */
    val sealed: Collection<String>
        get() = conversations.filter { it.sealed && it.opened }.map { it.recording }

    /** Ticks the voice [voice] of [rec] once the list is loaded, if it can be ticked. */
    fun preset(rec: String?, voice: String?) {
        wanted = if (rec != null && voice != null) rec to voice else null
    }

    /** The picker's view: the search field over the list; [recording] is shown first. */
    fun view(name: String?, recording: String? = null): View {
        preferred = name
        first = recording
        render()
        return ui.column().apply {
            addView(EditText(context).apply {
                hint = L.t(R.string.voice_sources_search)
                isSingleLine = true
                doAfterTextChanged { query = Search.fold(it?.toString()).trim(); render() }
            })
            addView(list)
        }
    }

    /** Fetches the picker and opens the sealed recordings, off the main thread. */
    fun load(settings: AppSettings) {
        job = scope.launch {
            val (result, local) = withContext(Dispatchers.IO) {
                val r = VoixApi(settings).picker()
                val recordings = r.value?.recordings.orEmpty()
                val held = SealedPicker.local(context, recordings)
                r to (held + SealedPicker.open(context, recordings, held))
            }
            error = result.error
            conversations = VoicePicker.fromPicker(result.value?.recordings.orEmpty(), local, mode)
            VoicePicker.preset(conversations, wanted?.first, wanted?.second)?.let { picked.add(it) }
            loaded = true
            render()
        }
    }

    /** Puts the voices named [name] (or suggested as such) first. */
    fun prefer(name: String?) {
        preferred = name
        render()
    }

    fun release() {
        job?.cancel()
    }

    /** The ticked voices, in list order. */
    fun chosen(): List<VoicePicker.Voice> = conversations.flatMap { it.voices }.filter { it.key in picked }

    private fun names(c: VoicePicker.Conversation, name: String?): Boolean =
        name != null && c.voices.any { VoicePicker.namesMe(it.name ?: it.suggestion, name) }

    private fun render() {
        list.removeAllViews()
        if (!loaded) {
            list.addView(ui.body(L.t(R.string.voice_sources_loading), size = 13f))
            return
        }
        val shown = conversations
            .filter { c -> query.isEmpty() || (listOf(c.title) + people[c.recording].orEmpty()).any { Search.fold(it).contains(query) } }
            .sortedBy { c -> if (c.recording == first) 0 else if (names(c, preferred)) 1 else 2 }
        if (shown.isEmpty()) list.addView(ui.empty(L.t(R.string.voice_sources_none), error))
        shown.forEach { c ->
            list.addView(ui.title(c.title, size = 15f).apply { setPadding(0, ui.dp(12), 0, 0) })
            list.addView(ui.body(VoicePicker.meta(c, c.at?.take(10), c.voices.count { it.key in picked }), size = 12f))
            c.voices.forEach { v ->
                list.addView(CheckBox(context).apply {
                    text = VoicePicker.shown(v) + "\n" + VoicePicker.voiceLine(v)
                    isChecked = v.key in picked
                    isEnabled = v.tickable
                    setOnCheckedChangeListener { _, on ->
                        if (on) picked.add(v.key) else picked.remove(v.key)
                        onPick()
                    }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        }
    }
}
