/*
 * Shows, for one recording, each track with the name of whoever wears its microphone, and lets the
 * user change that name optimistically. Tracks come in through view, are confirmed into the
 * Optimistic state and drawn into one reused box. edit opens a dialog whose buttons call send.
 * send applies the change locally, redraws, sends a PATCH on the IO dispatcher, then keeps or
 * rolls back the change and redraws again. Accepted changes are also recorded in a persisted layer
 * kept in SharedPreferences under the recording id.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.Optimistic
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

/**
 * Les porteurs des micros d'un enregistrement, une ligne par piste.
 */
internal class TrackWearersSection(
    private val activity: AppCompatActivity,
    private val recordingId: String,
) {
    private val ui = Ui(activity)
    /**
     * Store behind the persisted layer: one SharedPreferences entry per recording, where writing
     * null deletes the entry instead of storing an empty value.
     */
    private val layer = TrackWearers.persisted(object : PersistedChanges.Store {
        private val prefs = activity.applicationContext
            .getSharedPreferences("track_wearers", Context.MODE_PRIVATE)

        override fun read() = prefs.getString(recordingId, null)
        override fun write(text: String?) =
            prefs.edit { if (text == null) remove(recordingId) else putString(recordingId, text) }
    })

    /**
     * Starts from an empty list, with the persisted layer handed to Optimistic alongside it.
     */
    private val state =
        Optimistic(emptyList<TrackWearers.Track>(), layer)
    /**
     * Reused across view calls, so every call returns the same container.
     */
    private val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Construit le bloc à partir de la réponse du serveur. Nul quand il n'y a
     * aucune piste à nommer.
     */
    fun view(body: String?): View? = view(TrackWearers.parse(body))

    /**
     * An empty list returns null before confirm, so the state keeps whatever tracks it already
     * had.
     */
    fun view(tracks: List<TrackWearers.Track>): View? {
        if (tracks.isEmpty()) return null
        state.confirm(tracks)
        (box.parent as? ViewGroup)?.removeView(box)
        draw()
        return box
    }

    /**
     * Rebuilds the whole section from state.value each time: after confirm, after a change starts
     * and after the server answers.
     */
    private fun draw() {
        box.removeAllViews()
        val tracks = state.value
        if (tracks.isEmpty()) return

        box.addView(ui.section {
            addView(ui.eyebrow(L.t(R.string.track_wearers_section_micros_portes)))
            tracks.forEachIndexed { i, track ->
                if (i > 0) addView(ui.divider())
                // A pending change for this track replaces the source label with "En cours". The
                // lookup key comes from a null-wearer change for the same track.
                val changing = state.pending(TrackWearers.Change(track.id, null).key)
                // Numbering shown to the user starts at 1, so index 0 reads as track 1.
                val detail = listOfNotNull(
                    L.t(R.string.track_wearers_section_piste, i + 1),
                    if (changing) "En cours" else track.sourceLabel,
                ).joinToString(" · ")
                addView(ui.row(track.label, detail, chevron = true, onClick = { edit(track) }))
            }
        })
    }

    private fun edit(track: TrackWearers.Track) {
        val name = TextInputEditText(activity).apply {
            setText(track.wearer.orEmpty())
            hint = L.t(R.string.track_wearers_section_nom_porteur)
            Ui.wrapping(this, 2)
            // Puts the cursor after the prefilled name.
            setSelection(text?.length ?: 0)
        }
        val box = FrameLayout(activity).apply {
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0)
            addView(name)
        }
        // Save sends the cleaned text, the neutral button clears the wearer with null, and Cancel
        // sends nothing.
        Keyboard.show(
            AlertDialog.Builder(activity)
                .setTitle(L.t(R.string.track_wearers_section_porteur))
                .setMessage(L.t(R.string.track_wearers_section_pour_cet_enregistrement_seulement))
                .setView(box)
                .setPositiveButton(L.t(R.string.admin_activity_enregistrer)) { _, _ ->
                    send(TrackWearers.Change(track.id, TrackWearers.clean(name.text?.toString())))
                }
                .setNeutralButton(TrackWearers.UNKNOWN) { _, _ ->
                    send(TrackWearers.Change(track.id, null))
                }
                .setNegativeButton(R.string.cancel, null),
            name,
        )
    }

    /**
     * Porteur appliqué tout de suite, puis gardé ou annulé selon la réponse
     * du serveur.
     */
    private fun send(change: TrackWearers.Change) {
        // A change whose result is already displayed is dropped without a request.
        if (change.shownIn(state.value)) return
        // If the state does not accept starting this key, nothing is drawn or sent.
        if (!state.start(change.key, { TrackWearers.apply(it, change) })) return
        draw()
        val settings = AppSettings(activity)
        activity.lifecycleScope.launch {
            // runCatching turns any exception thrown by the call into null, which counts as a
            // failure below.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    ServerApi(settings.baseUrl, settings.deviceToken)
                        .call("PATCH", TrackWearers.path(recordingId, change.track), change.body().toString())
                }.getOrNull()
            }
            if (result != null && result.error == null) {
                // Only changes the server accepted are written to the persisted layer, stamped
                // with the current time.
                layer.add(change.key, change, System.currentTimeMillis())
                state.succeeded(change.key)
            } else {
                state.failed(change.key)
                // Shows the server's error when there is one; a null result falls back to the
                // unreachable-server text.
                Notice.failed(activity, L.t(R.string.track_wearers_section_porteur_non_corrige,
                    result?.error ?: L.t(R.string.direct_mode_conclave_injoignable)))
            }
            // Redraws in both branches so the row drops its pending label.
            draw()
        }
    }
}
