/*
 * Persists, per conclave, a comma-joined list of member ids in private shared preferences, newest
 * first. add folds newly shared ids in front through merge and writes the result back. chips then
 * orders share-sheet suggestions by that stored order.
 */
package systems.belvivio.app.membres

import android.content.Context
import android.content.SharedPreferences

/** Recently-shared-with people (ids, newest first), persisted per conclave; the source of
 *  the share sheet's quick-access chips. */
class RecentPeople(context: Context, private val conclave: String) {
	private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
	/**
	 * Computed on each access, so every conclave reads and writes its own entry in the same
	 * preferences file.
	 */
	private val key: String get() = "ids:$conclave"

	/**
	 * A missing key gives an empty list, and blank pieces are dropped, so an empty stored string
	 * also reads as no ids.
	 */
	fun ids(): List<String> = prefs.getString(key, null)?.split(',')?.filter { it.isNotBlank() } ?: emptyList()

	fun add(shared: Collection<String>) {
		// An empty share leaves the stored list untouched.
		if (shared.isEmpty()) return
		prefs.edit().putString(key, merge(ids(), shared).joinToString(",")).apply()
	}

	companion object {
		private const val PREFS = "share_recent"
		/**
		 * Cap used by merge: before [a,b,c] and shared [c,d] give [c,d,a,b], trimmed to eight ids.
		 */
		const val MAX = 8

		/** LRU: the people just shared with move to the top, keeping at most [MAX]. */
		fun merge(before: List<String>, shared: Collection<String>): List<String> =
			(shared.toList() + before).distinct().take(MAX)

		/**
		 * The share sheet's quick-access chips: [suggestions] ranked by their place in
		 * [recent] (the persisted most-recent-first order), the first [count] of them,
		 * followed by any later-ranked suggestion that is currently [picked].
		 */
		fun chips(
			suggestions: List<MembresApi.Suggestion>,
			recent: List<String>,
			picked: Set<String>,
			count: Int = 4,
		): List<MembresApi.Suggestion> {
			// Position in recent becomes the sort key. With recent [b,a], b ranks 0 and a ranks 1.
			// Ids not in recent get Int.MAX_VALUE, so they sort after every recent one.
			val rank = recent.withIndex().associate { it.value to it.index }
			// ties: suggestions whose reason is "a parlé" first, then the original order
			val ranked = suggestions.withIndex()
				.sortedWith(compareBy({ rank[it.value.id] ?: Int.MAX_VALUE }, { it.value.reason != "a parlé" }, { it.index }))
				.map { it.value }
			// A picked suggestion is never hidden by the cut. With count 4, six ranked suggestions
			// and the sixth picked, five chips are returned.
			return ranked.take(count) + ranked.drop(count).filter { it.id in picked }
		}
	}
}
