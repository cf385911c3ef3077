/*
 * Acts as a function of one argument that receives a row layout and hands it, with the outer
 * layout, the chip group, the input, the segment, the range and three shared Ref boxes, to
 * TranscriptActivity.onOfferReplaceLayout. Captured values are fixed at construction, but the
 * boxes' contents can change between calls.
 */
package systems.belvivio.app.recorder

import android.widget.LinearLayout

import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.Catalogue

/** Passes a layout of the replace offer, with the captured state, to [TranscriptActivity]. */
class OfferReplaceLayoutAction(
    val layout: LinearLayout,
    val activity: TranscriptActivity,
    val chipGroup: ChipGroup,
    val input: TextInputEditText,
    val segment: ServerApi.Segment,
    val range: Redactions.Range,
    val firstRef: Ref.ObjectRef<*>,
    val secondRef: Ref.ObjectRef<*>,
    val tagsFlow: SegmentTagsFlow,
    val thirdRef: Ref.ObjectRef<*>,
    val catalogue: Catalogue,
) : Function1<LinearLayout, Any?> {

    /**
     * row is supplied at call time and is separate from the layout captured at construction; both
     * are passed on, row last.
     */
    override fun invoke(row: LinearLayout): Any? {
        return TranscriptActivity.onOfferReplaceLayout(layout, activity, chipGroup, input, segment, range, firstRef, secondRef, tagsFlow, thirdRef, catalogue, row)
    }
}
