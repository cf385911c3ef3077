/*
 * Wraps a MainActivity as a zero-argument function returning its firstDayY(), a nullable Int
 * passed through as is; the receiver must be a MainActivity.
 */
package systems.belvivio.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class FirstDayYRef(@Suppress("unused") private val group: Any) :
    FunctionReferenceImpl(
        0, group, MainActivity::class.java, "firstDayY", "firstDayY()Ljava/lang/Integer;", 0,
    ),
    Function0<Any?> {
  override fun invoke(): Int? = (receiver as MainActivity).firstDayY()
}
