/*
 * Swaps a TextView's text with a fade out then in, or sets it directly when motion is off or the
 * view is hidden.
 */
package systems.belvivio.app.ui

import android.widget.TextView

/** Un nom qui change se fond au lieu de claquer : il s'estompe puis réapparaît. */
object NameFade {

    /** Un texte identique ne se rejoue pas. */
    fun swap(view: TextView, text: CharSequence, animate: Boolean = Ui.animates(view.context)) {
        // Stops any fade still running, so two quick swaps do not interleave their halves.
        view.animate().cancel()
        // Compares string contents, so the same text with other spans or another CharSequence type
        // does not replay.
        if (view.text.toString() == text.toString()) {
            if (animate && view.isShown) view.animate().alpha(1f).setDuration(325).setInterpolator(Ui.EASE).start() else view.alpha = 1f
            return
        }
        if (animate && view.isShown) {
            // The two 325 ms halves add up to 650 ms, the same as Motion.EASE_MS.
            view.animate().alpha(0f).setDuration(325).setInterpolator(Ui.EASE).withEndAction {
                view.text = text
                view.animate().alpha(1f).setDuration(325).setInterpolator(Ui.EASE).start()
            }.start()
        } else {
            // Pages rebâties, listes recyclées, menus invisibles ou mouvement réduit :
            // le nom neuf doit apparaître nu, sans ressusciter un ancien estompage.
            view.text = text
            view.alpha = 1f
        }
    }
}
