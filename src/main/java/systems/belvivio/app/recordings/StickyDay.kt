/*
 * Works out which date label is pinned at the top of a scrolled list and how far the next header
 * pushes it up. It uses only integers and labels, with no views.
 */
package systems.belvivio.app.recordings

/**
 * Pure sticky-header geometry, kept separate from Android views. Headers are
 * located by their content Y.
 */
object StickyDay {

  /** A date header's content top and its label. */
  data class Header(val textTop: Int, val label: String)

  /**
   * The pinned label and push offset for the content's [scrollY]. The last header
   * at or above `scrollY + pad` owns the bar; the next header pushes it up once it
   * comes within [barHeight] of the scroll position.
   */
  fun at(headers: List<Header>, scrollY: Int, pad: Int, barHeight: Int): Pinned? {
    val headers = headers.sortedBy { it.textTop }
    val line = scrollY + pad
    /**
     * Returns null when no header is at or above the line, for example when scrolled above the
     * first header.
     */
    val owner = headers.lastOrNull { it.textTop <= line } ?: return null
    val next = headers.firstOrNull { it.textTop > line }
    /**
     * The offset is zero or negative. Example: scrollY 100, bar 40 and the next header at 120 give
     * minus 20. A next header at 200 gives 60, which is capped to 0.
     */
    val offset = if (next == null) 0 else minOf(0, next.textTop - scrollY - barHeight)
    return Pinned(owner.label, offset)
  }

  /**
   * The label pinned at [visibleTop], counting a header as passed once it lies
   * at least [clear] above it.
   */
  fun label(bottoms: List<Header>, visibleTop: Int, clear: Int): String? =
    at(bottoms, visibleTop - clear, pad = 0, barHeight = 0)?.label

  data class Pinned(val label: String, val offset: Int)

  /** Clearance for [label], in dp. */
  const val CLEAR_DP = 32
}
