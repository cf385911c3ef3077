/*
 * Another bound wrapper exposing MainActivity.tagSlot as a String-to-Int function, casting the
 * receiver on each call.
 */
package systems.belvivio.app

import kotlin.jvm.internal.FunctionReferenceImpl

class TagSlotRefSecond(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "tagSlot", "tagSlot(Ljava/lang/String;)I", 0),
    (String) -> Any? {
    override fun invoke(p0: String): Int = (receiver as MainActivity).tagSlot(p0)
}
