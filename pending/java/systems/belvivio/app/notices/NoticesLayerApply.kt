/*
 * Lets a Notices instance be passed as a (Feed, Change) -> Feed function. Calling it forwards both
 * arguments to apply on that instance and returns the resulting feed.
 */
package systems.belvivio.app.notices

import kotlin.jvm.internal.FunctionReferenceImpl

/** Référence à [Notices.apply] sur une instance de [Notices]. */
internal class NoticesLayerApply(receiver: Any) : FunctionReferenceImpl(2, receiver, Notices::class.java, "apply", "apply(Lsystems/belvivio/app/notices/Notices\$Feed;Lsystems/belvivio/app/notices/Notices\$Change;)Lsystems/belvivio/app/notices/Notices\$Feed;", 0),
  (Notices.Feed, Notices.Change) -> Notices.Feed {
  override fun invoke(p0: Notices.Feed, p1: Notices.Change): Notices.Feed = (receiver as Notices).apply(p0, p1)
}
