/*
 * The list density row of the settings' appearance section: a PillSelector of the ListDensity
 * choices in the row's widget slot; a pick is kept by ListDensity and the home's cards read it.
 */
package systems.belvivio.app.settings

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.ListDensity
import systems.belvivio.app.ui.PillSelector
import systems.belvivio.app.ui.Ui

class DensityPreference(context: Context) : Preference(context) {
    init {
        key = "list_density"
        title = L.t(R.string.list_density_title)
        isIconSpaceReserved = false
        isPersistent = false
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val slot = holder.findViewById(android.R.id.widget_frame) as? ViewGroup ?: return
        val ui = Ui(context)
        slot.removeAllViews()
        slot.visibility = android.view.View.VISIBLE
        slot.addView(PillSelector(context, ui, ListDensity.entries.map { it.label }, ListDensity.read(context).ordinal, 32) {
            ListDensity.write(context, ListDensity.entries[it])
        }.apply { layoutParams = LinearLayout.LayoutParams(ui.dp(180), ui.dp(32)) })
    }
}
