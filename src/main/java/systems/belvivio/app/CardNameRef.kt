/*
 * Wraps MainActivity.cardName as a String-to-String function; invoke casts the bound receiver to
 * MainActivity on each call.
 */
package systems.belvivio.app

import kotlin.jvm.internal.FunctionReferenceImpl

class CardNameRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1, receiver, MainActivity::class.java, "cardName", "cardName(Ljava/lang/String;)Ljava/lang/String;", 0,
), (String) -> Any? {
    override fun invoke(p0: String): String = (receiver as MainActivity).cardName(p0)
}

/*
 * Exposes cardName as a String-to-String function value bound to this activity.
 */
fun MainActivity.cardNameRef(): (String) -> String = ::cardName
