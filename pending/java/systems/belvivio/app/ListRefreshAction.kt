/*
 * Packs everything a list refresh needs into a no-argument callback, so it can be passed or stored
 * wherever a () -> Unit is expected and later forwards all twelve captured values to refreshList.
 */
package systems.belvivio.app

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import systems.belvivio.app.recorder.RecorderPuller
import systems.belvivio.app.recordings.Entry
import systems.belvivio.app.recordings.ListFilter

/**
 * Hands the state captured for a list refresh to [refreshList].
 */
class ListRefreshAction(
    val activity: MainActivity,
    val items: List<Entry>,
    val counter: Ref.IntRef,
    val seen: Set<String>,
    val facets: ListFilter.Facets,
    val live: RecorderPuller.Companion.Live,
    val selectedIds: MutableSet<String>,
    val current: Ref.ObjectRef<JobQuery.Work?>,
    val position: Ref.IntRef,
    val pending: List<State.Job>,
    val label: Ref.ObjectRef<TextView>,
    val layout: LinearLayout,
): () -> Unit {
    /**
     * The Ref fields (counter, current, position, label) are shared references, so any change made
     * through them is seen by every other holder of the same Ref instead of being a copy.
     */
    override fun invoke() = refreshList(
        activity,
        items,
        counter,
        seen,
        facets,
        live,
        selectedIds,
        current,
        position,
        pending,
        label,
        layout,
    )
}
