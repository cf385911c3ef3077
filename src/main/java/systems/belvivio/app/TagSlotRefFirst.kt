/*
 * Wraps MainActivity.tagSlot as a one-argument function from String to Int, bound to the given
 * receiver.
 */
package systems.belvivio.app

import kotlin.jvm.internal.FunctionReferenceImpl

class TagSlotRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1, receiver, MainActivity::class.java, "tagSlot", "tagSlot(Ljava/lang/String;)I", 0,
), (String) -> Any? {
    /**
     * A receiver that is not a MainActivity throws ClassCastException here.
     */
    override fun invoke(p0: String): Int = (receiver as MainActivity).tagSlot(p0)
}
