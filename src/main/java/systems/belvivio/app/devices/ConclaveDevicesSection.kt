/*
 * Shows the server's device listing as a section of views and lets the user rename editable
 * devices, applying each rename locally before the server answers. refresh fetches the listing off
 * the main thread, parses it and confirms it into the shared Optimistic state. draw rebuilds the
 * whole view from that state. send applies a change to the state, redraws, PATCHes it, records it
 * in the persisted layer on success, then redraws and refreshes. The loaded and loading flags are
 * only changed on the main thread, and in MINE mode drawing is replaced by the onChanged callback.
 */
package systems.belvivio.app.devices

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.devices.ConclaveDevices.Change
import systems.belvivio.app.devices.ConclaveDevices.Listing
import systems.belvivio.app.devices.ConclaveDevices.Row
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.holdPlace

class ConclaveDevicesSection(
  private val activity: AppCompatActivity,
  private val mode: Mode = Mode.CONCLAVE,
  /** Called once, when the first listing arrives. */
  private val onLoaded: () -> Unit = {}
) {
  enum class Mode { CONCLAVE, MINE }

  private val ui = Ui(activity)
  // Backed by the "conclave_devices" preferences of the application context, so every section
  // instance reads and writes the same stored changes.
  private val layer = Companion.layer(activity)
  // Starts from an empty listing; listing and showsDevices hide this placeholder until the first
  // fetch succeeds.
  private val state = Optimistic(
    Listing(emptyList(), null),
    layer
  )
  private val line = RunningLine(activity).also { holdPlace(it, false) }
  /** Called instead of drawing in [Mode.MINE]. */
  var onChanged: () -> Unit = {}

  /** False until the first fetch lands. */
  private var loaded = false

  // Null until a fetch has parsed, even though state always holds a value.
  val listing: Listing?
    get() = if (loaded) state.value else null

  /** True while a change to this device awaits the server. */
  fun pending(id: String): Boolean = state.pending("device:" + id)

  private fun api(): ServerApi {
    val s = AppSettings(activity)
    return ServerApi(s.baseUrl, s.deviceToken)
  }

  fun attach(parent: ViewGroup) {
    (view.parent as? ViewGroup)?.removeView(view)
    parent.addView(view)
    draw()
    refresh()
  }

  private var started = false
  /** Refreshes only the first time it is called. */
  fun start() {
    if (started) return
    started = true
    refresh()
  }

  private var loading = false
  /** Fetches the listing unless a fetch is running or the app is not configured; [done] runs either way. */
  fun refresh(done: (() -> Unit)? = null) {
    // A skipped fetch still runs done, so callers waiting on it are never left hanging.
    if (loading || !AppSettings(activity).isConfigured) return done?.invoke() ?: Unit
    loading = true
    // The running line shows only once rows are drawn.
    if (loaded) holdPlace(line, true)
    // The stamp is taken before the request, so the listing is confirmed against the state as it
    // stood when the fetch began.
    val stamp = state.stamp()
    activity.lifecycleScope.launch {
      val envelope = withContext(Dispatchers.IO) {
        // Any exception from the call becomes null and is handled like a server error.
        runCatching { api().call("GET", "/api/conclave/devices") }.getOrNull()
      }
      // lifecycleScope resumes on the main thread, so the flags and views are touched there.
      loading = false
      holdPlace(line, false)
      // The body is parsed only when the envelope has no error. A failed or unparsable fetch
      // leaves the state as it was, though draw still runs.
      val parsed = envelope?.body
        ?.takeIf { envelope.error == null }
        ?.let { runCatching { ConclaveDevices.parse(it) }.getOrNull() }
      parsed?.let {
        state.confirm(it, stamp)
        // onLoaded fires only on the first successful parse, never on later refreshes.
        if (!loaded) {
          loaded = true
          onLoaded()
        }
      }
      draw()
      done?.invoke()
    }
  }

  val view: LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

  val showsDevices: Boolean
    get() = loaded

  private fun draw() {
    view.removeAllViews()
    if (mode == Mode.MINE) {
      // A finishing activity gets no callback.
      if (!activity.isFinishing) onChanged()
      return
    }
    if (!loaded) return
    val listing = state.value
    view.addView(ui.heading(PLUGGED_TITLE))
    // -1 is MATCH_PARENT: the running line spans the width at 2dp high.
    view.addView(line, LinearLayout.LayoutParams(-1, ui.dp(2)))

    if (listing.plugged.isEmpty()) {
      view.addView(
        ui.body(L.t(R.string.conclave_devices_section_aucun_branche), size = 13f).padTop(4)
      )
    } else {
      view.addView(list(listing.plugged))
    }
    // The rule text appears only when present and not blank.
    listing.rule?.takeIf { it.isNotBlank() }?.let {
      view.addView(ui.body(it, size = 13f).padTop(10))
    }
    // Members get a heading and card only when there is at least one.
    if (listing.members.isNotEmpty()) {
      view.addView(ui.heading(OTHERS_TITLE))
      view.addView(list(listing.members))
    }
  }

  /** All rows in one card, separated by dividers. */
  private fun list(rows: List<Row>) = ui.card {
    setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4))
    rows.forEachIndexed { i, device ->
      if (i > 0) addView(ui.divider())
      addView(row(device))
    }
  }

  private fun row(d: Row): View {
    // The kind is dropped from the row when it equals the name, so a device named "Lamp" of kind
    // "Lamp" shows no repeated word.
    val type = d.kindLabel.takeIf { it != d.name }
    val facts = facts(d, keepKind = type)
    val status = if (pending(d.id)) {
      ui.pill(L.t(R.string.main_activity_en_cours), Ui.Tone.WARN, small = true)
    } else {
      null
    }
    return ui.row(
      title = d.name,
      subtitle = facts.ifEmpty { null },
      trailing = status,
      tappable = d.canEdit,
      onClick = if (d.canEdit) { { openSheet(d) } } else null
    )
  }

  // Joins the parts present with " · ". For example, kind "Lamp", another member's device, not
  // plugged: "Lamp · " plus the member name.
  private fun facts(d: Row, keepKind: String?): String = listOfNotNull(
    keepKind,
    d.memberName?.takeIf { !d.mine },
    L.t(R.string.conclave_devices_section_branche_conclave).takeIf { d.plugged }
  ).joinToString(" \u00b7 ")

  fun openSheet(d: Row) = DeviceSheet.show(
    activity,
    d.name,
    lines = listOf(facts(d, keepKind = d.kindLabel)),
    items = listOf(
      DeviceSheet.Item(
        L.t(R.string.conclave_activity_renommer),
        d.name,
        run = { rename(d) }
      )
    )
  )

  fun rename(d: Row) {
    field(
      title = L.t(R.string.conclave_activity_renommer),
      value = d.name,
      hint = L.t(R.string.profile_nom),
      onDone = { v ->
        if (v.isNotEmpty() && v != d.name) send(d, Change(d.id, name = v))
      })
  }

  private fun field(title: String, value: String, hint: String, onDone: (String) -> Unit) {
    val input = EditText(activity).apply {
      setText(value)
      setHint(hint)
      Ui.wrapping(this, maxLines = 2)
      setSelection(text.length)
    }
    AlertDialog.Builder(activity)
      .setTitle(title)
      .setView(FrameLayout(activity).apply {
        setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0)
        addView(input)
      })
      .setPositiveButton(L.t(R.string.admin_activity_enregistrer)) { _, _ ->
        onDone(input.text.toString().trim().replace(Regex("\\s+"), " "))
      }
      .setNegativeButton(R.string.cancel, null)
      .also { Keyboard.show(it, input) }
  }

  /** Optimistic at send, kept once confirmed. */
  private fun send(d: Row, change: Change) {
    // A refusal message is shown and nothing is applied or sent.
    ConclaveDevices.refusal(d, change)?.let { return Notice.failed(activity, it) }
    // If the state will not start the change, nothing is drawn or sent.
    if (!state.start(change.key, { ConclaveDevices.apply(it, change) })) return
    draw()
    activity.lifecycleScope.launch {
      val envelope = withContext(Dispatchers.IO) {
        runCatching {
          // The id is URL-encoded so it stays a single path segment.
          api().call("PATCH", "/api/conclave/devices/" + URLEncoder.encode(d.id, "UTF-8"), change.body().toString())
        }.getOrNull()
      }
      if (envelope != null && envelope.error == null) {
        // Stored with the current time before succeeded is called.
        layer.add(change.key, change, System.currentTimeMillis())
        state.succeeded(change.key)
        Notice.done(activity, L.t(R.string.conclave_devices_section_enregistre, change.name))
      } else {
        state.failed(change.key)
        Notice.failed(
          activity,
          envelope?.error ?: L.t(R.string.conclave_devices_section_conclave_injoignable_rien_na_change)
        )
      }
      draw()
      // Every outcome ends in a refresh to reload the server's listing. If a fetch is already
      // running, refresh returns at once.
      refresh()
    }
  }

  private fun View.padTop(top: Int) = apply {
    setPadding(0, ui.dp(top), 0, 0)
  }

  companion object {
    val PLUGGED_TITLE
      get() = L.t(R.string.conclave_devices_section_appareils_conclave)

    val OTHERS_TITLE
      get() = L.t(R.string.conclave_devices_section_appareils_membres)

    /** Pending changes kept in the "conclave_devices" preferences. */
    fun layer(context: Context): PersistedChanges<Listing, Change> {
      val prefs = context.applicationContext.getSharedPreferences("conclave_devices", Context.MODE_PRIVATE)
      return ConclaveDevices.persisted(object : PersistedChanges.Store {
        override fun read(): String? = prefs.getString("changes", null)
        override fun write(value: String?) {
          prefs.edit().apply {
            // Null clears the stored changes rather than saving an empty value.
            if (value == null) remove("changes") else putString("changes", value)
            apply()
          }
        }
      })
    }
  }
}
