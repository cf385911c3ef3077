/*
 * Turns a long click on a tag into one call to TranscriptActivity.onTagLongClick with the tag, its
 * flag and the captured tag state. The two Ref boxes are shared with the creator, so changes the
 * handler makes to them reach it.
 */
package systems.belvivio.app.recorder

import android.view.View

import com.google.android.material.chip.ChipGroup

import kotlin.jvm.internal.Ref

import systems.belvivio.app.reglages.Catalogue

/** Hands a long click on a tag, with the captured state, to [TranscriptActivity]. */
class TagLongClickListener(
    val activity: TranscriptActivity,
    val tag: String,
    val flag: Boolean,
    val themeTags: SegmentTags.ThemeTags,
    val catalogue: Catalogue,
    val tagsFlow: SegmentTagsFlow,
    val firstRef: Ref.ObjectRef<*>,
    val chipGroup: ChipGroup,
    val secondRef: Ref.ObjectRef<*>,
) : View.OnLongClickListener {

    /**
     * The handler's Boolean is returned as is. True tells Android the long click was consumed, so
     * no ordinary click follows it.
     */
    override fun onLongClick(view: View?): Boolean {
        return TranscriptActivity.onTagLongClick(activity, tag, flag, themeTags, catalogue, tagsFlow, firstRef, chipGroup, secondRef, view)
    }
}
