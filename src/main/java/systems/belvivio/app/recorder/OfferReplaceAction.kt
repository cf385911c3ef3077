/*
 * Wraps the replace offer's action as a function with no arguments, which calls
 * TranscriptActivity.offerReplaceAction with the layout, segment, range and tag state captured at
 * construction. Nothing runs until invoke is called, and the Ref boxes carry state both ways
 * between the creator and the handler.
 */
package systems.belvivio.app.recorder

import android.widget.LinearLayout

import com.google.android.material.chip.ChipGroup

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.Catalogue

/** Runs the replace offer's action in [TranscriptActivity] with the captured state. */
class OfferReplaceAction(
    val layout: LinearLayout,
    val activity: TranscriptActivity,
    val segment: ServerApi.Segment,
    val range: Redactions.Range,
    val firstRef: Ref.ObjectRef<*>,
    val catalogue: Catalogue,
    val tagsFlow: SegmentTagsFlow,
    val chipGroup: ChipGroup,
    val secondRef: Ref.ObjectRef<*>,
) : Function0<Any?> {

    /**
     * Whatever the handler returns is handed back untyped, so callers must not rely on its type.
     */
    override fun invoke(): Any? {
        return TranscriptActivity.offerReplaceAction(layout, activity, segment, range, firstRef, catalogue, tagsFlow, chipGroup, secondRef)
    }
}
