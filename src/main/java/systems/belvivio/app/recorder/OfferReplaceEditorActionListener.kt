/*
 * Forwards editor actions from the replace offer's input field to
 * TranscriptActivity.onOfferReplaceEditorAction, together with the segment, range, tag state and
 * three shared Ref boxes captured at construction. Because the boxes are shared, values the
 * handler writes into them are visible to the other listeners and actions built with the same
 * boxes.
 */
package systems.belvivio.app.recorder

import android.view.KeyEvent
import android.widget.TextView

import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText

import kotlin.jvm.internal.Ref

import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.Catalogue

/** Hands an editor action of the replace offer's input to [TranscriptActivity]. */
class OfferReplaceEditorActionListener(
    val input: TextInputEditText,
    val activity: TranscriptActivity,
    val segment: ServerApi.Segment,
    val range: Redactions.Range,
    val firstRef: Ref.ObjectRef<*>,
    val secondRef: Ref.ObjectRef<*>,
    val tagsFlow: SegmentTagsFlow,
    val thirdRef: Ref.ObjectRef<*>,
    val chipGroup: ChipGroup,
    val catalogue: Catalogue,
) : TextView.OnEditorActionListener {

    /**
     * The view, action id and key event are appended after the captured values. The event can be
     * null when the action did not come from a key press, and the returned Boolean tells the
     * TextView whether the action was handled.
     */
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return TranscriptActivity.onOfferReplaceEditorAction(input, activity, segment, range, firstRef, secondRef, tagsFlow, thirdRef, chipGroup, catalogue, view, actionId, event)
    }
}
