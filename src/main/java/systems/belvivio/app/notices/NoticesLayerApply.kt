/*
 * Lets a Notices instance be passed as a (Feed, Change) -> Feed function. Calling it forwards both
 * arguments to apply on that instance and returns the resulting feed.
 */
package systems.belvivio.app.notices

/** Référence à [Notices.apply] sur une instance de [Notices]. */
internal class NoticesLayerApply(private val receiver: Any) :
  (Notices.Feed, Notices.Change) -> Notices.Feed {
  override fun invoke(p0: Notices.Feed, p1: Notices.Change): Notices.Feed = (receiver as Notices).apply(p0, p1)
}
