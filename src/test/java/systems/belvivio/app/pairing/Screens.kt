package systems.belvivio.app.pairing

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helper: drives the app's screens and dialogs as a user would (idle, find, tap). */
object Screens {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [condition]; a minute is for a stuck wait only, a busy machine stays well below. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(10)
        }
    }

    fun views(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }.toList()

    fun find(v: View, text: String): TextView? = views(v).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    /** Clicks the nearest clickable view holding [text]. */
    fun tap(root: View, text: String) {
        var v: View = find(root, text) ?: error("no \"$text\" in ${texts(root)}")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /** The window of the dialog or sheet shown last. */
    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun <T : View> first(root: View, type: Class<T>): T = views(root).filterIsInstance(type).first()

    fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }
}
