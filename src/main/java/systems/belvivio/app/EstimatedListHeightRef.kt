/*
 * Wraps a MainActivity as a zero-argument function that reports its estimated list height.
 */
package systems.belvivio.app

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MainActivity.estimatedListHeight().
internal class EstimatedListHeightRef(
    receiver: MainActivity,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "estimatedListHeight",
    "estimatedListHeight()Ljava/lang/Integer;",
    0,
),
    kotlin.jvm.functions.Function0<Any?> {
    /**
     * The stored receiver is cast back on every call, so each call asks the activity afresh and
     * may return null.
     */
    override fun invoke(): Int? = (receiver as MainActivity).estimatedListHeight()
}
