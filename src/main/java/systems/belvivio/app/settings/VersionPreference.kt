/*
 * Shows the version row of the settings screen and reacts to taps on it. The screen assigns state,
 * onCheck and onInstall. Each new state rewrites the summary through VersionCheck.summary and asks
 * for a rebind. onBindViewHolder then refills the two FrameLayout slots of pref_version: the
 * running line while checking, and the install button when a release is available.
 */
package systems.belvivio.app.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import systems.belvivio.app.R
import systems.belvivio.app.ui.RunningLine
import systems.belvivio.app.ui.Ui

/** La ligne « version » de l'écran Réglages : titre avec la version
 *  installée, résumé selon l'état de la vérification, ligne animée pendant
 *  la recherche et bouton « Installer » quand une version plus récente
 *  existe. Rendue dans un layout custom (`pref_version`). */
class VersionPreference(context: Context) : Preference(context) {
    /**
     * Setting this is how the row changes after creation; notifyChanged makes the list bind the
     * row again, so the slots follow the new state.
     */
    var state: VersionCheck.State = VersionCheck.State.Idle
        set(value) { field = value; summary = VersionCheck.summary(value); notifyChanged() }
    /** Câblés par l'écran : lancer la vérification, installer la version trouvée. */
    var onCheck: (() -> Unit)? = null
    var onInstall: ((VersionCheck.State.Available) -> Unit)? = null

    init {
        layoutResource = R.layout.pref_version
        isIconSpaceReserved = false
        // The row writes nothing to SharedPreferences, and its state lives only in this object.
        isPersistent = false
        isSingleLineTitle = false
        title = VersionCheck.title("0.1.480")
        summary = VersionCheck.summary(state)
        /* Un tap lance la vérification, sauf si une recherche est déjà en cours. */
        setOnPreferenceClickListener {
            // Returning true marks the click as handled, whether or not a check was started.
            if (state != VersionCheck.State.Checking) onCheck?.invoke()
            true
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(android.R.id.summary) as? TextView)?.maxLines = 4
        val running = holder.findViewById(R.id.version_running) as FrameLayout
        // Holders are reused, so both slots are emptied before being filled again; otherwise views
        // from an earlier bind would pile up.
        running.removeAllViews()
        if (state == VersionCheck.State.Checking) {
            running.addView(
                RunningLine(context).apply { contentDescription = VersionCheck.CHECKING },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }
        val action = holder.findViewById(R.id.version_action) as FrameLayout
        action.removeAllViews()
        val available = state as? VersionCheck.State.Available
        // The action slot is GONE in every state except Available, so it takes no space on the
        // row.
        action.visibility = if (available != null) View.VISIBLE else View.GONE
        if (available != null) {
            action.addView(
                Ui(context).ghost(VersionCheck.INSTALL) { onInstall?.invoke(available) },
            )
        }
    }
}
