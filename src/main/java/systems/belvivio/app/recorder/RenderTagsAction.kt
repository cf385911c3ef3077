/*
 * Defers tag rendering for one segment until invoke is called, then runs
 * TranscriptActivity.renderTagsAction with the maps, lists, transcript, text, layout and index
 * captured at construction. The IdentityHashMap compares keys by reference rather than by equals,
 * so two equal but distinct keys stay separate entries.
 */
package systems.belvivio.app.recorder

import android.widget.LinearLayout

import java.util.IdentityHashMap

import kotlin.jvm.functions.Function0

import systems.belvivio.app.ServerApi

/** Runs the tag rendering step in [TranscriptActivity] with the captured state. */
class RenderTagsAction(
    val firstMap: Map<*, *>,
    val identityMap: IdentityHashMap<*, *>,
    val segment: ServerApi.Segment,
    val secondMap: Map<*, *>,
    val activity: TranscriptActivity,
    val transcript: ServerApi.Transcript,
    val text: String,
    val firstList: List<*>,
    val thirdMap: Map<*, *>,
    val layout: LinearLayout,
    val index: Int,
    val secondList: List<*>,
) : Function0<Any?> {

    /**
     * Every call uses the same captured values, so repeated calls render from the same inputs
     * unless the shared maps or lists were changed in between.
     */
    override fun invoke(): Any? {
        return TranscriptActivity.renderTagsAction(firstMap, identityMap, segment, secondMap, activity, transcript, text, firstList, thirdMap, layout, index, secondList)
    }
}
