/*
 * Holds one shared in-memory list of status items, keyed by key plus recording. Callers post,
 * clear and read items per recording, and listeners are notified after each real change. Only post
 * and clear notify; reset empties the list silently. Readers get items sorted by priority, and bar
 * folds their progress values into one bar value.
 */
package systems.belvivio.app.recorder

/**
 * The fiche status items shown below a note, with their listeners. Pure logic, tested without
 * a device.
 */
object FicheStatus {

  /** Progress of unknown extent. */
  const val INDETERMINATE = -1f

  /** A suggested action of a status item. */
  data class Action(val title: String, val primary: Boolean = true, val run: () -> Unit)

  /** A status fact about one recording.
   *
   * [key] — together with [recording], identifies the item: one item per key and recording.
   *
   * [detail] — extra text that may change while the key stays the same.
   *
   * [actions] — supplied by the caller.
   *
   * [priority] — only decides the order (ascending: lowest first).
   */
  data class Item(
    val key: String,
    val recording: String,
    val text: String,
    val detail: String? = null,
    val progress: Float? = null,
    val actions: List<Action> = emptyList(),
    val priority: Int = 0,
  )

  /** Current items. Not synchronized. */
  private val items = mutableListOf<Item>()

  // Called whenever the items change.
  private val listeners = mutableListOf<() -> Unit>()

  /** Replaces the item with the same key and recording, or adds it. An equal repost changes
   *  nothing and notifies no one.
   */
  fun post(item: Item) {
    /**
     * Only the first match is replaced, and post never adds a second item for the same pair.
     */
    val index = items.indexOfFirst { it.key == item.key && it.recording == item.recording }
    if (index >= 0) {
      // A repost that is equal field by field returns here, before any listener runs.
      if (items[index] == item) return
      items[index] = item
    } else {
      // A new pair is appended, so its insertion position later breaks priority ties in order.
      items.add(item)
    }
    changed()
  }

  /** Removes the item with this key and recording; notifies only if one was removed. */
  fun clear(key: String, recording: String) {
    // removeAll returns false when nothing matched, so no listener runs then.
    if (items.removeAll { it.key == key && it.recording == recording }) changed()
  }

  /** The items of one recording, in [order]. */
  fun shown(recording: String): List<Item> = order(items.filter { it.recording == recording })

  /**
   * A single known progress is shown clamped to 0..1; none gives no bar; several, or a negative
   * one, give [INDETERMINATE].
   */
  fun bar(list: List<Item>): Float? {
    val known = list.mapNotNull { it.progress }
    return when {
      known.isEmpty() -> null
      // Items without progress are ignored. A single 1.4 gives 1.0, while 0.3 with 0.5, or a lone
      // -1, gives INDETERMINATE.
      known.size == 1 && known[0] >= 0f -> known[0].coerceIn(0f, 1f)
      else -> INDETERMINATE
    }
  }

  /** Lowest priority first; the order of insertion breaks ties. */
  fun order(list: List<Item>): List<Item> =
    list.withIndex().sortedWith(compareBy({ it.value.priority }, { it.index })).map { it.value }

  /**
   * A listener is kept until unlisten receives the same reference, and changed iterates a copy, so
   * a listener may unlisten itself while being notified.
   */
  fun listen(l: () -> Unit) { listeners.add(l) }

  fun unlisten(l: () -> Unit) { listeners.remove(l) }

  /** Notifies a snapshot of the listeners. */
  private fun changed() { listeners.toList().forEach { it() } }

  /** Clears the items without notifying. */
  fun reset() { items.clear() }
}
