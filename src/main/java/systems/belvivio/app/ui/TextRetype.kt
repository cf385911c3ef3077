/*
 * Animates a TextView from one string to another: the old text is hidden from its end during a
 * linear erase, then the new text is set and zoomed and faded in from a slightly smaller scale.
 * swap starts this from two given strings. follow instead compares the view's text with what
 * changed last recorded under a key. Both go through play, which registers the erase animator per
 * view in running so that a later swap can cancel it.
 */
package systems.belvivio.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.animation.LinearInterpolator
import android.widget.TextView
import java.util.HashMap
import java.util.WeakHashMap

/**
 * Text that changes retypes instead of popping in: the old text is erased
 * character by character, then the new text appears with a short zoom.
 *
 * The state is a memory of the text last shown per key: first sight is
 * recorded silently, a change plays. [follow] and [swap] share one
 * choreography.
 */
object TextRetype {
    /**
     * Access is guarded by synchronized in changed and forget.
     */
    private val shown = HashMap<String, String>()

    /** Erase phase of the retype. */
    const val ERASE_MS = 240L

    /** Duration of the zoom-in once the new text is set. */
    const val ZOOM_MS = 200L

    /** The zoom's entry scale. */
    const val ZOOM_FROM = 0.94f

    /** Live retype per view. */
    private val running = WeakHashMap<TextView, Animator>()

    /**
     * Shows [to] on the view, retyping from [from] when animations are on
     * and the text differs; otherwise sets it directly.
     */
    fun swap(view: TextView, from: CharSequence, to: CharSequence) {
        running.remove(view)?.cancel()
        view.animate().cancel()
        // Clears any scale or fade left by an interrupted zoom, so the view is never stuck shrunk
        // or transparent.
        view.scaleX = 1f; view.scaleY = 1f; view.alpha = 1f
        // The texts are compared with toString, so the same characters with different spans count
        // as unchanged.
        if (!Ui.animates(view.context) || from.isBlank() || from.toString() == to.toString()) {
            view.text = to
            return
        }
        play(view, from.toString(), to)
    }

    /**
     * Records [now] as shown under [key]; returns the previous text when
     * it differs and neither is blank, else null.
     */
    fun changed(key: String, now: String): String? = synchronized(shown) {
        val before = shown.put(key, now)
        // For example, "A" under "k" on first sight returns null; then "B" returns "A"; then a
        // repeated "B" returns null.
        if (before == null || before == now || before.isBlank() || now.isBlank()) null else before
    }

    /** Forgets the text shown under [key] and returns it. */
    fun forget(key: String): String? = synchronized(shown) { shown.remove(key) }

    /**
     * Retypes the view's current text when it differs from what was last
     * shown under [key]; first sight is recorded silently.
     */
    fun follow(view: TextView, key: String) {
        val now = view.text ?: return
        val before = changed(key, now.toString()) ?: return
        running.remove(view)?.cancel()
        // The key is recorded even when animations are off, so the memory stays current for the
        // next change.
        if (!Ui.animates(view.context)) return
        play(view, before, now)
    }

    private fun play(view: TextView, before: String, after: CharSequence) {
        view.text = before
        val erase = ValueAnimator.ofInt(before.length, 0).apply {
            duration = ERASE_MS
            interpolator = LinearInterpolator()
            addUpdateListener {
                val n = it.animatedValue as Int
                view.text = SpannableString(before).apply {
                    // Characters from n onward are painted transparent instead of being removed,
                    // so the text keeps its width while it erases; for "Hello" at n=3 only "Hel"
                    // shows.
                    if (n < before.length) setSpan(
                        ForegroundColorSpan(Color.TRANSPARENT), n, before.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
        }
        erase.addListener(object : AnimatorListenerAdapter() {
            var cancelled = false
            // onAnimationEnd also runs after a cancel, and this flag stops the zoom from starting
            // in that case.
            override fun onAnimationCancel(a: Animator) { cancelled = true }
            override fun onAnimationEnd(a: Animator) {
                // Removes the entry only if it is still this animator, so a newer retype
                // registered for the view stays in place.
                if (running[view] === a) running.remove(view)
                if (cancelled) return
                // The current alpha is the level the fade-in returns to.
                val peak = view.alpha
                view.text = after
                // The pivot sits at the left edge and mid-height, so the zoom grows out from the
                // start of the text.
                view.pivotX = 0f
                view.pivotY = view.height / 2f
                view.scaleX = ZOOM_FROM; view.scaleY = ZOOM_FROM
                view.alpha = 0f
                view.animate().scaleX(1f).scaleY(1f).alpha(peak)
                    .setDuration(ZOOM_MS).setInterpolator(Ui.EASE).start()
            }
        })
        erase.start()
        running[view] = erase
    }
}
