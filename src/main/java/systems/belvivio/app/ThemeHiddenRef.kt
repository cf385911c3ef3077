/*
 * Wraps MainActivity.themeHidden as a String-to-Boolean predicate; invoke casts the bound receiver
 * to MainActivity on each call.
 */
package systems.belvivio.app

import kotlin.jvm.internal.FunctionReferenceImpl

class ThemeHiddenRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1, receiver, MainActivity::class.java, "themeHidden", "themeHidden(Ljava/lang/String;)Z", 0,
), (String) -> Any? {
    override fun invoke(p0: String): Boolean = (receiver as MainActivity).themeHidden(p0)
}

/*
 * Exposes themeHidden as a String-to-Boolean predicate bound to this activity.
 */
fun MainActivity.themeHiddenRef(): (String) -> Boolean = ::themeHidden
