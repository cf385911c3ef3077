/*
 * Refreshes the cached assistants screen and redraws the home assistant area only when the
 * computed home line changed.
 */
package systems.belvivio.app

import android.content.Context
import android.view.View
import androidx.core.widget.NestedScrollView
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import systems.belvivio.app.membres.Assistants
import systems.belvivio.app.membres.AssistantsActivity

suspend fun MainActivity.refreshAssistantsJob(ctx: Context) {
    // A failed fetch leaves the cache untouched and skips the redraw.
    val s = withContext(Dispatchers.IO) { refreshAssistantsRaw() } ?: return
    // Lines computed before and after saveCache are compared, so unchanged content causes no
    // redraw.
    val before = Assistants.homeLine(AssistantsActivity.cachedScreen(ctx), Long.MAX_VALUE)
    AssistantsActivity.saveCache(ctx, s)
    val after = Assistants.homeLine(AssistantsActivity.cachedScreen(ctx), Long.MAX_VALUE)
    // A finishing activity or a null area is never redrawn.
    if (!isFinishing && before != after) assistantArea?.let { area ->
        // A reader scrolled below the area keeps the card read in place as the area changes height.
        val was = area.height
        fillAssistant(area)
        area.measure(View.MeasureSpec.makeMeasureSpec(area.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        val scroll = findViewById<NestedScrollView>(R.id.mainScroll)
        if (area.isLaidOut && scroll.scrollY > yInList(area) && area.measuredHeight != was) scroll.viewTreeObserver.addOnPreDrawListener(KeepShiftListener(scroll, area.measuredHeight - was))
    }
}
