/*
 * A SeekBar that reports no system gesture exclusion rectangles, so edge swipes over it stay with
 * the system.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.graphics.Rect
import android.widget.SeekBar

/**
 * Une [SeekBar] qui ne déclare aucune zone d'exclusion des gestes système.
 */
class QuietSeekBar(context: Context) : SeekBar(context) {

    override fun getSystemGestureExclusionRects(): List<Rect> = emptyList()
}
