/*
 * A switch preference with the app's own widget layout that fades its title and summary to 55%
 * opacity while it is off but still enabled.
 */
package systems.belvivio.app.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat
import systems.belvivio.app.R

/**
 * Interrupteur de préférence au widget propre à l'application ; le titre et le résumé s'estompent
 * quand il est éteint mais actif.
 */
class BrandSwitch : SwitchPreferenceCompat {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Le widget de l'interrupteur propre à l'application.
        widgetLayoutResource = R.layout.pref_switch
    }

    /**
     * Delegates with null attributes, so instances built in code also get the custom widget.
     */
    constructor(context: Context) : this(context, null)

    /**
     * Runs on every bind, so the alpha follows checked and enabled changes once the row is
     * rebound. The safe casts skip title or summary views that the layout lacks.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val checked = this.isChecked
        val enabled = this.isEnabled
        // Éteint mais actif : le titre et le résumé s'estompent.
        val dim = if (!checked && enabled) 0.55f else 1f
        (holder.findViewById(android.R.id.title) as? TextView)?.alpha = dim
        (holder.findViewById(android.R.id.summary) as? TextView)?.alpha = dim
    }

}
