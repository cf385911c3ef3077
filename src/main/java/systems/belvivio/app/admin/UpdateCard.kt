/*
 * Shows a server update card built from one shared optimistic model, and runs an approved update.
 * load() takes a stamp, fetches the state on the IO dispatcher, and renders only if the model
 * accepts the reply against that stamp. A run goes from the card's icon to a confirmation dialog,
 * then the vault, then send(). send() marks a pending kind with an "asking" state, renders at
 * once, and renders again when the reply comes back. The model sits in the companion, so every
 * card instance reads and writes the same state.
 */
package systems.belvivio.app.admin

import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.IconActions
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.StatusShimmer
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.vault.VaultGate

/**
 * Server update card: shows the installed version and, when known, the candidate.
 * Running the update is approved in a dialog, then behind the vault.
 */
class UpdateCard(private val activity: FragmentActivity, private val ui: Ui) {

  /**
   * Root container; every render empties it and rebuilds it from scratch.
   */
  val view: LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

  fun render() {
    view.removeAllViews()
    // With no state, or a disabled one, the view stays empty and the card vanishes.
    val state = model.value?.takeIf { it.enabled } ?: return
    // Any local pending action or any server-side pending or running state counts as busy. Busy
    // disables the icon and replaces the notes with a shimmer.
    val pending = model.anyPending || state.pending || state.running

    view.addView(ui.heading(Update.Texts.SECTION))
    view.addView(ui.card {
      val available = state.available

      fun addTextLine(text: String) {
        addView(ui.body(text, size = 13f).apply { setPadding(0, ui.dp(4), 0, 0) })
      }

      // The title follows the state: new candidate, installed, or up to date.
      val title = when {
        available != null -> Update.Texts.NEW
        state.bypass -> Update.Texts.installed(state)
        else -> Update.Texts.UP_TO_DATE
      }
      val actions = buildList {
        // The action stays listed while busy, so the icon remains visible but disabled during a
        // run.
        if (state.offersRequest || pending) {
          add(IconActions.Action(R.drawable.ic_check, Update.Texts.RUN, APPROVE) { state.toApprove?.let { confirm(it) } })
        }
      }
      val head = IconActions.heading(ui, ui.title(title, 16f), actions)
      for (icon in IconActions.icons(head)) {
        icon.setColorFilter(ui.color(R.color.status_ok))
        // Enabled needs both idle and canRequest. For example, offersRequest true with canRequest
        // false shows the icon at 0.4 alpha.
        val enabled = !pending && state.canRequest
        icon.isEnabled = enabled
        icon.alpha = if (enabled) 1f else 0.4f
      }
      addView(head)
      if (available != null) {
        addTextLine(Update.Texts.versions(state, available))
      } else if (state.bypass) {
        addTextLine(Update.Texts.detail(state))
      } else {
        addTextLine(Update.Texts.installed(state))
      }
      // Release notes, offered only when the candidate carries any.
      if (available != null && (available.news.isNotEmpty() || available.changelog.isNotEmpty())) {
        ui.text(Update.Texts.WHATS_NEW) { showChanges(available) }.apply {
          tag = WHATS_NEW
          setPadding(0, 0, 0, 0)
          minHeight = ui.dp(48)
          gravity = Gravity.START or Gravity.CENTER_VERTICAL
          addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
      }
      // A failed last run shows as an error pill; otherwise the next allowed time or the
      // last outcome is shown.
      val last = state.last
      // Holds text only when the last run's state is exactly "failed".
      val failed = last?.takeIf { it.state == "failed" }?.let { Update.Texts.last(it) }
      // The next allowed time wins when idle and a request is offered. Otherwise a last outcome
      // that did not fail is shown.
      val note = when {
        !pending && state.nextAllowedAt != null && state.offersRequest ->
          Update.Texts.nextAllowed(state.nextAllowedAt)
        last != null && last.state != "failed" -> Update.Texts.last(last)
        else -> null
      }
      // Only one of these shows: the shimmer first, then the failure pill, then the note.
      if (pending) {
        StatusShimmer(activity, if (state.running) Update.Texts.RUNNING_LINE else Update.Texts.ASKED_LINE)
          .apply {
            textSize = 13f
            typeface = ui.sans
            setTextColor(ui.color(R.color.text_secondary))
            includeFontPadding = false
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, ui.dp(8), 0, 0)
            addView(this)
          }
      } else if (failed != null) {
        addView(ui.pills(listOf(
          ui.pill(failed, Ui.Tone.ERROR, bordered = true),
        )))
      } else if (note != null) {
        addView(ui.body(note, size = 12f).apply { setPadding(0, ui.dp(8), 0, 0) })
      }
      // Installed checksum, as the server reports it; without it, no line.
      state.installedChecksum?.let { checksum ->
        ui.body(Update.Texts.checksum(checksum), size = 11f).apply {
          tag = CHECKSUM
          setPadding(0, ui.dp(4), 0, 0)
          setSingleLine()
          // Middle ellipsis keeps both ends of a long checksum readable.
          ellipsize = TextUtils.TruncateAt.MIDDLE
          addView(this)
        }
      }
    })
  }

  /** Shows the candidate's release notes. */
  private fun showChanges(available: Update.Candidate) {
    ui.dialog(title = Update.Texts.changesTitle(available), details = Update.Texts.changes(available))
      .setPositiveButton(android.R.string.ok, null)
      .show()
  }

  fun load() {
    // The stamp is taken before the request, so confirm() can judge the reply against the model as
    // it stood then.
    val stamp = model.stamp()
    val api = UpdateApi(AppSettings(activity))
    Pending.scope.launch {
      val result = withContext(Dispatchers.IO) { api.state() }
      when {
        // A reply with neither a state nor the unavailable flag leaves the card unchanged.
        result.state != null -> if (model.confirm(result.state, stamp)) render()
        // Unavailable: the card disappears.
        result.unavailable -> {
          // The model is cleared and the result ignored; rendering then yields an empty view.
          model.confirm(null, stamp)
          render()
        }
      }
    }
  }

  /** Spells out the update's effects, then asks the vault before sending. */
  private fun confirm(candidate: Update.Candidate) {
    // The same text serves as the dialog title, the vault title and the action label.
    val run = Update.Texts.RUN
    ui.dialog(
      title = run,
      details = listOf(L.t(R.string.main_activity_ce_qui_se_passe) to Update.Texts.effects(candidate)),
      note = Update.Texts.NOTE,
    ).setPositiveButton("Approuver") { _, _ ->
      VaultGate(activity).require(
        title = run,
        redemand = true,
        detail = Update.Texts.CONFIRM_DETAIL,
      ) { send(candidate) }
    }.setNegativeButton(R.string.cancel, null).show()
  }

  private fun send(candidate: Update.Candidate) {
    // If start() refuses, nothing renders and no request is sent. The lambda turns the current
    // state into its asking form, and null stays null.
    if (!model.start(KIND_RUN, { fresh -> fresh?.let { Update.asking(it) } })) return
    // Render the optimistic state at once.
    render()
    val api = UpdateApi(AppSettings(activity))
    // The failure notice uses this application context, not the activity.
    val applicationContext = activity.applicationContext
    Pending.send(KIND_RUN, work = { api.run(candidate) }) { result ->
      val fresh = result.state
      // Success requires both no error and a returned state. An error with a state still counts as
      // a failure.
      if (result.error == null && fresh != null) {
        model.succeeded(KIND_RUN)
        model.confirm(fresh)
      } else {
        model.failed(KIND_RUN)
        // A failed reply may still carry the server's state.
        if (fresh != null) model.confirm(fresh)
        Notice.failed(
          applicationContext,
          ServerApi.sentence(result.error ?: L.t(R.string.server_api_reponse_conclave_illisible)),
        )
      }
      // Runs on every outcome, so the shimmer always gives way to the new state.
      render()
    }
  }

  companion object {
    // Pending kind of the run request.
    private const val KIND_RUN = "update:run"
    // View tags.
    const val CHECKSUM = "update-checksum"
    const val APPROVE = "update-approve"
    const val WHATS_NEW = "update-whats-new"

    /**
     * Starts null, so render() shows nothing until a load or a send confirms a state.
     */
    internal val model = Optimistic<Update.State?>(null)
  }
}
