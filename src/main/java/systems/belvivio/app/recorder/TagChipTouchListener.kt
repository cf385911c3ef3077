/*
 * Forwards each touch event on a tag chip to TranscriptActivity.onTagChipTouch, along with the
 * time, position and flag boxes, a runnable, two actions, the chip's text view and its background
 * drawable. Because one listener instance serves every event of a gesture, the Ref boxes keep
 * their values from one event to the next.
 */
package systems.belvivio.app.recorder

import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/** Hands touch events on a tag chip, with the captured state, to [TranscriptActivity]. */
class TagChipTouchListener(
    val timeRef: Ref.LongRef,
    val xRef: Ref.FloatRef,
    val yRef: Ref.FloatRef,
    val firstFlagRef: Ref.BooleanRef,
    val runnable: Runnable,
    val value: Int,
    val firstAction: Function0<*>,
    val secondFlagRef: Ref.BooleanRef,
    val textView: TextView,
    val drawable: GradientDrawable,
    val secondAction: Function0<*>,
) : View.OnTouchListener {

    /**
     * The handler's Boolean is returned directly. Returning true from onTouch consumes the event,
     * so the chip's default touch handling does not see it.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return TranscriptActivity.onTagChipTouch(timeRef, xRef, yRef, firstFlagRef, runnable, value, firstAction, secondFlagRef, textView, drawable, secondAction, view, event)
    }
}
