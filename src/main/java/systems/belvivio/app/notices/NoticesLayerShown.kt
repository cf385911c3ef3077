/*
 * Lets a Notices instance be passed as a (Feed, Change) -> Boolean function. Calling it forwards
 * both arguments to shown on that instance.
 */
package systems.belvivio.app.notices

/** Référence à [Notices.shown] sur une instance de [Notices]. */
internal class NoticesLayerShown(private val receiver: Any) :
  (Notices.Feed, Notices.Change) -> Boolean {
  override fun invoke(p0: Notices.Feed, p1: Notices.Change): Boolean = (receiver as Notices).shown(p0, p1)
}
