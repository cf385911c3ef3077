/*
 * A frame layout that watches vertical drags without intercepting them. Every event reaches the
 * children first; then, while tracking is allowed, the pointer's positions are fed to a PullTrack
 * whose progress drives a haptic click and onPull. Releasing calls the listener only if the track
 * is armed, while a cancel or a loss of tracking just resets. isRefreshing is set true here and
 * never cleared, so the owner must reset it before another pull is followed.
 */
package systems.belvivio.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Conteneur d'actualisation par traction : suit le geste vers le bas quand
 * le premier enfant est en haut, signale la progression via [onPull] et
 * appelle l'écouteur si le geste est relâché au-delà du seuil.
 */
class ElasticRefresh @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** Appelé avec la progression de la traction (0..[MAX_PULL]), puis 0 à la fin du geste. */
    var onPull: ((Float) -> Unit)? = null

    private var listener: (() -> Unit)? = null
    /**
     * While true, no gesture is tracked.
     */
    var isRefreshing = false
    /** Faux : le geste n'est pas suivi. */
    var refreshable = true

    private val density = resources.displayMetrics.density
    /** Suivi du geste ; le seuil de déclenchement est [TRIGGER_DP] converti en pixels. */
    private val track = PullTrack(ViewConfiguration.get(context).scaledTouchSlop.toFloat(), TRIGGER_DP * density)

    /**
     * Id of the followed pointer, or -1 between gestures.
     */
    private var pointer = -1
    /**
     * Whether progress reached 1 since the last crossing, so the haptic click fires once per
     * crossing and not on every move.
     */
    private var armed = false
    private var lastProgress = 0f

    fun setOnRefreshListener(run: () -> Unit) {
        listener = run
    }

    /** Le premier enfant, dont on teste le défilement. */
    private val content: View?
        get() = if (childCount > 0) getChildAt(0) else null

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // Lets a child show its overscroll effect even when its content is too short to scroll.
        child.overScrollMode = OVER_SCROLL_ALWAYS
    }

    /**
     * Tracking needs the view enabled, refreshable, a listener set and no refresh running.
     */
    private fun tracks(): Boolean =
        isEnabled && refreshable && listener != null && !isRefreshing

    // Le geste est observé sans être détourné : les enfants reçoivent
    // toujours les événements.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The children's result is returned unchanged, so the pull never takes touches away from
        // them.
        val handled = super.dispatchTouchEvent(ev)
        if (!tracks()) {
            // If tracking became disallowed mid-pull, the shown progress is cleared without
            // calling the listener.
            if (lastProgress > 0f) end(refresh = false)
            return handled
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pointer = ev.getPointerId(0)
                armed = false
                track.down(ev.x, ev.y)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Le doigt suivi se lève : le suivi passe à un autre doigt.
                if (ev.getPointerId(ev.actionIndex) == pointer && ev.pointerCount > 1) {
                    // With the followed finger gone, the other of the first two indices takes
                    // over, and shift receives its y so the pull continues from it.
                    val index = if (ev.actionIndex == 0) 1 else 0
                    pointer = ev.getPointerId(index)
                    track.shift(ev.getY(index))
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // findPointerIndex et non l'index 0 : avec plusieurs doigts,
                // l'index 0 n'est pas forcément le doigt suivi.
                val index = ev.findPointerIndex(pointer)
                if (index >= 0) {
                    val view = content
                    // The pull counts only while the first child cannot scroll further up; with no
                    // child it never counts.
                    val atTop = view != null && !view.canScrollVertically(-1)
                    show(track.move(ev.getX(index), ev.getY(index), atTop))
                }
            }
            MotionEvent.ACTION_CANCEL -> end(refresh = false)
            // The decision to refresh comes from the track's own armed state at release, not from
            // the local flag.
            MotionEvent.ACTION_UP -> end(refresh = track.armed)
        }
        return handled
    }

    private fun show(progress: Float) {
        // Equal values are skipped, so onPull and the haptic check run only on change.
        if (progress == lastProgress) return
        lastProgress = progress
        // For example, 0.9 then 1.05 arms and clicks once; a drop back to 0.8 disarms, so a new
        // crossing clicks again.
        if (progress >= 1f && !armed) {
            armed = true
            performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        } else if (progress < 1f && armed) {
            armed = false
        }
        // Values above 1.5 are reported as 1.5, while the uncapped value still decides arming.
        onPull?.invoke(minOf(progress, MAX_PULL))
    }

    private fun end(refresh: Boolean) {
        // Read before the reset so that the final onPull(0) is sent only if a pull was shown.
        val wasPulling = lastProgress > 0f
        armed = false
        lastProgress = 0f
        pointer = -1
        track.reset()
        if (refresh && tracks()) {
            // Set before the listener runs, so the listener already sees it true and may clear it
            // itself.
            isRefreshing = true
            listener?.invoke()
        }
        if (wasPulling) onPull?.invoke(0f)
    }

    /** Ne fait plus rien. */
    @Deprecated("Plus de trait rouge depuis le 06/12/2026")
    @Suppress("UNUSED_PARAMETER")
    fun runningLine(top: Int) {}

    companion object {
        /** Seuil de déclenchement, en dp. */
        const val TRIGGER_DP = 120f

        /** Borne haute de la progression transmise à [onPull]. */
        const val MAX_PULL = 1.5f
    }
}
